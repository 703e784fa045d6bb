/*
 * Deferred work for the GIF preview dialog, created by GifPreviewClickListener and passed to the
 * reward gate. Action 0 prepares the fragment's object animation data and starts a background
 * thread to generate a Live Photo. The fragment's rendering flag keeps a second run from starting
 * another thread. Any other action records an export event. When publishAllowed is true, it also
 * media-scans and reports the saved file. That branch then closes the dialog.
 */
package app.ui.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsFilter;
import app.core.DebugLogger;
import app.core.BitmapLoader;
import app.core.StorageUtil;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class GifPreviewRunnable implements Runnable {
    public final int action;
    public final GifPreviewDialogFragment fragment;

    public GifPreviewRunnable(GifPreviewDialogFragment gifPreviewDialogFragment, int action) {
        this.action = action;
        this.fragment = gifPreviewDialogFragment;
    }

    @Override
    public final void run() {
        GifPreviewDialogFragment gifPreviewDialogFragment = this.fragment;
        switch (this.action) {
            case 0:
                ObjectActionInfo[] objectActionInfoArr = gifPreviewDialogFragment.actionInfos;
                // A null or empty array falls through to the failure log and toast below, and
                // nothing is generated.
                if (objectActionInfoArr != null && objectActionInfoArr.length != 0) {
                    // A run while rendering is already true returns without any feedback.
                    if (!gifPreviewDialogFragment.rendering) {
                        gifPreviewDialogFragment.rendering = true;
                        try {
                            // A bitmap that is null or recycled is decoded again from objImagePath
                            // when that path is non-empty. Entries without a path keep their
                            // current bitmap.
                            for (ObjectActionInfo objectActionInfo : objectActionInfoArr) {
                                Bitmap bitmap = objectActionInfo.objBitmap;
                                if (bitmap == null || bitmap.isRecycled()) {
                                    String str = objectActionInfo.objImagePath;
                                    if (!(str == null || str.length() == 0)) {
                                        objectActionInfo.objBitmap = BitmapLoader.decodeFromPath(str);
                                        DebugLogger.writeLog("LP_BTN", "objBitmap 已回收，从路径重建: " + str + " -> " + (objectActionInfo.objBitmap != null));
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            DebugLogger.logException("LP_BTN", "位图重建异常", th);
                        }
                        // requireContext throws when the fragment is not attached. The thread
                        // receives the application context.
                        Context applicationContext = gifPreviewDialogFragment.requireContext().getApplicationContext();
                        DebugLogger.writeLog("LP_BTN", "generateAndSaveLivePhoto: 启动后台生成线程");
                        Toast.makeText(applicationContext, R.string.gif_preview_generating, Toast.LENGTH_SHORT).show();
                        // The new thread receives the context, the same array whose bitmaps were
                        // just refreshed, and the fragment. This method returns without waiting
                        // for the thread.
                        new Thread(new com.brarorio.nortemex.data.MultiActionRunnable(applicationContext, objectActionInfoArr, gifPreviewDialogFragment)).start();
                        return;
                    }
                    return;
                }
                DebugLogger.writeLog("LP_BTN", "generateAndSaveLivePhoto: 无对象动画数据");
                Toast.makeText(gifPreviewDialogFragment.getContext(), R.string.gif_preview_failed_no_animate, Toast.LENGTH_SHORT).show();
                return;
            default:
                // publishAllowed is compared with Boolean.TRUE, so null counts as false. For
                // example, null gives statusOf(false, false), and the save steps are skipped.
                Analytics.logEvent(-1, "export", AnalyticsFilter.statusOf(Intrinsics.areEqual(gifPreviewDialogFragment.publishAllowed, Boolean.TRUE), false));
                if (Intrinsics.areEqual(gifPreviewDialogFragment.publishAllowed, Boolean.TRUE)) {
                    File file = new File(gifPreviewDialogFragment.filePath);
                    // The media scan runs before the toast. The toast text is the save message
                    // followed directly by the file path.
                    StorageUtil.scanFile(gifPreviewDialogFragment.getContext(), file);
                    Context context = gifPreviewDialogFragment.getContext();
                    // This check throws when the fragment has no context, so nothing after it runs
                    // in that case.
                    Intrinsics.checkNotNull(context);
                    Toast.makeText(gifPreviewDialogFragment.getContext(), context.getString(R.string.dialog_save_succeed) + gifPreviewDialogFragment.filePath, Toast.LENGTH_SHORT).show();
                }
                // Both outcomes end here, whether or not the file was saved.
                gifPreviewDialogFragment.exitGif();
                gifPreviewDialogFragment.dismiss();
                return;
        }
    }
}

/*
 * Runs one of the whiteboard's export or edit actions, chosen by a mode fixed at construction.
 * Each export branch first refuses an empty stroke deque with a toast. It then stops quietly if
 * the activity has saved its state or is finishing or destroyed. Otherwise it builds a timestamped
 * DCIM path, adds the progress dialog fragment and starts a new thread for the work. HEIC, JPG and
 * GIF pass the path to ExportRunnable2 in a Ref.ObjectRef, while MP4 passes a plain path and the
 * view width to VideoExportRunnable.
 */
package app.handler;

import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.core.StorageUtil;
import kotlin.jvm.internal.Ref;
import app.loader.VideoExportRunnable;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.widget.WhiteboardTextureView;

import java.io.File;

/**
 * mode selects the branch: 0 is HEIC, 1 is MP4, 2 is JPG, 3 adds an entity, and any other value
 * exports a GIF.
 */
public final class ExportRunnable implements Runnable {
    public final int mode;
    public final NorteMexActivity activity;

    public ExportRunnable(NorteMexActivity norteMexActivity, int i) {
        this.mode = i;
        this.activity = norteMexActivity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        NorteMexActivity norteMexActivity = this.activity;
        switch (mode) {
            case 0: {
                WhiteboardTextureView whiteboardTextureView = norteMexActivity.whiteboardView;
                // No strokes means there is nothing to export, so only a toast is shown, with no
                // dialog and no thread.
                if (whiteboardTextureView.getMDraPenArrayDeque().isEmpty()) {
                    Log.d("NorteMexActivity", "HEIC_DEBUG: No paint strokes found");
                    Toast.makeText(norteMexActivity, norteMexActivity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    WhiteboardTextureView whiteboardTextureView2 = norteMexActivity.whiteboardView;
                    Log.d("NorteMexActivity", "HEIC_DEBUG: Found " + whiteboardTextureView2.getMDraPenArrayDeque().size() + " paint strokes");
                    // Checked before the dialog is added, so no fragment transaction starts on an
                    // activity whose state is saved or that is finishing or destroyed; unlike the
                    // empty case, it returns without any message.
                    if (norteMexActivity.savedState || norteMexActivity.isFinishing() || norteMexActivity.isDestroyed()) {
                        return;
                    }
                    Ref.ObjectRef pathHolder = new Ref.ObjectRef();
                    // The file name is the current time in milliseconds: if getDcimPath gave
                    // "/sdcard/DCIM" and the clock read 1234, the file would be
                    // "/sdcard/DCIM/1234.heic".
                    pathHolder.element = StorageUtil.getDcimPath(norteMexActivity) + File.separator + System.currentTimeMillis() + ".heic";
                    FragmentManager supportFragmentManager = norteMexActivity.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.add(norteMexActivity.progressDialog(), "progressLoadingDialogFragment");
                    // Unlike commit(), commitAllowingStateLoss does not throw if the activity
                    // state has already been saved; the dialog add may then simply be lost.
                    transaction.commitAllowingStateLoss();
                    // The export leaves the UI thread on a new Thread. ExportRunnable2 gets code 0
                    // here, while GIF uses 1 and JPG uses 2, so its codes do not match this
                    // class's modes.
                    new Thread(new ExportRunnable2(pathHolder, norteMexActivity, 0)).start();
                    return;
                }
            }
            case 1: {
                WhiteboardTextureView whiteboardTextureView3 = norteMexActivity.whiteboardView;
                if (whiteboardTextureView3.getMDraPenArrayDeque().isEmpty()) {
                    Toast.makeText(norteMexActivity, norteMexActivity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (norteMexActivity.savedState || norteMexActivity.isFinishing() || norteMexActivity.isDestroyed()) {
                    return;
                }
                // The MP4 path is a plain String rather than a Ref.ObjectRef, because
                // VideoExportRunnable takes it directly.
                String path = StorageUtil.getDcimPath(norteMexActivity) + File.separator + System.currentTimeMillis() + ".mp4";
                FragmentManager supportFragmentManager = norteMexActivity.getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.add(norteMexActivity.progressDialog(), "progressLoadingDialogFragment");
                transaction.commitAllowingStateLoss();
                WhiteboardTextureView whiteboardTextureView4 = norteMexActivity.whiteboardView;
                // The width is read here and passed by value; getWidth returns 0 if the view has
                // not been laid out yet.
                int width = whiteboardTextureView4.getWidth();
                new Thread(new VideoExportRunnable(norteMexActivity, path, width)).start();
                return;
            }
            case 2: {
                WhiteboardTextureView whiteboardTextureView5 = norteMexActivity.whiteboardView;
                if (whiteboardTextureView5.getMDraPenArrayDeque().isEmpty()) {
                    Log.d("NorteMexActivity", "LIVE_PHOTO_DEBUG: No paint strokes found");
                    Toast.makeText(norteMexActivity, norteMexActivity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    WhiteboardTextureView whiteboardTextureView6 = norteMexActivity.whiteboardView;
                    Log.d("NorteMexActivity", "LIVE_PHOTO_DEBUG: Found " + whiteboardTextureView6.getMDraPenArrayDeque().size() + " paint strokes");
                    if (norteMexActivity.savedState || norteMexActivity.isFinishing() || norteMexActivity.isDestroyed()) {
                        return;
                    }
                    Ref.ObjectRef pathHolder = new Ref.ObjectRef();
                    // Same naming scheme as the HEIC branch but with a .jpg extension, for example
                    // "<dcim>/1234.jpg".
                    pathHolder.element = StorageUtil.getDcimPath(norteMexActivity) + File.separator + System.currentTimeMillis() + ".jpg";
                    FragmentManager supportFragmentManager = norteMexActivity.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.add(norteMexActivity.progressDialog(), "progressLoadingDialogFragment");
                    transaction.commitAllowingStateLoss();
                    new Thread(new ExportRunnable2(pathHolder, norteMexActivity, 2)).start();
                    return;
                }
            }
            case 3: {
                // Adds an entity only when nothing is selected, animate mode is on and the
                // activity is not finishing; otherwise the run does nothing.
                if (norteMexActivity.selectedEntity == null && norteMexActivity.animateModeActive && !norteMexActivity.isFinishing()) {
                    norteMexActivity.addNewEntity();
                    return;
                }
                return;
            }
            // Any mode other than 0 to 3 lands here and exports a GIF, behind the same guards as
            // the image branches.
            default: {
                WhiteboardTextureView whiteboardTextureView7 = norteMexActivity.whiteboardView;
                if (whiteboardTextureView7.getMDraPenArrayDeque().isEmpty()) {
                    Toast.makeText(norteMexActivity, norteMexActivity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (norteMexActivity.savedState || norteMexActivity.isFinishing() || norteMexActivity.isDestroyed()) {
                    return;
                }
                Ref.ObjectRef pathHolder = new Ref.ObjectRef();
                pathHolder.element = StorageUtil.getDcimPath(norteMexActivity) + File.separator + System.currentTimeMillis() + ".gif";
                FragmentManager supportFragmentManager = norteMexActivity.getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.add(norteMexActivity.progressDialog(), "progressLoadingDialogFragment");
                transaction.commitAllowingStateLoss();
                // GIF export uses ExportRunnable2 code 1.
                new Thread(new ExportRunnable2(pathHolder, norteMexActivity, 1)).start();
                return;
            }
        }
    }
}

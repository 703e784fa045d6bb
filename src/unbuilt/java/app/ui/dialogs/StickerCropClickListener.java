/*
 * Handles the sticker crop dialog's buttons: action 0 only dismisses, while any other action turns
 * the cropped region into a sticker on the host activity's canvas. The bitmap reaches the activity
 * through the fragment's paint tool listener, the activity's object image list and that list's
 * edit listener. The activity then writes it as a JPEG into a stickers folder under its external
 * files and adds an object centred in its container. Exceptions while saving or placing are logged
 * and toasted, and the dialog is dismissed afterwards.
 */
package app.ui.dialogs;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.widget.ObjectEditListener;
import com.brarorio.nortemex.widget.ObjectImageListView;
import com.brarorio.nortemex.widget.dialog.CropOverlayView;
import com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.handler.DetectObjectEditor;
import app.handler.PaintToolListener;
import k5.g;
import w5.b_2;

public final class StickerCropClickListener implements View.OnClickListener {
    public final int action;
    public final StickerCropDialogFragment fragment;

    public StickerCropClickListener(StickerCropDialogFragment stickerCropDialogFragment, int i) {
        this.action = i;
        this.fragment = stickerCropDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        final StickerCropDialogFragment stickerCropDialogFragment = this.fragment;
        switch (i) {
            case 0:
                g.e("this$0", stickerCropDialogFragment);
                stickerCropDialogFragment.dismiss();
                return;
            default:
                g.e("this$0", stickerCropDialogFragment);
                // A confirm click needs the crop overlay; without it the click ends in a throw
                // before anything is saved or dismissed.
                CropOverlayView cropOverlay = stickerCropDialogFragment.cropOverlay;
                if (cropOverlay == null) {
                    g.g("cropOverlay");
                    throw null;
                }
                Bitmap croppedBitmap = cropOverlay.getCroppedBitmap();
                PaintToolListener paintToolListener;
                // A null crop or a missing paint tool listener skips straight to the dismiss.
                if (croppedBitmap != null && (paintToolListener = stickerCropDialogFragment.paintToolListener) != null) {
                    ObjectImageListView objectImageListView = paintToolListener.activity.objectImageList;
                    if (objectImageListView == null) {
                        g.g("object_image_list_view");
                        throw null;
                    }
                    ObjectEditListener objectEditListener = objectImageListView.editListener;
                    if (objectEditListener != null) {
                        // The edit listener must be a DetectObjectEditor; the cast sits outside
                        // the try, so another type is not caught.
                        NorteMexActivity norteMexActivity = ((DetectObjectEditor) objectEditListener).activity;
                        try {
                            File externalFilesDir = norteMexActivity.getExternalFilesDir(null);
                            String str = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + "/stickers";
                            File file = new File(str);
                            if (!file.exists()) {
                                // If the folder cannot be made, opening the stream below throws
                                // FileNotFoundException, which the catch handles.
                                file.mkdirs();
                            }
                            // Named by the current millisecond, so two saves within the same
                            // millisecond write to the same file.
                            String str2 = "sticker_" + System.currentTimeMillis() + ".jpeg";
                            String str3 = str + "/" + str2;
                            File file2 = new File(str3);
                            Log.d("NorteMex", "addStickerToCanvas: saving to " + str3);
                            FileOutputStream fileOutputStream = new FileOutputStream(file2);
                            try {
                                // Quality 90; if compress throws, the error is rethrown out of
                                // this block after the stream is handed on with it.
                                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            } catch (Throwable th2) {
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    b_2.e(fileOutputStream, th2);
                                    throw th3;
                                }
                            }
                            fileOutputStream.close();
                            // A missing file after closing is turned into an IOException so it
                            // gets the same log and toast as other save errors.
                            if (!file2.exists()) {
                                Log.e("NorteMex", "addStickerToCanvas: file not created!");
                                throw new IOException("File not created: " + str3);
                            }
                            Log.d("NorteMex", "addStickerToCanvas: file saved, size=" + file2.length() + " bytes");
                            View view2 = norteMexActivity.activityContainer;
                            if (view2 == null) {
                                g.g("activity_container");
                                throw null;
                            }
                            // Centre of the container. Example: a 1080 by 1920 container and a 200
                            // by 100 bitmap give a centre of 540, 960 and a top-left of 440, 910.
                            double measuredWidth = view2.getMeasuredWidth() / 2.0d;
                            View view3 = norteMexActivity.activityContainer;
                            if (view3 == null) {
                                g.g("activity_container");
                                throw null;
                            }
                            double measuredHeight = view3.getMeasuredHeight() / 2.0d;
                            int width = croppedBitmap.getWidth();
                            int height = croppedBitmap.getHeight();
                            // The current waitTimeoutMs value becomes the object's first
                            // constructor argument and the field is then incremented, so
                            // successive stickers get consecutive values.
                            int i2 = norteMexActivity.waitTimeoutMs++;
                            // Place the sticker centred in the container
                            DetectObjectInfo detectObjectInfo2 = new DetectObjectInfo(i2, ((int) measuredWidth) - (width / 2), ((int) measuredHeight) - (height / 2), width, height, str3);
                            Log.d("NorteMex", "addStickerToCanvas: detectObjectInfo.imgFilePath=" + detectObjectInfo2.imgFilePath);
                            ObjectImageListView objectImageListView2 = norteMexActivity.objectImageList;
                            if (objectImageListView2 == null) {
                                g.g("object_image_list_view");
                                throw null;
                            }
                            objectImageListView2.addObject(detectObjectInfo2);
                        } catch (Exception e) {
                            final Throwable th4 = e;
                            Log.e("NorteMex", "addStickerToCanvas: exception", th4);
                            th4.printStackTrace();
                            Toast.makeText(norteMexActivity, R.string.sticker_add_failed, 0).show();
                        }
                    }
                }
                stickerCropDialogFragment.dismiss();
                return;
        }
    }
}

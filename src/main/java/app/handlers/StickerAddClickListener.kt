/*
 * Handles the two buttons of a sticker-crop dialog: action 0 only closes it, and any other action
 * saves the cropped bitmap as a JPEG sticker and adds it to the editor canvas. Saving happens only
 * when the crop, the dialog callback and the sticker listener all exist; if any is missing,
 * nothing is added but the dialog still closes. The listener is cast to DetectObjectEditor to
 * reach the activity. The activity supplies the files directory, the canvas size, the id counter
 * and the object list.
 */
package app.handlers

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.Toast
import app.handler.DetectObjectEditor
import com.brarorio.nortemex.R
import com.brarorio.nortemex.`object`.DetectObjectInfo
import com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment
import java.io.File
import java.io.IOException

internal class StickerAddClickListener(
    private val fragment: StickerCropDialogFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> fragment.dismiss()
            else -> {
                val cropBitmap = fragment.cropOverlay.croppedBitmap
                if (cropBitmap != null) {
                    val cropCallback = fragment.callback
                    if (cropCallback != null) {
                        val stickerListener = cropCallback.activity.objectImageList.addStickerListener
                        if (stickerListener != null) {
                            val activity = (stickerListener as DetectObjectEditor).activity
                            try {
                                val stickersDirPath = activity.getExternalFilesDir(null)?.absolutePath + "/stickers"
                                val savedStickersDir = File(stickersDirPath)
                                if (savedStickersDir.exists().not()) {
                                    savedStickersDir.mkdirs()
                                }
                                // Names come from the current time in milliseconds, so two saves
                                // within the same millisecond share one file name.
                                val stickerPath = stickersDirPath + "/" + "sticker_${System.currentTimeMillis()}.jpeg"
                                val stickerStorage = File(stickerPath)
                                Log.d("NorteMex", "addStickerToCanvas: saving to $stickerPath")
                                val stream = stickerStorage.outputStream()
                                // use closes the stream even if compress throws; 90 is the JPEG
                                // quality on a 0–100 scale.
                                stream.use { outStream ->
                                    cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream)
                                }

                                // A missing file raises IOException, which the catch below turns
                                // into a log entry and the failure toast.
                                if (!stickerStorage.exists()) {
                                    Log.e("NorteMex", "addStickerToCanvas: file not created!")
                                    throw IOException("File not created: $stickerPath")
                                }
                                Log.d("NorteMex", "addStickerToCanvas: file saved, size=${stickerStorage.length()} bytes")

                                // place the sticker in the middle of the canvas
                                val canvasW = activity.activityContainer.measuredWidth
                                val canvasH = activity.activityContainer.measuredHeight
                                // For a 1080x1920 canvas and a 400x300 crop the centre is (540.0,
                                // 960.0) and the top-left is (540 - 200, 960 - 150) = (340, 810).
                                val cx = canvasW / 2.0; val cy = canvasH / 2.0
                                val w = cropBitmap.width; val h = cropBitmap.height
                                // Post-increment gives this sticker the current waitTimeoutMs
                                // and leaves a fresh value for the next.
                                val info = DetectObjectInfo(activity.waitTimeoutMs++,
                                    (cx.toInt() - w / 2), (cy.toInt() - h / 2), w, h, stickerPath)
                                Log.d("NorteMex", "addStickerToCanvas: detectObjectInfo.imgFilePath=${info.imgFilePath}")
                                activity.objectImageList.addObject(info)
                            } catch (e: Exception) {
                                Log.e("NorteMex", "addStickerToCanvas: exception", e); e.printStackTrace()
                                Toast.makeText(activity, R.string.sticker_add_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                // Reached for every action other than 0, whether the sticker was added, skipped or
                // failed.
                fragment.dismiss()
            }
        }
    }
}

/*
 * Runs one export step, chosen by the format code. Codes 0 to 2 encode the activity's pen deque to
 * HEIC, GIF or live photo at the path held in the shared ref, and route failures to an error task
 * on the UI thread. Code 3 and any other code finish the export on a still-living activity by
 * closing the progress or loading dialog and showing the result dialog. The live-photo branch
 * queues code 3 itself.
 */
package app.nortemex.handler

import app.core.DebugLogger
import app.livephoto.GifFrameBuilder
import app.livephoto.HeicExporter
import app.livephoto.LivePhotoFrameGenerator
import app.reward.ImageFormat
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.processor.PairMapper
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment
import java.io.File
import kotlin.jvm.internal.Ref

class ExportCompletionRunnable(
    private val activity: NorteMexActivity,
    private val holder: Ref.ObjectRef<*>,
    private val format: Int
) : Runnable {
    /**
     * Same as the primary constructor, with the first two arguments swapped.
     */
    constructor(holder: Ref.ObjectRef<*>, activity: NorteMexActivity, format: Int) : this(activity, holder, format)

    override fun run() {
        when (format) {
            0 -> {
                try {
                    HeicExporter.encodeHeic(
                        holder.element as String,
                        activity.white_view.mDraPenArrayDeque,
                        activity,
                        ProgressCallback(activity, holder, 0)
                    )
                } catch (e: Throwable) {
                    activity.runOnUiThread(ErrorToastTask(activity, e, 1))
                }
            }
            1 -> {
                try {
                    GifFrameBuilder.generateGif(
                        holder.element as String,
                        activity.white_view.mDraPenArrayDeque,
                        activity,
                        ProgressCallback(activity, holder, 1)
                    )
                } catch (e: Throwable) {
                    // Throwables that are not Exceptions are wrapped, so the failure task always
                    // receives an Exception.
                    activity.runOnUiThread(GenerationFailureTask(activity, e as? Exception ?: Exception(e), 0))
                }
            }
            2 -> {
                try {
                    LivePhotoFrameGenerator().generateLivePhoto(
                        holder.element as String,
                        activity.white_view.mDraPenArrayDeque,
                        activity,
                        PairMapper(1, activity)
                    )
                    // Reached only if generation returned without throwing; this class then reruns
                    // with code 3 on the UI thread.
                    activity.runOnUiThread(ExportCompletionRunnable(activity, holder, 3))
                } catch (e: Throwable) {
                    activity.runOnUiThread(ErrorToastTask(activity, e, 0))
                }
            }
            3 -> {
                if (activity.isExiting || activity.isFinishing || activity.isDestroyed) return
                activity.getProgressDialog().dismiss()
                val jpgF = File(holder.element as String)
                // The companion MP4 path is x2.e.A of the JPEG path plus ".mp4". Both files are
                // only sized and checked for the log.
                val mp4F = File(x2.e.A(holder.element as String) + ".mp4")
                DebugLogger.writeLog("LIVEPHOTO", "⑥ 产物就绪，弹预览框 JPEG=${jpgF.length()}B MP4存在=${mp4F.exists()}")
                DebugLogger.exportDebugLog()
                activity.showResultDialog(holder.element as String, ImageFormat.LIVE_PHOTO)
            }
            else -> {
                if (activity.isExiting || activity.isFinishing || activity.isDestroyed) return
                (activity.whiteboardDialog.value as LoadingDialogFragment).dismiss()
                activity.showResultDialog(holder.element as String, ImageFormat.PNG)
            }
        }
    }
}

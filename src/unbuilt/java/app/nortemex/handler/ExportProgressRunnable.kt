/*
 * Reports encoder progress to the activity and closes out the export when it is done. Every format
 * follows the same steps. It does nothing if the activity is exiting, finishing or destroyed.
 * While progress is below total, it updates the progress dialog; otherwise it dismisses the dialog
 * and shows the result dialog for the output path. HEIC and GIF read that path from a shared ref,
 * while other formats receive it as a plain String.
 */
package app.nortemex.handler

import app.core.DebugLogger
import app.reward.ImageFormat
import com.brarorio.nortemex.activity.NorteMexActivity
import java.io.File
import java.io.Serializable
import kotlin.jvm.internal.Ref

class ExportProgressRunnable(
    private val activity: NorteMexActivity,
    private val progress: Int,
    private val total: Int,
    private val context: Serializable,
    private val format: Int // 0=HEIC 1=GIF 2=MP4
) : Runnable {
    override fun run() {
        when (format) {
            0 -> {
                val heicHolder = context as Ref.ObjectRef<*>
                if (!activity.isExiting && !activity.isFinishing && !activity.isDestroyed) {
                    // Example: 4 of 10 only moves the bar; 10 of 10, or any progress past total,
                    // falls through to completion.
                    if (progress < total) {
                        activity.getProgressDialog().updateProgress(progress, total)
                        return
                    }
                    activity.getProgressDialog().dismiss()
                    val heicF = File(heicHolder.element as String)
                    DebugLogger.writeLog("HEIC", "⑤ 编码完成回调，文件存在=${heicF.exists()} 大小=${heicF.length()} 路径=${heicHolder.element}")
                    DebugLogger.showLog("HEIC", "HEIC⑤ 完成 存在=${heicF.exists()} 大小=${heicF.length()}")
                    // Errors while removing the marker file are swallowed, so they cannot stop the
                    // result dialog from showing.
                    try { File(activity.getExternalFilesDir(null), "heic_crash_marker").delete() } catch (e: Throwable) {}
                    DebugLogger.exportDebugLog()
                    activity.showResultDialog(heicHolder.element as String, ImageFormat.HEIC)
                }
            }
            1 -> {
                val gifHolder = context as Ref.ObjectRef<*>
                if (!activity.isExiting && !activity.isFinishing && !activity.isDestroyed) {
                    if (progress < total) {
                        activity.getProgressDialog().updateProgress(progress, total)
                        return
                    }
                    activity.getProgressDialog().dismiss()
                    activity.showResultDialog(gifHolder.element as String, ImageFormat.GIF)
                }
            }
            else -> {
                // Here the context argument must itself be the output path, not a ref.
                val mp4Output = context as String
                if (!activity.isExiting && !activity.isFinishing && !activity.isDestroyed) {
                    if (progress < total) {
                        activity.getProgressDialog().updateProgress(progress, total)
                        return
                    }
                    activity.getProgressDialog().dismiss()
                    activity.showResultDialog(mp4Output, ImageFormat.MP4)
                }
            }
        }
    }
}

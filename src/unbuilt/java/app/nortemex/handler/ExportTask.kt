/*
 * Runs one export or canvas action chosen by the type code, reading the activity's stroke deque,
 * flags and fragment manager. Each export type first refuses an empty stroke deque with a toast.
 * If the activity can still show UI, it then adds the progress dialog and starts a background
 * thread for the file work. Type 3 adds a default shape instead. Toasts and fragment transactions
 * are made here, so run() needs the main thread, and only the work handed to the new thread leaves
 * it.
 */
package app.nortemex.handler

import android.util.Log
import android.widget.Toast
import androidx.activity.f
import app.core.StorageUtil
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity
import java.io.File
import kotlin.jvm.internal.Ref

// type: 0 导出 HEIC，1 导出 MP4，2 导出实况照片 JPG，3 添加默认图形，其它导出 GIF
class ExportTask(private val activity: NorteMexActivity, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                when {
                    // An empty stroke deque means there is nothing to export, so the user gets a
                    // toast and no file path is built.
                    activity.whiteboardView.mDraPenArrayDeque.isEmpty() -> {
                        Log.d("NorteMexActivity", "HEIC_DEBUG: No paint strokes found")
                        Toast.makeText(activity, activity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Log.d("NorteMexActivity", "HEIC_DEBUG: Found ${activity.whiteboardView.mDraPenArrayDeque.size} paint strokes")
                        // Export starts only while savedState is false and the activity is
                        // neither finishing nor destroyed. Otherwise nothing happens, with no
                        // toast.
                        if (!activity.savedState && !activity.isFinishing && !activity.isDestroyed) {
                            // The path is the DCIM folder, a separator, the current time in
                            // milliseconds and the extension, as in <dcim>/<millis>.heic; the Ref
                            // wrapper carries it into ExportCompletionRunnable.
                            val outputPath = Ref.ObjectRef<String>().apply {
                                element = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".heic"
                            }
                            // commitAllowingStateLoss lets the dialog be added without throwing
                            // even after state has been saved, and the transaction is committed
                            // before the export thread starts.
                            activity.supportFragmentManager.beginTransaction().apply {
                                add(activity.getProgressDialog(), "progressLoadingDialogFragment")
                                commitAllowingStateLoss()
                            }
                            // ExportCompletionRunnable gets mode 0 here, 2 from the live photo
                            // branch and 1 from the GIF branch, so its mode numbers do not match
                            // this class's type codes.
                            Thread(ExportCompletionRunnable(outputPath, activity, 0)).start()
                        }
                    }
                }
            }
            1 -> {
                when {
                    activity.whiteboardView.mDraPenArrayDeque.isEmpty() -> {
                        Toast.makeText(activity, activity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        if (!activity.savedState && !activity.isFinishing && !activity.isDestroyed) {
                            // Unlike the other exports, the MP4 path is passed as a plain String,
                            // together with the whiteboard's width.
                            val outputPath = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".mp4"
                            activity.supportFragmentManager.beginTransaction().apply {
                                add(activity.getProgressDialog(), "progressLoadingDialogFragment")
                                commitAllowingStateLoss()
                            }
                            Thread(f(activity, outputPath, activity.whiteboardView.width)).start()
                        }
                    }
                }
            }
            2 -> {
                when {
                    activity.whiteboardView.mDraPenArrayDeque.isEmpty() -> {
                        // This follows the same flow as HEIC, but builds a .jpg path.
                        Log.d("NorteMexActivity", "LIVE_PHOTO_DEBUG: No paint strokes found")
                        Toast.makeText(activity, activity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Log.d("NorteMexActivity", "LIVE_PHOTO_DEBUG: Found ${activity.whiteboardView.mDraPenArrayDeque.size} paint strokes")
                        if (!activity.savedState && !activity.isFinishing && !activity.isDestroyed) {
                            val outputPath = Ref.ObjectRef<String>().apply {
                                element = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".jpg"
                            }
                            activity.supportFragmentManager.beginTransaction().apply {
                                add(activity.getProgressDialog(), "progressLoadingDialogFragment")
                                commitAllowingStateLoss()
                            }
                            Thread(ExportCompletionRunnable(outputPath, activity, 2)).start()
                        }
                    }
                }
            }
            3 -> {
                // A shape is added only when nothing is selected and animate mode is on; unlike
                // the exports, this branch does not check savedState or isDestroyed.
                if (activity.currentSelection == null && activity.animateModeActive && !activity.isFinishing) {
                    activity.addDefaultShape()
                }
            }
            else -> {
                when {
                    activity.whiteboardView.mDraPenArrayDeque.isEmpty() -> {
                        Toast.makeText(activity, activity.getString(R.string.error_no_paints_tips), Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        if (!activity.savedState && !activity.isFinishing && !activity.isDestroyed) {
                            val outputPath = Ref.ObjectRef<String>().apply {
                                element = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".gif"
                            }
                            activity.supportFragmentManager.beginTransaction().apply {
                                add(activity.getProgressDialog(), "progressLoadingDialogFragment")
                                commitAllowingStateLoss()
                            }
                            Thread(ExportCompletionRunnable(outputPath, activity, 1)).start()
                        }
                    }
                }
            }
        }
    }
}

/*
 * Phase 0 passes the incremented handle to the activity's restoreBackground. Any other phase saves
 * the canvas as a PNG, named by the current time in milliseconds, under the DCIM path, and shows
 * the loading dialog before the native save starts.
 */
package app.nortemex.handler

import app.core.StorageUtil
import app.handlers.NorteMexCallBackBridge
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.widget.dialog.LoadingDialogFragment
import java.io.File
import kotlin.jvm.internal.Ref

class SaveImageRunnable(
    private val activity: NorteMexActivity,
    private val nativeHandle: Int,
    private val phase: Int  // 0=restoreBackground 1=截图保存
) : Runnable {
    override fun run() {
        when (phase) {
            0 -> activity.restoreBackground(nativeHandle + 1)
            else -> {
                if (activity.isExiting || activity.isFinishing || activity.isDestroyed) return
                // The path sits in a ref so the callback bridge given to glSave reads the same
                // value.
                val savePath = Ref.ObjectRef<String?>()
                savePath.element = StorageUtil.getDcimPath(activity) + File.separator + System.currentTimeMillis() + ".png"
                (activity.whiteboardDialog.value as LoadingDialogFragment).show(activity.supportFragmentManager, "loadingDialogFragment")
                NorteMexNative.glSave(nativeHandle, savePath.element, NorteMexCallBackBridge(activity, savePath))
            }
        }
    }
}

package app.core

import android.widget.Toast
import com.brarorio.nortemex.data.AppGlobals

/** Short toast for the debug lines that DebugLogger.showLog shows. */
object ToastUtil {
    fun shortDebug(msg: String) {
        Toast.makeText(AppGlobals.app, msg, Toast.LENGTH_SHORT).show()
    }
}

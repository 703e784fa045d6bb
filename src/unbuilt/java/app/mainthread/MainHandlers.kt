/*
 * Builds a main-looper Handler whose messages are asynchronous where the platform permits, and
 * wraps it in a HandlerDispatcher when the object initializes.
 */
package app.mainthread

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {
    init {
        // 在主线程 Looper 上创建 dispatcher，失败时忽略
        runCatching {
            // runCatching keeps reflection failures from breaking object initialization, and the
            // result is discarded.
            HandlerDispatcher(Looper.getMainLooper().createMainHandler(), false)
        }.getOrNull()
    }

    @Volatile
    private var choreographer: Choreographer? = null

    @SuppressLint("DiscouragedPrivateApi", "SoonBlockedPrivateApi")
    fun Looper.createMainHandler(): Handler {
        // create async handler from Android 9(api=28)
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28 and above, the static createAsync factory is called reflectively.
            return Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            ).invoke(null, this) as Handler
        }
        // <init>(Looper,Callback,Boolean)
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (ignored: NoSuchMethodException) {
            // <init>(Looper)
            return Handler(this)
        }
        // Passes a null callback and true for the async flag; if the constructor is missing, the
        // fallback above is an ordinary Handler.
        return constructor.newInstance(this, null, true)
    }

}

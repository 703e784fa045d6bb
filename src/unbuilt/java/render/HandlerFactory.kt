package render

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates asynchronous [Handler]s, used for the main-looper wrapper.
 */
internal object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val mainWrapper = runCatching {
            ChoreographerWrapper(createHandler(Looper.getMainLooper()), false)
        }.getOrNull()
    }

    /**
     * Creates an asynchronous Handler for [looper].
     */
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            // Handler.createAsync() is a public API as of Android P; invoked reflectively.
            return Handler::class.java
                .getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                )
                .invoke(null, looper) as Handler
        }

        // Before Android P, use the hidden async constructor when it exists.
        val refConstructor =
            try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (ignored: NoSuchMethodException) {
                return Handler(looper)
            }

        return refConstructor.newInstance(looper, null, true)
    }
}

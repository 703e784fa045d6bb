/*
 * Adapts a no-arg callback to one argument: kind 0 casts it to Boolean and returns Unit; other
 * kinds return the callback's result.
 */
package app.handlers

import kotlin.jvm.internal.Lambda

internal class BooleanCallback(
    private val kind: Int,
    private val callback: (() -> Any?)?
) : Lambda<Any?>(1),
    (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            p1 as Boolean
            callback?.invoke()
            Unit
        }
        else -> callback!!.invoke()
    }
}

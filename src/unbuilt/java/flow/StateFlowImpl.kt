/*
 * Keeps one volatile state value that setState and emit replace. A null value is stored as c.a,
 * and a value equal to the current one returns early. Each step holds this object's monitor, and
 * generation is odd while an update runs. A caller arriving during an update just adds 2 and
 * leaves, while the first caller loops until generation stops changing and then makes it even
 * again.
 */
package flow

import flow.b
import flow.e
import app.coroutine.c
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateFlowImpl(initialState: Any?) : c(), e<Any?>, b {

    @Volatile
    private var _state: Any? = initialState // T | NULL

    @JvmField
    var generation = 0 // serializes updates, value update is in process when generation is odd

    fun setState(value: Any?) {
        val newState = value ?: c.a

        var curGen: Int
        synchronized(this) {
            // get-update-set logic
            if (stateUpdater[this] == newState) {
                return
            }

            stateUpdater[this] = newState
            curGen = generation
            if (curGen and 1 != 0) {
                generation = curGen + 2 // update in process, just update generation
                return
            }
            curGen += 1 // starting update process
            generation = curGen
        }

        // Example: generation 0 becomes 1, and a concurrent call moves it to 3; this loop sees 3
        // and adopts it, then on the next pass sets it to 4 and returns.
        while (true) {
            synchronized(this) {
                val currentGen = generation

                if (currentGen == curGen) {
                    curGen += 1
                    generation = curGen
                    return // done updating, consistent outcome
                }
                curGen = currentGen
            }
        }
    }

    override suspend fun emit(value: Any?) {
        setState(value)
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<StateFlowImpl, Any> = AtomicReferenceFieldUpdater.newUpdater(
            StateFlowImpl::class.java,
            Any::class.java,
            "_state"
        )
    }
}

/*
 * Runs the held ActionHolder's collectUntilClosed against the given producer scope and suspends
 * until it returns.
 */
package app.coroutine

import app.core.ActionHolder
import kotlinx.coroutines.channels.ProducerScope

class InvokeBlock(
    private val block: ActionHolder,
    private val receiver: ProducerScope<Any?>,
) {
    suspend fun invokeBlock() {
        block.collectUntilClosed(receiver)
    }
}

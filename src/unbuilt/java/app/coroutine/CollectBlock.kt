package app.coroutine

import app.core.ActionHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class CollectBlock(
    private val flowSource: FlowCollector<Any?>,
    private val block: ActionHolder,
) {
    // Runs the block as a producer in the given scope and forwards everything it sends to the collector.
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun collectBlock(source: CoroutineScope) {
        // BUFFERED capacity lets the block send ahead of a slow collector; produce closes the
        // channel once the block returns.
        val channel = source.produce<Any?>(capacity = Channel.BUFFERED) {
            InvokeBlock(block, this).invokeBlock()
        }
        // emitAll consumes the channel until it is closed and cancels the producer if collection
        // fails.
        flowSource.emitAll(channel)
    }
}

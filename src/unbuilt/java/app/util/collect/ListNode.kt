/*
 * Node of a lock-free doubly linked list: next and prev are volatile fields changed through atomic
 * field updaters, and a next equal to AppHelper.REMOVED reads as no next. remove() finds the
 * nearest live neighbours on each side and joins them with a compare-and-set on the next node's
 * prev, then sets prev's next. It starts over if either neighbour was removed meanwhile.
 */
package app.util.collect

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class ListNode internal constructor(prev: Any?) {

    abstract val isRemoved: Boolean

    @Volatile
    private var _next: Any? = null

    @Volatile
    private var _prev: Any? = prev

    fun clearPrev() {
        prevUpdater.lazySet(this, null)
    }

    fun getNext(): ListNode? {
        val nxt = nextUpdater[this]
        return if (nxt === AppHelper.REMOVED) null else nxt as ListNode?
    }

    fun remove() {
        // A tail node, or one whose next is the REMOVED marker, is left untouched.
        if (getNext() == null) {
            return
        }
        outer@ while (true) {
            // nearest neighbours that are not removed themselves
            var prev = prevUpdater[this] as ListNode?
            while (prev != null && prev.isRemoved) {
                prev = prevUpdater[prev] as ListNode?
            }
            var next: ListNode = getNext()!!
            while (next.isRemoved) {
                val following = next.getNext()
                if (following != null) {
                    next = following
                } else {
                    break
                }
            }
            while (true) {
                val current = prevUpdater[next]
                // A null prev on the following node stays null rather than being pointed back.
                val newPrev = if (current == null) null else prev
                if (prevUpdater.compareAndSet(next, current, newPrev)) {
                    if (prev != null) {
                        nextUpdater.set(prev, next)
                    }
                    // a neighbour got removed meanwhile, link again
                    if (next.isRemoved && next.getNext() != null || prev != null && prev.isRemoved) {
                        continue@outer
                    }
                    return
                }
            }
        }
    }

    companion object {
        private val nextUpdater = AtomicReferenceFieldUpdater.newUpdater(ListNode::class.java, Any::class.java, "_next")
        private val prevUpdater = AtomicReferenceFieldUpdater.newUpdater(ListNode::class.java, Any::class.java, "_prev")
    }
}

package core.pool

import pooled.PoolEntry

/**
 * LIFO stack holding at most maxSize objects, 256 by default.
 */
class ObjectPool {
    private val pool: Array<Any?>

    private var size = 0

    /**
     * @param maxSize Maximum number of (unreferenced) objects to keep in the pool
     */
    constructor(maxSize: Int) : super() {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxSize)
    }

    constructor() {
        pool = arrayOfNulls(256)
    }
    /**
     * @return The most recently pooled object, or null if the pool is empty
     */
    fun pop(): Any? {
        if (size > 0) {
            val index = size - 1
            // Slots below size are always filled, so this entry is non-null.
            val result = pool[index] as Any
            pool[index] = null
            size--
            return result
        }
        return null
    }

    /**
     * Puts the instance back into the pool; it is dropped when the pool is full.
     * @throws IllegalStateException if the instance is already in the pool
     */
    fun release(instance: Any) {
        // The duplicate check scans every pooled entry, so each release costs O(size).
        val length = size
        for (i in 0 until length) {
            if (pool[i] === instance) {
                throw java.lang.IllegalStateException("Already in the pool!")
            }
        }

        // When the pool is full the instance is dropped without notice.
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    /** Like [release], but without the duplicate check. */
    fun pushUnchecked(instance: PoolEntry) {
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

}

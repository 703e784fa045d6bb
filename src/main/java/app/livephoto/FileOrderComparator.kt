/*
 * Descending comparator. Mode 0 puts newer CacheEntry items first. Otherwise files sort by numeric
 * name, so "12" precedes "3", and a name that is not a number counts as 0.
 */
package app.livephoto

import java.io.File

/**
 * 倒序比较：0=按缓存项创建时间，其余=按文件名数值（无法解析时视为 0）。
 */
internal class FileOrderComparator(private val order: Int) : Comparator<Any?> {

    override fun compare(p1: Any?, p2: Any?): Int {
        when (order) {
            0 -> return compareValues((p2 as CacheEntry).createdAt, (p1 as CacheEntry).createdAt)
            else -> return compareValues(
                (p2 as File).name.toLongOrNull() ?: 0L,
                (p1 as File).name.toLongOrNull() ?: 0L
            )
        }
    }
}

/*
 * Predicate over selected (type, index) pairs; the action given at construction picks which of two
 * tests is applied.
 */
package app.livephoto

import com.brarorio.nortemex.gif.GifFactoryActivity

/**
 * 已选项的过滤条件：0=自定义类型(10)下超出文案数量的项，其余=不属于当前类型的项。
 */
internal class CaptionFilter(private val activity: GifFactoryActivity, private val action: Int) : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        // The input must be a Pair whose parts are Numbers; anything else throws
        // ClassCastException.
        val pair = p1 as Pair<*, *>
        when (action) {
            // With three templates, (10, 3) matches but (10, 2) does not.
            0 -> return (pair.first as Number).toInt() == 10 && (pair.second as Number).toInt() >= activity.templates.size
            else -> return (pair.first as Number).toInt() != activity.selectedType
        }
    }
}

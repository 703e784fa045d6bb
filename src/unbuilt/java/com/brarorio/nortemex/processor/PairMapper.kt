/*
 * A two-argument function with three behaviours chosen by kind. Kind 0 posts a done/total progress
 * update to RandomStyleExporter.mainHandler. Kind 1 posts current/frame-count progress through the
 * activity's runOnUiThread. Any other kind searches text from a start index for the earliest of
 * several delimiter strings. Both progress kinds return Unit, while the search returns a
 * (position, delimiter length) pair or null when nothing matches.
 */
package com.brarorio.nortemex.processor

import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.home.ProgressRunnable

/**
 * 双参数回调：kind 0 把进度投递到主线程，kind 1 把进度投递到 Activity 的 UI 线程，
 * 其余在文本中从起始位置查找最先出现的分隔串，返回 (位置, 分隔串长度)。
 */
class PairMapper(
    private val kind: Int,
    private val receiver: Any
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val done = (p1 as Number).toInt()
                val total = (p2 as Number).toInt()
                val listener = receiver as EffectProgressListener
                val handler = RandomStyleExporter.mainHandler
                handler.post(ProgressRunnable(listener, done, total, 3))
                Unit
            }
            1 -> {
                val current = (p1 as Number).toInt()
                val frameCount = (p2 as Number).toInt()
                val activity = receiver as NorteMexActivity
                activity.runOnUiThread(ProgressRunnable(activity, current, frameCount, 4))
                Unit
            }
            else -> {
                val text = p1 as CharSequence
                val startIndex = (p2 as Number).toInt()
                val strings = receiver as List<String>

                // With a single delimiter this is a plain indexOf, so searching "a,b" for "," from
                // 0 gives (1, 1).
                val pair: Pair<Int, String>? = if (strings.size == 1) {
                    val raw = strings.single()
                    val index = text.indexOf(raw, startIndex)
                    if (index >= 0) index to raw else null
                } else {
                    var found: Pair<Int, String>? = null
                    // Every position from the clamped start through text.length inclusive is
                    // tried, and at each one the first matching delimiter in list order wins: with
                    // ["ab", "a"] on "ab" the result is (0, 2).
                    for (matchIndex in startIndex.coerceAtLeast(0)..text.length) {
                        val match = if (text is String) {
                            // Both branches compare case-sensitively; the second uses the
                            // CharSequence overload for text that is not a String.
                            strings.firstOrNull { raw -> raw.regionMatches(0, text, matchIndex, raw.length) }
                        } else {
                            strings.firstOrNull { raw -> raw.regionMatches(0, text, matchIndex, raw.length, false) }
                        }
                        if (match != null) {
                            found = matchIndex to match
                            break
                        }
                    }
                    found
                }

                // Only the matched delimiter's length is returned, not the delimiter itself.
                pair?.let { it.first to it.second.length }
            }
        }
    }
}

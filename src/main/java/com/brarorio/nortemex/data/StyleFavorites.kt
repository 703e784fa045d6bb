/*
 * Loads the comma-separated favourite style numbers from shared preferences into an in-memory list
 * guarded by lock, and hands out copies of that list.
 */
package com.brarorio.nortemex.data

import android.content.Context
import com.brarorio.nortemex.processor.StyleEffectEngine
import app.core.DebugLogger

/**
 * 风格收藏：以逗号分隔的风格号保存在 `app_sys_Preferences` 的 `style_favorites` 中。
 *
 * 加载时丢弃非数字、不可用与重复的项；有丢弃或与内存快照不同时记录日志并回写。
 */
object StyleFavorites {

    private const val KEY = "style_favorites"

    var loaded = false
    val lock = Any()
    val favorites = ArrayList<Int>()
    val pendingFavorites = ArrayList<Int>()

    /** Told the style index whenever a favourite is added or removed (StylePanelController). */
    val listeners = ArrayList<(Int) -> Unit>()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE)

    /**
     * 读盘并清洗收藏，结果写入内存快照
     */
    fun load(context: Context) {
        val sharedPreferences = prefs(context)
        val raw = sharedPreferences.getString(KEY, null)
        val cleaned = ArrayList<Int>()
        var dropped = 0
        if (!raw.isNullOrEmpty()) {
            // Example: a stored value of 3,x,3,5 with styles 3 and 5 available gives [3, 5] and
            // dropped 2, so 3,5 is written back.
            for (part in raw.split(',')) {
                val n = part.trim().toIntOrNull()
                // 丢弃非数字 / 不可用 / 重复的项
                if (n != null && StyleEffectEngine.isStyleAvailable(n) && !cleaned.contains(n)) {
                    cleaned.add(n)
                    continue
                }
                dropped++
            }
        }
        // Parsing runs outside the lock, and only the swap and the comparison hold it. On the
        // first load, an empty previous list differs from any non-empty result, which causes one
        // write-back.
        val unchanged = synchronized(lock) {
            val previous = ArrayList(favorites)
            favorites.clear()
            favorites.addAll(cleaned)
            loaded = true
            previous == favorites
        }
        // 无丢弃且与内存快照一致时不回写
        if (dropped <= 0 && unchanged) return
        DebugLogger.writeLog("StyleFavorites", "收藏清洗：丢弃 " + dropped + " 条（越界/已下线/重复），有效 " + cleaned.size + " 条")
        sharedPreferences.edit().putString(KEY, cleaned.joinToString(",")).apply()
    }

    /**
     * 收藏快照（副本）
     */
    fun get(): ArrayList<Int> = synchronized(lock) {
        ArrayList(favorites)
    }
}

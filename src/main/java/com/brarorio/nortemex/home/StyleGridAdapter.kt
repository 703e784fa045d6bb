/*
 * Backs the home style grid, where each item is a global style index or ORIGINAL for the untouched
 * image. Every bind shows either a cached asset thumbnail with a caption or the style name as
 * fallback text. Thumbnails are decoded once per process and shared across adapter instances
 * through the companion's LRU cache and missing-set. Callers push data with bind, move the
 * selection ring with setSelected and update one cell's star with refreshFavorite. Clicks and long
 * clicks go back through the constructor callbacks.
 */
package com.brarorio.nortemex.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brarorio.nortemex.R
import com.brarorio.nortemex.processor.StyleEffectEngine

/**
 * 首页的风格图标网格。缩略图从 assets/style_thumbs/{gStyleIndex}.webp 加载。
 *
 * 缺图时不崩溃：显示文字兜底，并把该 style 记入 missing，之后不再重试。
 */
class StyleGridAdapter(
    private val onItemClick: (Int) -> Unit,
    private val onItemLongClick: (Int) -> Unit = {},
    private val isFavorite: (Int) -> Boolean = { false }
) : RecyclerView.Adapter<StyleGridAdapter.GridHolder>() {

    companion object {
        /**
         * Marks the original image; because it is negative, it never gets a thumbnail, selection
         * ring, favorite star or long-click action.
         */
        const val ORIGINAL = -1
        private const val THUMB_DIR = "style_thumbs"

        /** 缩略图缓存（避免反复 assets IO），上限约 6MB。 */
        private val thumbCache = object : LruCache<Int, Bitmap>(6 * 1024 * 1024) {
            // Weighs entries by pixel bytes, so the limit is in bytes: a 256×256 ARGB_8888
            // thumbnail costs 262,144 bytes, and about 24 of them fit.
            override fun sizeOf(key: Int, value: Bitmap): Int = value.byteCount
        }

        /** 风格缩略图：从 assets style_thumbs/{g}.webp 加载，结果缓存，缺图记入 missing。 */
        private fun loadThumb(context: Context, styleGlobal: Int): Bitmap? {
            if (styleGlobal < 0) return null
            thumbCache.get(styleGlobal)?.let { return it }
            if (styleGlobal in thumbMissing) return null
            // A missing asset throws and a stream that fails to decode yields null; both end as
            // null here and are recorded as missing.
            val loaded = runCatching {
                context.assets.open("$THUMB_DIR/$styleGlobal.webp").use {
                    BitmapFactory.decodeStream(it)
                }
            }.getOrNull()
            if (loaded == null) thumbMissing.add(styleGlobal) else thumbCache.put(styleGlobal, loaded)
            return loaded
        }

        /** 缺缩略图的 style，记住以免每次 bind 都重查资源。 */
        private val thumbMissing = LinkedHashSet<Int>()
    }

    private val items = ArrayList<Int>()
    private var originalName: String = ""
    private var selectedGlobal: Int = -1

    fun bind(newItems: List<Int>, original: String) {
        items.clear()
        items.addAll(newItems)
        originalName = original
        notifyDataSetChanged()
    }

    fun setSelected(selectedGlobal: Int) {
        // Skipping an unchanged value avoids a full rebind, which is needed because the previously
        // selected cell's position is not tracked.
        if (this.selectedGlobal == selectedGlobal) return
        this.selectedGlobal = selectedGlobal
        notifyDataSetChanged()
    }

    /** 刷新某个风格所在格子的收藏标记。 */
    fun refreshFavorite(styleGlobal: Int) {
        // Only the first cell holding this style is refreshed; a style not in the list is ignored.
        val position = items.indexOf(styleGlobal)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridHolder =
        GridHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_style_grid, parent, false))

    override fun onBindViewHolder(holder: GridHolder, position: Int) {
        val styleGlobal = items[position]
        val ctx = holder.itemView.context
        // Only ORIGINAL uses the name given to bind; all other names come from StyleEffectEngine.
        val styleName = if (styleGlobal == ORIGINAL) originalName else StyleEffectEngine.getStyleName(styleGlobal)
        val thumb = loadThumb(ctx, styleGlobal)
        if (thumb == null) {
            // 无缩略图时用风格名文字兜底。
            holder.thumb.setImageDrawable(null)
            holder.fallback.text = styleName
            holder.fallback.visibility = View.VISIBLE
            holder.name.visibility = View.GONE
        } else {
            holder.thumb.setImageBitmap(thumb)
            holder.fallback.visibility = View.GONE
            holder.name.text = styleName
            holder.name.visibility = View.VISIBLE
        }
        // The default selectedGlobal of -1 therefore means no selection.
        val isSelected = styleGlobal >= 0 && styleGlobal == selectedGlobal
        holder.box.foreground = if (isSelected)
            ContextCompat.getDrawable(ctx, R.drawable.bg_style_cell_ring) else null
        holder.check.visibility = if (isSelected) View.VISIBLE else View.GONE
        holder.name.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        holder.name.setTextColor(
            ContextCompat.getColor(ctx, if (isSelected) R.color.mp_ink else R.color.mp_muted)
        )
        holder.fav.visibility = if (styleGlobal >= 0 && isFavorite(styleGlobal)) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onItemClick(styleGlobal) }
        // Returning false for ORIGINAL leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener {
            if (styleGlobal >= 0) onItemLongClick(styleGlobal)
            styleGlobal >= 0
        }
    }

    class GridHolder(v: View) : RecyclerView.ViewHolder(v) {
        val box = v.findViewById<FrameLayout>(R.id.item_style_thumb_box)
        val thumb = v.findViewById<ImageView>(R.id.item_style_thumb)
        val fallback = v.findViewById<TextView>(R.id.item_style_fallback)
        val name = v.findViewById<TextView>(R.id.item_style_name)
        val check = v.findViewById<TextView>(R.id.item_style_check)
        val fav = v.findViewById<TextView>(R.id.item_style_fav)
    }
}

/*
 * Drives a bottom sheet of style choices: a row of category tabs above a ViewPager2 whose pages
 * are four-column grids of style indices. init looks up the views, registers a listener on the
 * shared StyleFavorites object, builds categories and then tabs, attaches the pager adapter and
 * sets up header dragging; release must later remove the listener. Grid adapters, recyclers and
 * empty views are recorded per page position as pages bind, and the favorites listener,
 * updateSelection and scrollToStyle act only on pages recorded so far. Long-pressing a style
 * toggles it in favorites, saves the list and notifies every registered listener, this
 * controller's own included.
 */
package com.brarorio.nortemex.home

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.StyleFavorites
import com.brarorio.nortemex.processor.StyleEffectEngine
import app.core.DebugLogger

/**
 * 风格面板控制器：分类 Tab + ViewPager2 风格网格 + 可上下拖拽的底部抽屉。
 *
 * ## 契约
 *  - [host]：用来拿资源（颜色/dp/Toast/字符串）；
 *  - [root]：根视图，必须包含 [R.id.workshop_bottom_sheet]、[R.id.workshop_sheet_header]、
 *    [R.id.workshop_cat_tabs_scroll]、[R.id.workshop_cat_tabs]、[R.id.workshop_style_pager]；
 *  - [onPick]：点选某风格时回调；
 *  - [onSheetHeight]：可选，风格区高度变化时通知调用方；
 *  - [expandedAtStart]：进入时是否默认展到最大（默认 false，收起露一点）。
 *
 * ## 公开 API（供调用方使用）
 *  - [init]：挂接 UI、注册收藏监听（调用方必须**自己**确保 [release] 一定被调用，否则监听残留导致泄漏）；
 *  - [release]：移除收藏监听；
 *  - [scrollToStyle]：把网格滚到指定风格（必要时切换到包含它的分类），并刷新选中态；
 *  - [updateSelection]：刷新所有已创建网格的选中态；
 *  - [currentPage]：当前展示的分类页索引；
 *  - [selectedStyleIdx]：当前选中风格索引，网格按 `selectedStyleIdx - 1` 标记选中；
 *  - [sheetHeight]：当前抽屉高度，抽屉未初始化时为 0。
 */
class StylePanelController(
    private val host: Context,
    private val root: View,
    /** 选中某风格（原图时为 -1）回调。 */
    private val onPick: (Int) -> Unit,
    /** 风格抽屉高度变化回调。 */
    private val onSheetHeight: ((Int) -> Unit)? = null,
    /** 初始是否默认展到最大。 */
    private val expandedAtStart: Boolean = false,
) {

    /** 风格分类：标题 + 是否为索引范围分类 + 延迟取风格索引列表的闭包。 */
    class StyleCategory(val title: String, val isRange: Boolean, val indices: () -> List<Int>)

    /** 分类页的视图引用：风格网格与空态文本。 */
    class PageHolder(
        val rv: androidx.recyclerview.widget.RecyclerView,
        val empty: TextView,
        container: View,
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(container)

    /**
     * All lateinit views are assigned in init; any method that touches them before init throws,
     * except sheetHeight, which checks sheet first.
     */
    private lateinit var sheet: View
    private lateinit var sheetHeader: View
    private lateinit var tabsScroll: HorizontalScrollView
    private lateinit var tabsContainer: LinearLayout
    private lateinit var pager: ViewPager2

    /**
     * Category order defines page and tab positions: 0 is all styles, 1 is favorites, and the
     * range categories follow.
     */
    private val categories = mutableListOf<StyleCategory>()
    /**
     * These maps are keyed by page position and filled in onBindViewHolder; a rebind overwrites
     * the entry, and nothing ever removes one.
     */
    private val pageGridAdapters = mutableMapOf<Int, StyleGridAdapter>()
    private val pageRecyclers = mutableMapOf<Int, androidx.recyclerview.widget.RecyclerView>()
    private val pageEmptyViews = mutableMapOf<Int, TextView>()

    /** 收藏页位置：位置1=收藏（位置0=全部）。用于判断空态刷新。 */
    private val favoritesPos = 1

    /** 当前选中风格索引，外部可读写；初始为 -1。 */
    var selectedStyleIdx = -1

    /**
     * Both bounds are set in initSheetDrag, and every drag height is clamped between them.
     */
    private var sheetPeekPx = 0
    private var sheetMaxPx = 0

    /** 主线程 Handler。 */
    private val main = Handler(Looper.getMainLooper())

    // 收藏数据变更监听：任意调用方修改收藏时，本控制器负责刷新网格/空态/选中态。
    private val onFavoritesChanged: (Int) -> Unit = { idx ->
        // 通知所有已创建的网格刷新该风格的收藏状态
        pageGridAdapters.values.forEach { it.refreshFavorite(idx) }
        // 收藏页刷新并重设选中态
        pageGridAdapters[favoritesPos]?.apply {
            // The favorites page is bound again with a new list, not refreshed per item, because a
            // toggle adds or removes an entry; the selection is set again after the new list is
            // bound.
            bind(pageItems(favoritesPos), host.getString(R.string.workshop_original)); setSelected(selectedStyleIdx - 1)
        }
        categories.getOrNull(favoritesPos)?.let { cat ->
            pageEmptyViews[favoritesPos]?.visibility = if (cat.indices.invoke().isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // ─────────────────────────── 公开 API（生命周期） ───────────────────────────

    /**
     * 构造完成后立即调用一次。完成 UI 查找 / 收藏监听注册 / 分类构建 / Pager 绑定 / 拖拽初始化。
     *  - 调用方**必须**在不再需要时配对调用 [release]，否则收藏监听残留导致 Activity 无法 GC。
     */
    fun init() {
        // The view IDs must exist in root, since a missing one leaves a non-null lateinit holding
        // null and fails on assignment.
        sheet = root.findViewById(R.id.workshop_bottom_sheet)
        sheetHeader = root.findViewById(R.id.workshop_sheet_header)
        tabsScroll = root.findViewById(R.id.workshop_cat_tabs_scroll)
        tabsContainer = root.findViewById(R.id.workshop_cat_tabs)
        pager = root.findViewById(R.id.workshop_style_pager)

        // Favorites are loaded before the listener is added; the listener list is guarded by
        // locking the StyleFavorites object, the same lock used in release and onStyleLongPicked.
        StyleFavorites.load(host)
        synchronized(StyleFavorites) {
            StyleFavorites.listeners.add(onFavoritesChanged)
        }

        // Must run before buildTabs and the pager adapter, since both read categories.
        buildCategories()

        buildTabs()

        // onPageSelected fires for swipes and tab clicks alike, so the tab highlight follows the
        // page either way.
        pager.adapter = CategoryPagerAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateTabHighlight(position)
        })

        // Sets the initial sheet height, which also reports that height once through
        // onSheetHeight.
        initSheetDrag()
    }

    /**
     * 释放收藏监听，**必须**在调用方的销毁/返回键回调里调用。
     * 避免监听残留导致 Activity 无法 GC。
     */
    fun release() {
        synchronized(StyleFavorites) {
            StyleFavorites.listeners.remove(onFavoritesChanged)
        }
    }

    // ─────────────────────────── 公开 API（行为） ───────────────────────────

    /**
     * 滚动到指定风格并刷新选中态。
     *  - [animate] 为 false 且当前在“全部”页或收藏页时，只刷新选中态，不跳页不滚动；
     *  - 否则切到包含该风格的范围分类页（找不到则退回“全部”），再把网格滚到该风格。
     */
    fun scrollToStyle(idx: Int, animate: Boolean = false) {
        if (!animate) {
            val current = pager.currentItem
            // Stays put on page 0 or on a non-range page, which is only favorites. Example: on
            // page 3 with animate false, the condition fails and the code below jumps and scrolls.
            if (current == 0 || (current >= 0 && current < categories.size && !categories[current].isRange)) {
                // 留在当前页：只刷新选中态，不滚动不跳页
                updateSelection()
                return
            }
        }

        // 找出包含 idx 的分类页索引（范围分类），找不到则退回"全部"
        val targetPage = (1..<categories.size).firstOrNull { pos ->
            val c = categories[pos]
            // The search starts at 1 to skip the all-styles page; the first range page whose
            // usable list holds idx wins. Example: idx 50 is outside 0..28 on page 2 and inside
            // 29..68 on page 3, so the target is 3; idx -1 or an unavailable style matches nothing
            // and gives 0.
            c.isRange && c.indices.invoke().contains(idx)
        } ?: 0

        // 切到目标页（不带动画）
        if (pager.currentItem != targetPage) {
            // Switching without animation means onPageSelected also runs; the highlight is applied
            // here as well.
            pager.setCurrentItem(targetPage, false)
            updateTabHighlight(targetPage)
        }

        // 等待目标页网格就绪后滚动到目标位置
        pager.post {
            // Posted so the target page can bind first; if it has no recorded recycler yet,
            // nothing scrolls.
            pageRecyclers[targetPage]?.run {
                // On page 0 the list starts with -1, so style 0 sits at position 1; a style
                // missing from the list gives -1 and no scroll.
                val pos = pageItems(targetPage).indexOf(idx)
                if (pos >= 0) smoothScrollToPosition(pos)
            }
        }
    }

    /** 刷新所有已创建网格的选中态。 */
    fun updateSelection() {
        // Each grid gets selectedStyleIdx minus one, e.g. 5 becomes 4 and the initial -1 becomes
        // -2.
        pageGridAdapters.values.forEach { it.setSelected(selectedStyleIdx - 1) }
    }

    /** 当前展示的分类页索引（供调用方判断是否在收藏页等）。 */
    fun currentPage(): Int = pager.currentItem

    /** 当前风格抽屉高度；抽屉未初始化时为 0。 */
    fun sheetHeight(): Int = if (::sheet.isInitialized) sheet.layoutParams.height else 0

    // ─────────────────────────── 分类构建 ───────────────────────────

    private fun buildCategories() {
        // Indices run 0..348, which matches the last range bound below.
        val count = 349

        categories.clear()
        // Each closure is evaluated on every call, so availability and favorites are read fresh
        // each time a page binds or refreshes.
        categories.add(StyleCategory(host.getString(R.string.workshop_cat_all), true) {
            usableRange(0, count - 1)
        })
        categories.add(
            StyleCategory(host.getString(R.string.workshop_cat_favorites), false) {
                StyleFavorites.get()
            },
        )
        listOf(
            Pair(R.string.workshop_cat_classic, 0..28),
            Pair(R.string.workshop_cat_creative, 29..68),
            Pair(R.string.workshop_cat_fantasy, 69..103),
            Pair(R.string.workshop_cat_handdrawn, 104..133),
            Pair(R.string.workshop_cat_artistic, 134..163),
            Pair(R.string.workshop_cat_subject, 164..203),
            Pair(R.string.workshop_cat_contrast, 204..243),
            Pair(R.string.workshop_cat_theme, 244..310),
            Pair(R.string.workshop_cat_scene, 311..348),
        ).forEach { (titleRes, intRange) ->
            val start = intRange.first
            // Clamping keeps ranges inside 0..count-1 and drops any range that would become empty;
            // with count 349 all nine ranges are kept, giving 11 categories.
            val end = intRange.last.coerceAtMost(count - 1)
            if (start <= end) {
                categories.add(StyleCategory(host.getString(titleRes), true) {
                    usableRange(start, end)
                })
            }
        }
    }

    /** 只保留可用的风格索引。 */
    private fun usableRange(start: Int, end: Int): List<Int> {
        // Calls isStyleAvailable once per index on every evaluation, so a range page can list
        // fewer styles than its bounds.
        return (start..end).filter { StyleEffectEngine.isStyleAvailable(it) }
    }

    private fun buildTabs() {
        // Clearing first keeps child index i equal to category index i, which updateTabHighlight
        // relies on.
        tabsContainer.removeAllViews()
        categories.forEachIndexed { idx, cat ->
            val tab = TextView(host).apply {
                text = cat.title; setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
                setPadding(dp(13), dp(6), dp(13), dp(6))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                ).apply { if (idx > 0) leftMargin = dp(8) }
                setBackgroundResource(R.drawable.bg_tab_normal)
                // 点击 Tab 切到对应分类页
                setOnClickListener { pager.setCurrentItem(idx, true) }
            }
            tabsContainer.addView(tab)
        }
        updateTabHighlight(pager.currentItem)
    }

    private fun updateTabHighlight(pos: Int) {
        for (i in 0..<tabsContainer.childCount) {
            // The cast holds because buildTabs adds only TextViews.
            val tab = tabsContainer.getChildAt(i) as TextView
            val sel = i == pos
            tab.setBackgroundResource(if (sel) R.drawable.bg_tab_selected else R.drawable.bg_tab_normal)
            tab.setTypeface(null, if (sel) Typeface.BOLD else Typeface.NORMAL)
            tab.setTextColor(ContextCompat.getColor(host, if (sel) R.color.mp_ink else R.color.mp_muted))
        }
        // getChildAt returns null for an out-of-range pos, which skips scrolling; the post lets
        // child.left reflect layout. Example: left 500 px at density 2 scrolls to 500 - 200 = 300,
        // and left 100 scrolls to 0.
        tabsContainer.getChildAt(pos)?.let { child ->
            tabsScroll.post {
                tabsScroll.smoothScrollTo(maxOf(0, child.left - dp(100)), 0)
            }
        }
    }

    /** 分类页的网格数据：“全部”页（位置0）首位额外放 -1 表示原图。 */
    private fun pageItems(pos: Int): List<Int> {
        val list = categories[pos].indices.invoke()
        // The -1 entry stands for the original image and appears only on page 0.
        return if (pos == 0) listOf(-1) + list else list
    }

    // ─────────────────────────── 抽屉拖拽 ───────────────────────────

    /**
     * 拖拽头部：上拉展开、下拉收起。
     * 松手时按是否超过中点吸附到"收起/展开"两档。
     */
    private fun initSheetDrag() {
        // Example: at density 3 the peek is 648 px.
        sheetPeekPx = dp(216)
        // The expanded height is half the screen height, but never below the peek height.
        sheetMaxPx = maxOf(sheetPeekPx, host.resources.displayMetrics.heightPixels / 2)
        // expandedAtStart 时直接展开到最大；否则按默认收起露一点
        setSheetHeight(if (expandedAtStart) sheetMaxPx else sheetPeekPx)
        // These captured variables carry the touch-down position and height from ACTION_DOWN to
        // the later events of the same gesture.
        var downY = 0f; var downHeight = 0
        sheetHeader.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downY = e.rawY; downHeight = sheet.layoutParams.height; true }
                // Moving up lowers rawY, so downY - rawY grows the height. Example: down at 1000
                // with height 648, move to 900 gives 748.
                MotionEvent.ACTION_MOVE -> { setSheetHeight((downHeight + (downY - e.rawY)).toInt().coerceIn(sheetPeekPx, sheetMaxPx)); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Example: peek 648 and max 1200 give mid 924; a height of exactly 924 snaps
                    // down to the peek.
                    val mid = (sheetPeekPx + sheetMaxPx) / 2; animateSheet(if (sheet.layoutParams.height > mid) sheetMaxPx else sheetPeekPx); true
                }
                else -> false
            }
        }
    }

    private fun setSheetHeight(h: Int) {
        // Reassigning layoutParams makes the sheet lay out again; the callback fires on every
        // change, including each animation frame.
        val lp = sheet.layoutParams; lp.height = h; sheet.layoutParams = lp; onSheetHeight?.invoke(h)
    }

    private fun animateSheet(target: Int) {
        // Animates from the current height over 200 ms, routing every frame through
        // setSheetHeight.
        ValueAnimator.ofInt(sheet.layoutParams.height, target).apply {
            duration = 200; addUpdateListener { setSheetHeight(it.animatedValue as Int) }; start()
        }
    }

    // ─────────────────────────── 风格网格 Adapter ───────────────────────────

    /** 长按切换收藏：不可用序号会被拒绝；切换成功后持久化并通知收藏监听。 */
    private fun onStyleLongPicked(idx: Int) {
        if (idx < 0) return // 原图不可收藏
        // Only the loaded check runs under the lock; loading happens outside it.
        val loaded = synchronized(StyleFavorites) { StyleFavorites.loaded }
        if (!loaded) StyleFavorites.load(host)
        var added = false
        val accepted = synchronized(StyleFavorites) {
            if (!StyleEffectEngine.isStyleAvailable(idx)) {
                DebugLogger.writeLog("StyleFavorites", "拒绝收藏不可用序号 index=$idx")
                false
            } else {
                // remove returns true when idx was already a favorite, so a second long press
                // removes it; otherwise idx is inserted at the front, newest first.
                if (!StyleFavorites.favorites.remove(idx)) {
                    StyleFavorites.favorites.add(0, idx)
                    added = true
                }
                true
            }
        }
        if (accepted) {
            // The list is saved as comma-separated indices under the key style_favorites in
            // app_sys_Preferences.
            val favorites = StyleFavorites.get()
            val prefs = host.applicationContext.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE)
            prefs.edit().putString("style_favorites", favorites.joinToString(",")).apply()
            // Listeners are copied under the lock and invoked outside it, so a listener can add or
            // remove listeners without a concurrent modification.
            val listeners = synchronized(StyleFavorites) { ArrayList(StyleFavorites.listeners) }
            listeners.forEach { it.invoke(idx) }
        }
        // The toast shows only for an accepted toggle; rejected indices leave just a log entry.
        if (accepted) Toast.makeText(host, if (added) R.string.workshop_fav_added else R.string.workshop_fav_removed, Toast.LENGTH_SHORT).show()
    }

    /**
     * 风格分类页 Adapter：每页 RecyclerView + 空态 TextView，叠到 FrameLayout 里。
     * 绑定时把网格 Adapter、RecyclerView 与空态视图按页位置登记到对应的表中。
     */
    inner class CategoryPagerAdapter : RecyclerView.Adapter<PageHolder>() {
        /**
         * One page per category, in the same order as the tabs.
         */
        override fun getItemCount() = categories.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val rv = RecyclerView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Each page grid has four columns.
                layoutManager = GridLayoutManager(parent.context, 4)
                setPadding(dp(9), dp(4), dp(9), dp(18))
                // With clipToPadding off, items scroll through the padding instead of being cut at
                // its edge.
                clipToPadding = false
            }
            val empty = TextView(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER; setPadding(dp(24), dp(24), dp(24), dp(24))
                textSize = 13f; setTextColor(ContextCompat.getColor(parent.context, R.color.mp_muted))
                visibility = View.GONE
            }
            val container = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The empty view is added after the grid, so it draws on top of it.
                addView(rv); addView(empty)
            }
            return PageHolder(rv, empty, container)
        }

        override fun onBindViewHolder(holder: PageHolder, pos: Int) {
            val cat = categories[pos]
            // A new grid adapter is created on every bind and replaces the one recorded for that
            // position.
            val adapter = StyleGridAdapter(
                onItemClick = { idx -> onPick(idx) },
                onItemLongClick = { idx -> onStyleLongPicked(idx) },
                isFavorite = { idx -> idx >= 0 && synchronized(StyleFavorites) { StyleFavorites.favorites.contains(idx) } },
            )
            adapter.bind(pageItems(pos), host.getString(R.string.workshop_original)); adapter.setSelected(selectedStyleIdx - 1)
            holder.rv.adapter = adapter
            pageGridAdapters[pos] = adapter
            pageRecyclers[pos] = holder.rv
            pageEmptyViews[pos] = holder.empty

            holder.empty.setText(R.string.workshop_favorites_empty)
            // Only non-range pages, i.e. favorites, show the empty text; a range page with no
            // usable styles shows an empty grid.
            holder.empty.visibility = if (!cat.isRange && cat.indices.invoke().isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // ─────────────────────────── 工具 ───────────────────────────

    private fun dp(v: Int): Int = (v * host.resources.displayMetrics.density).toInt()

    /**
     * Can reach the controller's private tabsScroll and dp; unlike updateTabHighlight the scroll
     * is not posted, so tab.left must already be laid out.
     */
    companion object {
        /** DispatchTask kind 6: scrolls the category tab strip so [tab] sits about 100dp from the left. */
        @JvmStatic
        fun scrollTabIntoView(controller: StylePanelController, tab: View) {
            controller.tabsScroll.smoothScrollTo(maxOf(0, tab.left - controller.dp(100)), 0)
        }
    }
}

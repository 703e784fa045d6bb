/*
 * Shows the user's online paint boards in a grid, with one hero board held apart from the list the
 * adapter holds. Taps, long presses and dialog results come back through the listener interfaces
 * this activity implements, and every way of opening a board (an item, a pasted link, a URL from
 * the actions dialog) ends in openPaintUrl, which starts PaintOnlineWebviewActivity. Deleting by
 * page ID searches PaintOnlineManager.drafts and hands the match to a confirm dialog.
 * updateBoardList reads the same drafts to split off the hero and refill the adapter; it uses
 * views assigned in onCreate, so it must not run before onCreate.
 */
package com.brarorio.nortemex.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.brarorio.nortemex.home.CallbackDispatcher
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ConfirmDialog
import app.handlers.FrameProgressListener
import app.handlers.LinkAddedCallback
import app.nortemex.handler.ClearListener
import app.nortemex.handler.OnlineClickListener
import app.nortemex.handler.OnlineSpanSizeLookup
import paint.ui.ItemActionListener
import com.brarorio.nortemex.BuildConfig
import com.brarorio.nortemex.R
import com.brarorio.nortemex.adapter.PaintOnlineAdapter
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.data.PaintOnlineInfo
import com.brarorio.nortemex.data.PaintOnlineManager
import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment

class PaintOnlineActivity : BaseActivity(), ItemActionListener,
    FrameProgressListener, LinkAddedCallback {
    /**
     * These are assigned in onCreate; updateBoardList and the callbacks read them, so any use
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: PaintOnlineAdapter
    lateinit var skeletonView: View
    lateinit var offlineBar: View
    lateinit var clearView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint_online)

        skeletonView = findViewById(R.id.online_skeleton_view)
        offlineBar = findViewById(R.id.online_offline_bar)
        clearView = findViewById(R.id.online_title_clear)

        // The back, retry, clear and create buttons all use OnlineClickListener, which gets this
        // activity and an int: 0, 1, 2 and 3 here.
        findViewById<View>(R.id.online_title_back).setOnClickListener(
            OnlineClickListener(this, 0)
        )
        findViewById<View>(R.id.online_offline_retry).setOnClickListener(
            OnlineClickListener(this, 1)
        )
        clearView.setOnClickListener(
            OnlineClickListener(this, 2)
        )

        recyclerView = findViewById(R.id.draft_recycler_view)

        // 根据屏幕方向设置列数
        val orientation = resources.configuration.orientation
        // Landscape gives 3 columns; portrait and any other orientation value give 2. The
        // orientation is read once, in onCreate.
        val spanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2

        val layoutManager = GridLayoutManager(this, spanCount)
        adapter = PaintOnlineAdapter(this)

        // 设置 SpanSizeLookup
        layoutManager.spanSizeLookup = OnlineSpanSizeLookup(this, spanCount)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        findViewById<View>(R.id.online_create_new_paint_btn).setOnClickListener(
            OnlineClickListener(this, 3)
        )
    }

    override fun onResume() {
        super.onResume()
        // The skeleton is made visible again on every resume, not only the first, and a new
        // MultiActionRunnable is queued on PaintOnlineManager.executor each time.
        skeletonView.visibility = View.VISIBLE
        val callback = CallbackDispatcher(7, this)
        PaintOnlineManager.executor.execute(
            MultiActionRunnable(PaintOnlineManager, this, callback, 2),
        )
    }

    override fun onOpen(item: PaintOnlineInfo?) {
        // Opens only when the item has meta with a non-empty message, and that message is the URL
        // handed to openPaintUrl.
        if (item == null) return
        val meta = item.meta
        if (meta != null && !TextUtils.isEmpty(meta.message)) {
            openPaintUrl(meta.message)
        }
    }

    override fun onDelete(item: PaintOnlineInfo?) {
        if (item == null) return

        // The item goes to a ClearListener attached to the confirm dialog; this method removes
        // nothing itself.
        ConfirmDialog.showConfirm(
            this,
            getString(R.string.tips_delete_online_paint_tips),
            ClearListener(this, item)
        )
    }

    override fun onDelete(pageID: Long) {
        // Linear scan of PaintOnlineManager.drafts for the first non-null entry with this id. With
        // no match, item stays null and onDelete(item) returns at once, so an unknown id shows no
        // dialog.
        var item: PaintOnlineInfo? = null
        for (candidate in PaintOnlineManager.drafts) {
            if (candidate != null && candidate.id == pageID) {
                item = candidate
                break
            }
        }
        onDelete(item)
    }

    override fun onPasteLink() {
        val dialog = OnlineAddLinkDialogFragment()
        dialog.listener = this
        dialog.show(supportFragmentManager, "online_add_link")
    }

    override fun onAdded(url: String?) {
        openPaintUrl(url)
    }

    override fun onOpen(url: String?) {
        openPaintUrl(url)
    }

    override fun onCopy(url: String?) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the clipboard or
        // shows the toast.
        if (TextUtils.isEmpty(url)) return
        val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("PageUrl", url))
        Toast.makeText(this, R.string.tips_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    override fun onPin(url: String?, pageID: Long, publicState: Boolean) {
        // Result 2 shows only the pin-limit toast and returns; 1 shows the added toast, and any
        // other value, for example 0, shows the removed toast.
        val result = PaintOnlineManager.setDraftPublic(this, pageID, publicState)
        if (result == 2) {
            Toast.makeText(this, R.string.paint_online_pin_limit, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(
            this,
            if (result == 1) R.string.paint_online_pin_added else R.string.paint_online_pin_removed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onLongPress(
        targetView: View,
        item: PaintOnlineInfo?,
    ) {
        // item must be non-null, since the !! throws otherwise; a missing meta becomes an empty
        // page_url, not null.
        val meta = item!!.meta
        val url = if (meta == null) "" else meta.message
        val pageID = item.id
        val dateText = item.formatDisplayDate()
        val publicState = item.published
        val dialog = OnlineBoardActionsDialogFragment()
        val out = Bundle()
        out.putString("page_url", url)
        out.putLong("page_id", pageID)
        out.putString("page_date", dateText)
        out.putBoolean("page_pinned", publicState)
        dialog.arguments = out
        dialog.listener = this
        dialog.show(supportFragmentManager, "online_board_actions")
    }

    fun openPaintUrl(rawUrl: String?) {
        // The comparison below uses the normalized URL, so extra_wbo_from_random is set only when
        // that URL exactly equals BuildConfig.MP_WBO_BASE + "/random".
        val url = PaintOnlineManager.normalizeHost(rawUrl)
        val intent = Intent(this, PaintOnlineWebviewActivity::class.java)
        intent.data = Uri.parse(url)
        if (BuildConfig.MP_WBO_BASE + "/random" == url) {
            intent.putExtra("extra_wbo_from_random", true)
        }
        startActivity(intent)
    }

    companion object {
        const val EMPTY_STATE: Int = 0

        @JvmStatic
        fun updateBoardList(activity: PaintOnlineActivity) {
            val filtered = ArrayList<PaintOnlineInfo?>()
            var hero: PaintOnlineInfo? = null
            // An entry becomes the hero when its id is 1000000 or its meta message equals the
            // anonymous board URL. If several entries match, the last one wins. Every other entry,
            // null entries included, goes into filtered in draft order.
            for (item in PaintOnlineManager.drafts) {
                val meta = item?.meta
                if (item != null &&
                    (item.id == 1000000L ||
                        (meta != null && BuildConfig.MP_WBO_BASE + "/boards/anonymous" == meta.message))
                ) {
                    hero = item
                } else {
                    filtered += item
                }
            }
            // With no matching draft, a placeholder with the same id and URL is built, so the
            // adapter always receives a non-null heroInfo.
            if (hero == null) {
                hero = PaintOnlineInfo()
                hero.id = 1000000L
                hero.imagePath = ""
                hero.accountId = "public"
                hero.meta.message = BuildConfig.MP_WBO_BASE + "/boards/anonymous"
            }

            activity.adapter.heroInfo = hero
            val items = activity.adapter.items
            items.clear()
            items.addAll(filtered)
            activity.adapter.notifyDataSetChanged()
            // Clear is hidden only when nothing besides the hero remains; for example, drafts
            // holding only the anonymous board give an empty filtered list and GONE.
            activity.clearView.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}

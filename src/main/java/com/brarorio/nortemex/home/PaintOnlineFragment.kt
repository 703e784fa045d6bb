/*
 * Shows the online whiteboard pages from PaintOnlineManager.drafts as a grid headed by one hero
 * card. Each resume shows a skeleton and queues a MultiActionRunnable on the manager's executor.
 * Its callback returns to the UI thread, where the skeleton is hidden, the adapter contents are
 * rebuilt and the offline bar is updated. splitDrafts chooses the public board as the hero, or a
 * placeholder when none is present, and puts every other draft in the grid. The adapter and the
 * two dialogs report user actions back through the listener interfaces implemented here, which
 * open pages in a webview activity, copy links, delete, pin or add links.
 */
package com.brarorio.nortemex.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ConfirmDialog
import app.handlers.FrameProgressListener
import app.handlers.LinkAddedCallback
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity
import com.brarorio.nortemex.adapter.PaintOnlineAdapter
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.data.PaintOnlineInfo
import com.brarorio.nortemex.data.PaintOnlineManager
import com.brarorio.nortemex.data.TaskRunnable
import com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment
import com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment
import paint.ui.ItemActionListener

class PaintOnlineFragment : Fragment(), ItemActionListener, FrameProgressListener, LinkAddedCallback {

    /**
     * These views are assigned in initTitleView and initGridView during onViewCreated; touching
     * them before then throws.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var skeletonView: View
    private lateinit var offlineBar: View
    private lateinit var clearButton: View
    private var adapter: PaintOnlineAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_paint_online, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleView(view)
        initGridView(view)
        initCreatePaint(view)
    }

    override fun onResume() {
        super.onResume()
        reloadingData()
    }

    private fun initGridView(view: View) {
        recyclerView = view.findViewById(R.id.draft_recycler_view)
        // Landscape uses 3 columns and portrait 2.
        val or = resources.configuration.orientation
        val spanCount = if (or == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
        val gvm = GridLayoutManager(view.context, spanCount)
        adapter = PaintOnlineAdapter(this)
        // Item view types 0 and 2 take the full row and every other type takes one column. In
        // portrait, a type 0 item spans 2 columns and a type 1 item spans 1.
        gvm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemViewType = adapter!!.getItemViewType(position)
                return if (itemViewType != 0 && itemViewType != 2) 1 else spanCount
            }
        }
        recyclerView.layoutManager = gvm
        recyclerView.adapter = adapter
    }

    private fun initTitleView(view: View) {
        skeletonView = view.findViewById(R.id.online_skeleton_view)
        offlineBar = view.findViewById(R.id.online_offline_bar)
        clearButton = view.findViewById(R.id.online_title_clear)
        view.findViewById<View>(R.id.online_title_back).visibility = View.GONE
        view.findViewById<View>(R.id.online_offline_retry).setOnClickListener {
            reloadingData()
        }
        clearButton.setOnClickListener {
            val tips = getString(R.string.paint_online_clear_all_tips)
            // On confirm, the in-memory list is emptied at once, TaskRunnable is queued on the
            // executor with the manager, and the grid is redrawn without waiting for that task.
            ConfirmDialog.showConfirm(requireActivity(), tips) { dlg, _ ->
                dlg.dismiss()
                val act = requireActivity()
                PaintOnlineManager.drafts.clear()
                PaintOnlineManager.executor.execute(
                    TaskRunnable(PaintOnlineManager, act))
                refreshPaintOnline()
            }
        }
    }

    private fun initCreatePaint(view: View) {
        view.findViewById<View>(R.id.online_create_new_paint_btn).setOnClickListener {
            // Open random WBO entry page
            enterPaintOnline(WBO_RANDOM_URL)
        }
    }

    private fun reloadingData() {
        // The lateinit views below exist only while the view does, so nothing is done without it.
        if (view == null) return
        skeletonView.visibility = View.VISIBLE
        val act = requireActivity()
        PaintOnlineManager.executor.execute(
            MultiActionRunnable(PaintOnlineManager, act,
                { onDataReloaded() }, 2))
    }

    // Called from the background load; hides the skeleton and refreshes on the UI thread.
    private fun onDataReloaded() {
        // isAdded is checked again inside the posted block because the fragment can detach between
        // posting and running.
        if (!isAdded) return
        requireActivity().runOnUiThread {
            if (!isAdded) return@runOnUiThread
            skeletonView.visibility = View.GONE
            refreshPaintOnline()
            refreshOfflineBar()
        }
    }

    private fun refreshPaintOnline() {
        // gridItems is local and only decides the clear button's visibility; splitDrafts has
        // already copied it into the adapter.
        val adapter = this.adapter ?: return
        val gridItems = mutableListOf<PaintOnlineInfo>()
        splitDrafts(PaintOnlineManager.drafts, gridItems)
        adapter.notifyDataSetChanged()

        // Show clear drafts button when there are grid items
        clearButton.visibility = if (gridItems.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * If several drafts match the public board, the last one wins as hero. Grid items keep their
     * order in drafts.
     */
    private fun splitDrafts(drafts: List<PaintOnlineInfo>, gridItems: MutableList<PaintOnlineInfo>) {
        var hero: PaintOnlineInfo? = null
        for (info in drafts) {
            if (isPublicPaint(info)) {
                hero = info
            } else {
                gridItems.add(info)
            }
        }
        val adapter = this.adapter!!
        adapter.heroInfo = hero ?: mockPublicPaintInfo()
        adapter.items.clear()
        adapter.items.addAll(gridItems)
    }

    /**
     * A draft counts as the public board by its fixed id or by its URL equalling the public board
     * URL.
     */
    private fun isPublicPaint(info: PaintOnlineInfo?): Boolean {
        if (info == null) return false
        if (info.id == PUBLIC_PAINT_ID) return true
        val meta = info.meta
        return meta != null && PUBLIC_PAINT_URL == meta.message
    }

    /**
     * The placeholder carries the fixed id and the public URL, so opening it still reaches the
     * public board even though it has no image.
     */
    private fun mockPublicPaintInfo(): PaintOnlineInfo {
        val info = PaintOnlineInfo()
        info.id = PUBLIC_PAINT_ID
        info.imagePath = ""
        info.updateTime = "public"
        info.meta.message = PUBLIC_PAINT_URL
        return info
    }

    // --- ItemActionListener ---

    override fun onLongPress(view: View, info: PaintOnlineInfo?) {
        // The dialog receives an empty URL when the draft has no meta. Setting its listener to
        // this sends the chosen action back to this fragment.
        if (info == null) return
        val meta = info.meta
        val url = if (meta == null) "" else meta.message
        val dateStr = info.formatDisplayDate()
        val dialog = OnlineBoardActionsDialogFragment()
        val args = Bundle()
        args.putString("page_url", url)
        args.putLong("page_id", info.id)
        args.putString("page_date", dateStr)
        args.putBoolean("page_pinned", info.published)
        dialog.arguments = args
        dialog.listener = this
        dialog.show(childFragmentManager, "online_board_actions")
    }

    override fun onOpen(info: PaintOnlineInfo?) {
        if (info == null) return
        val url = info.meta?.message
        // Drafts without a URL are not opened.
        if (url == null || TextUtils.isEmpty(url)) return
        enterPaintOnline(url)
    }

    override fun onOpen(url: String?) {
        enterPaintOnline(url)
    }

    override fun onDelete(info: PaintOnlineInfo?) {
        if (info == null) return
        val tips = getString(R.string.tips_delete_online_paint_tips)
        ConfirmDialog.showConfirm(requireActivity(), tips) { dlg, _ ->
            dlg.dismiss()
            PaintOnlineManager.deleteDraftInfoById(requireActivity(), info.id)
            refreshPaintOnline()
        }
    }

    override fun onDelete(order: Long) {
        // The value is matched against draft ids. When no draft matches, null is passed and
        // onDelete returns at once.
        val target = PaintOnlineManager.drafts.firstOrNull { it != null && it.id == order }
        onDelete(target)
    }

    override fun onCopy(url: String?) {
        copyLink(url)
    }

    override fun onPasteLink() {
        val dialog = OnlineAddLinkDialogFragment()
        dialog.listener = this
        dialog.show(childFragmentManager, "online_add_link")
    }

    override fun onAdded(url: String) {
        enterPaintOnline(url)
    }

    override fun onPin(url: String?, info_id: Long, isChecked: Boolean) {
        // Result 2 means the pin limit was hit and shows the limit message. Result 1 means pinned,
        // and any other value is reported as unpinned.
        val result = PaintOnlineManager.setDraftPublic(requireContext(), info_id, isChecked)
        if (result == 2) {
            Toast.makeText(requireContext(), R.string.paint_online_pin_limit, Toast.LENGTH_SHORT).show()
            return
        }
        val msg = if (result == 1) R.string.paint_online_pin_added else R.string.paint_online_pin_removed
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    private fun enterPaintOnline(url: String?) {
        // The host is normalized before parsing. The random-entry extra is set only when the
        // normalized URL equals WBO_RANDOM_URL.
        val normalized = PaintOnlineManager.normalizeHost(url!!)
        val intent = Intent(requireContext(), PaintOnlineWebviewActivity::class.java)
        intent.data = Uri.parse(normalized)
        if (WBO_RANDOM_URL == normalized) {
            intent.putExtra("extra_wbo_from_random", true)
        }
        startActivity(intent)
    }

    private fun copyLink(url: String?) {
        // Does nothing for an empty URL or a detached fragment.
        if (TextUtils.isEmpty(url) || !isAdded) return
        val context = requireContext()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PageUrl", url))
        Toast.makeText(context, R.string.tips_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    private fun refreshOfflineBar() {
        offlineBar.visibility = if (isNetworkAvailable()) View.GONE else View.VISIBLE
    }

    private fun isNetworkAvailable(): Boolean {
        // Returns false when no connectivity manager exists or there is no connected active
        // network. Any exception falls through to true, which hides the offline bar.
        try {
            val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
            val info = cm.activeNetworkInfo
            return info != null && info.isConnected
        } catch (e: Exception) {}
        return true
    }

    companion object {
        /**
         * Both page URLs are built from the BuildConfig base. PUBLIC_PAINT_ID is the fixed id used
         * to recognise or fake the public board.
         */
        private val WBO_RANDOM_URL = com.brarorio.nortemex.BuildConfig.MP_WBO_BASE + "/random"
        private val PUBLIC_PAINT_URL = com.brarorio.nortemex.BuildConfig.MP_WBO_BASE + "/boards/anonymous"
        private const val PUBLIC_PAINT_ID = 1000000L
    }
}

/*
 * Builds the home tab. Tool cards start their activities, and a resume bar loads the newest paint
 * draft off the main thread and posts it back through mainHandler. A community WebView is created
 * the first time the section is enabled. onResume applies the community switch, applies it again
 * from the fetchConfig callback, and then rebinds the resume bar. The WebView moves between its
 * layout container and the activity's content view, and communityPromoted tracks which one holds
 * it; onPause, Back and onDetailClose move it back. onDestroyView detaches and destroys it and
 * drops any queued posts.
 */
package com.brarorio.nortemex.home

import analytics.Analytics
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.AppHelper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.data.PaintDraftInfo
import com.brarorio.nortemex.data.PaintDraftManager
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.data.VoidAction
import com.brarorio.nortemex.gif.GifFactoryActivity
import publish.SwitchConfig
import publish.WebErrorClient
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The home tab: entry cards for the creative tools, a resume bar for the latest paint draft, and an optional
 * community feed shown in a WebView.
 */
class HomeFragment : Fragment(), DiscoverFragment.DetailHost {

    /**
     * Main-looper handler; loadResumeDraft runs on the draft executor and posts its result here so
     * that all view updates happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The badge formats a fixed count into the string resource rather than reading it from
        // data.
        view.findViewById<TextView>(R.id.card_imageproc_badge).text =
            getString(R.string.home_badge_style_count, 349)

        view.findViewById<View>(R.id.card_imageproc).setOnClickListener {
            Analytics.logEvent("entry_imageproc")
            startActivity(Intent(requireContext(), StyleWorkshopActivity::class.java))
        }
        view.findViewById<View>(R.id.card_paint).setOnClickListener {
            Analytics.logEvent("entry_paint")
            openCanvas(MODE_PAINT)
        }

        // Forced visible here whatever the layout's default visibility is.
        view.findViewById<View>(R.id.card_giffactory).visibility = View.VISIBLE
        view.findViewById<View>(R.id.card_giffactory).setOnClickListener {
            Analytics.logEvent("entry_giffactory")
            openGifFactory("stickers")
        }
        view.findViewById<View>(R.id.card_videogen).setOnClickListener {
            Analytics.logEvent("entry_videogen")
            startActivity(Intent(requireContext(), MotionStudioActivity::class.java))
        }

        // Kept in a field so that showResumeDraft can update it after the background load; the
        // safe calls tolerate a missing view.
        resumeBar = view.findViewById(R.id.home_resume)
        resumeBar?.setOnClickListener { v -> resumeLatestDraft(v) }
        // Switches the host to tab index 1; does nothing when the activity is not a HomeActivity.
        view.findViewById<View>(R.id.home_community_more).setOnClickListener {
            (activity as? HomeActivity)?.selectTab(1)
        }
    }

    override fun onResume() {
        super.onResume()
        // Applied at once with the current value, then again when the fetchConfig callback runs,
        // so a changed switch shows without another resume.
        applyCommunitySwitch()
        SwitchConfig.fetchConfig({ applyCommunitySwitch() })
        bindResumeBar()
    }

    override fun onPause() {
        super.onPause()
        // Puts the WebView back into the fragment layout so it is not left covering the activity
        // while the fragment is paused.
        demoteCommunityWebView()
    }

    override fun onDestroyView() {
        // The WebView is removed from whichever parent holds it (the container or the content
        // root) before being destroyed.
        communityWebView?.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }
        communityWebView = null
        communityPromoted = false
        resumeBar = null
        // A null token removes every pending post, including a queued showResumeDraft.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Handles the system Back key when the Home community WebView is promoted.
     * @return true when the detail screen was closed and Back is consumed.
     */
    fun onBackHandled(): Boolean {
        // communityPromoted is true only between onDetailOpen and the next demotion, so Back is
        // consumed only while the detail overlay is up.
        return if (communityPromoted) {
            demoteCommunityWebView()
            true
        } else {
            false
        }
    }

    // DiscoverFragment detail host callbacks: while a detail is open the WebView is moved onto the activity's content view.
    override fun onDetailOpen() {
        // Returns quietly if the feed was never mounted, is already promoted, or the fragment has
        // no activity.
        val wv = communityWebView ?: return
        if (communityPromoted) return
        val root = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        // Added last to the content root at full size, so it covers the whole activity.
        root.addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        communityPromoted = true
    }

    override fun onDetailClose() {
        demoteCommunityWebView()
    }

    private fun demoteCommunityWebView() {
        // This guard makes repeated calls from onPause, Back and onDetailClose harmless.
        if (!communityPromoted) return
        val wv = communityWebView ?: return
        val container = view?.findViewById<FrameLayout>(R.id.home_community_container) ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        container.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        communityPromoted = false
        // Removes the page's 'show' class from its detail element so the page state matches the
        // native move back.
        wv.evaluateJavascript("var d=document.getElementById('detail'); if(d){d.classList.remove('show');}", null)
    }

    /**
     * Shows or hides the community section depending on [SwitchConfig.communityEnabled], and mounts the feed
     * WebView the first time the section is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun applyCommunitySwitch() {
        // Without a view (before creation or after destruction) there is nothing to toggle.
        val root = view ?: return
        val section = root.findViewById<View>(R.id.home_community_section) ?: return
        val enabled = SwitchConfig.communityEnabled
        // Disabling only hides the section; an already mounted WebView stays in place.
        if (!enabled) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE

        val container = view?.findViewById<FrameLayout>(R.id.home_community_container) ?: return
        val wv = communityWebView
        // The first enabled call creates and loads the feed; later calls reuse it and only nudge
        // the page.
        if (wv == null) {
            val ctx = requireContext()
            val created = WebView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                setBackgroundColor(ContextCompat.getColor(ctx, R.color.mp_surface))
                // Exposes the bridge to page scripts under the name MP, passing this fragment as
                // its DetailHost.
                addJavascriptInterface(DiscoverFragment.MpBridge(this, ctx, this@HomeFragment), "MP")
                webViewClient = WebErrorClient(view?.findViewById<TextView>(R.id.home_community_placeholder), AppHelper.getFeedUrl(), true)
            }
            communityWebView = created
            container.addView(created)
            // Loaded after it is attached to the container.
            created.loadUrl(AppHelper.getFeedUrl())
        } else {
            // Already mounted: ask the page to render anything still pending.
            wv.evaluateJavascript("if (typeof renderPending === 'function') renderPending();", null)
        }
    }

    // ── Resume bar ──────────────────────────────────────

    /** The most-recent unfinished draft, kept for the resume bar's dedicated tap target. */
    private var latestDraft: PaintDraftInfo? = null
    private var resumeBar: View? = null
    private var communityWebView: WebView? = null
    /** True while the community WebView is moved onto the activity's content view. */
    private var communityPromoted = false

    /**
     * Skipped when detached; the draft lookup runs as a MultiActionRunnable on PaintDraftManager's
     * executor, not on the main thread.
     */
    private fun bindResumeBar() {
        val ctx = context ?: return
        PaintDraftManager.INSTANCE.executor.execute(
            MultiActionRunnable(PaintDraftManager.INSTANCE, ctx, VoidAction { loadResumeDraft() }, 0)
        )
    }

    private fun loadResumeDraft() {
        // The first entry is treated as the latest; an empty list gives null, which hides the bar.
        val draft = PaintDraftManager.INSTANCE.drafts.firstOrNull()
        var thumb: Bitmap? = null
        // A failed decode or any exception leaves thumb null, and the bar is still shown, just
        // without an image.
        try {
            val path = if (draft != null) draft.thumbImagePath else null
            if (path != null) thumb = BitmapFactory.decodeFile(path)
        } catch (ignore: Throwable) {
        }
        // A read-only copy for capture by the posted lambda.
        val finalThumb = thumb
        mainHandler.post { showResumeDraft(draft, finalThumb) }
    }

    private fun showResumeDraft(draft: PaintDraftInfo?, thumb: Bitmap?) {
        // resumeBar is null after onDestroyView, so a late post does nothing.
        val bar = resumeBar ?: return
        if (draft == null) {
            latestDraft = null
            bar.visibility = View.GONE
            return
        }
        latestDraft = draft
        bar.visibility = View.VISIBLE
        (bar.findViewById<View>(R.id.home_resume_thumb) as ImageView).setImageBitmap(thumb)
        (bar.findViewById<View>(R.id.home_resume_sub) as TextView).text = draftTime(draft) ?: getString(R.string.home_resume_sub)
    }

    private fun draftTime(draft: PaintDraftInfo): CharSequence? {
        // updateTime is parsed as hours, minutes and seconds, a dash, then month, day and year; an
        // empty, null or unparseable value yields null.
        val millis = try {
            val raw = draft.updateTime
            if (raw == null || raw.isEmpty()) null
            else SimpleDateFormat("HHmmss-MMddyyyy", Locale.getDefault()).parse(raw.toString())?.time
        } catch (ignore: Throwable) {
            null
        }
        // Minute granularity: a draft saved 5 minutes earlier gives a span like "5 minutes ago"
        // inside home_resume_saved; null makes the caller fall back to home_resume_sub.
        return if (millis != null) getString(R.string.home_resume_saved, DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)) else null
    }

    // ── EntryMode handoff ───────────────────────────

    private fun openCanvas(mode: String) {
        // The mode travels under the ENTRY_MODE extra key.
        val intent = Intent(requireContext(), NorteMexActivity::class.java)
        intent.putExtra(ENTRY_MODE, mode)
        startActivity(intent)
    }

    private fun openGifFactory(mode: String) {
        val intent = Intent(requireContext(), GifFactoryActivity::class.java)
        // The only value passed in this file is "stickers".
        intent.putExtra("gf_mode", mode)
        startActivity(intent)
    }

    private fun resumeLatestDraft(v: View?) {
        // Does nothing until a draft has been loaded; the view argument is not used.
        latestDraft?.let { draft -> PaintDraftManager.openDraft(requireContext(), draft) }
    }

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val ENTRY_MODE: String = "entry_mode"

        /**
         * Of these modes, only MODE_PAINT is used in this file.
         */
        const val MODE_PAINT: String = "paint"
        const val MODE_ANIMATE: String = "animate"
        const val MODE_GIF: String = "gif"
        const val MODE_ERASER: String = "eraser"
    }
}

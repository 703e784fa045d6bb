package com.brarorio.nortemex.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.data.DraftStore;
import com.brarorio.nortemex.data.PaintDraftInfo;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import app.analytics.Analytics;
import app.config.AppConfig;
import app.publish.FallbackWebViewClient;
import app.publish.PublishConfig;

import java.util.ArrayList;

/**
 * Home tab: feature cards, the resume bar for the latest local draft and the
 * embedded community board WebView.
 */
public final class HomeFragment extends Fragment implements DiscoverFragment.DetailHost {

    /** Intent extra key and entry modes for NorteMexActivity. */
    public static final String ENTRY_MODE = "entry_mode";
    public static final String MODE_PAINT = "paint";
    public static final String MODE_ANIMATE = "animate";
    public static final String MODE_ERASER = "eraser";
    public static final String MODE_GIF = "gif";

    /** Community board WebView, created on first use and reused afterwards. */
    private WebView communityWebView;

    /** Latest local draft shown in the resume bar (null when none). */
    private PaintDraftInfo latestDraft;
    private android.view.View resumeBar;
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** Show or hide the community section and load the WebView board on demand. */
    @SuppressLint("ClickableViewAccessibility")
    private void applyCommunitySwitch() {
        // Also runs from the config fetch callback, so the view may already be gone.
        android.view.View section = getView() != null
                ? getView().findViewById(R.id.home_community_section) : null;
        if (section == null) return;
        if (!PublishConfig.getCommunityEnabled()) {
            section.setVisibility(View.GONE);
            return;
        }
        section.setVisibility(View.VISIBLE);
        // Lazily create + reuse the community WebView only while the feature is on.
        FrameLayout container = getView() != null
                ? getView().findViewById(R.id.home_community_container) : null;
        if (container == null) return;
        // Created once per view lifetime. A later resume only re-renders the page instead of
        // reloading it. onDestroyView destroys it and clears the field, so the next view builds a
        // fresh one.
        if (communityWebView == null) {
            Context ctx = requireContext();
            WebView wv = new WebView(ctx);
            wv.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setBackgroundColor(ctx.getColor(R.color.mp_surface));
            // The bridge receives this fragment as its DetailHost. The page reaches the bridge
            // under the global name "MP".
            wv.addJavascriptInterface(new DiscoverFragment.MpBridge(wv, ctx, this), "MP");
            // The same effective home URL is given to the client and loaded below; keep the two
            // identical.
            wv.setWebViewClient(new FallbackWebViewClient(getView() != null
                    ? (TextView) getView().findViewById(R.id.home_community_placeholder) : null,
                    AppConfig.getEffectiveHomeUrl(), true));
            communityWebView = wv;
            container.addView(wv);
            wv.loadUrl(AppConfig.getEffectiveHomeUrl());
        } else {
            // Already loaded — ask the page to re-render its pending items.
            communityWebView.evaluateJavascript(
                    "if (typeof renderPending === 'function') renderPending();", null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Number of available styles shown on the image-processing card badge.
        final TextView styleBadge = view.findViewById(R.id.card_imageproc_badge);
        // The count is a fixed literal, not derived from any style list.
        styleBadge.setText(getString(R.string.home_badge_style_count, 349));

        // Wire imageproc feature cards.
        view.findViewById(R.id.card_imageproc).setOnClickListener((v) -> {
            Analytics.logEvent("entry_imageproc");
            startActivity(new Intent(requireContext(), StyleWorkshopActivity.class));
        });
        view.findViewById(R.id.card_paint).setOnClickListener((v) -> {
            Analytics.logEvent("entry_paint");
            openCanvas(MODE_PAINT);
        });

        // GIF Factory card is always shown.
        view.findViewById(R.id.card_giffactory).setVisibility(View.VISIBLE);
        view.findViewById(R.id.card_giffactory).setOnClickListener((v) -> {
            Analytics.logEvent("entry_giffactory");
            openGifFactory("stickers");
        });
        view.findViewById(R.id.card_videogen).setOnClickListener((v) -> {
            Analytics.logEvent("entry_videogen");
            startActivity(new Intent(requireContext(), MotionStudioActivity.class));
        });

        // Resume latest local draft.
        resumeBar = view.findViewById(R.id.home_resume);
        if (resumeBar != null) {
            resumeBar.setOnClickListener((v) -> {
                // Taps before the drafts finish loading, or when there are none, do nothing.
                if (latestDraft != null) {
                    DraftStore.openDraft(requireContext(), latestDraft);
                }
            });
        }

        // "See all" → switch the host activity to tab 1.
        view.findViewById(R.id.home_community_more).setOnClickListener((v) -> {
            FragmentActivity parent = getActivity();
            // Only a HomeActivity host can switch tabs. Under any other host the tap is ignored.
            if (parent instanceof HomeActivity) {
                ((HomeActivity) parent).selectTab(1);
            }
        });
    }

    /** Back-press hook: return a promoted community WebView to its container first. */
    public boolean onBackHandled() {
        // While promoted, back first returns the board to the tab and consumes the press.
        if (communityPromoted) {
            demoteCommunityWebView();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyCommunitySwitch();
        // Apply the switch again once the config fetch completes.
        PublishConfig.fetchConfig(this::applyCommunitySwitch);
        bindResumeBar();
    }

    /** Pull the newest local draft and show it in the resume bar; load off the main thread. */
    private void bindResumeBar() {
        Context ctx = getContext();
        if (ctx == null) return;
        DraftStore store = DraftStore.getInstance();
        // Draft loading and thumbnail decoding run on the store's executor. Only the final UI
        // update is posted to the main thread.
        store.executor.execute(() -> store.loadPaintDrafts(ctx, this::loadLatestDraft));
    }

    /** Runs after the drafts are loaded: picks the newest draft and decodes its thumbnail. */
    private void loadLatestDraft() {
        ArrayList<PaintDraftInfo> drafts = DraftStore.getInstance().getAllPaintDraftList();
        // The first list entry is taken as the latest. An empty list hides the bar.
        PaintDraftInfo info = drafts.isEmpty() ? null : drafts.get(0);
        Bitmap thumb = null;
        if (info != null) {
            try {
                if (info.thumbImagePath != null) {
                    thumb = android.graphics.BitmapFactory.decodeFile(info.thumbImagePath);
                }
            } catch (Throwable ignored) {}
        }
        final Bitmap thumbBmp = thumb;
        mainHandler.post(() -> showResumeBar(info, thumbBmp));
    }

    private void showResumeBar(@Nullable PaintDraftInfo info, @Nullable Bitmap thumb) {
        // Null after onDestroyView, so a result that arrives late is ignored.
        if (resumeBar == null) return;
        if (info == null) {
            latestDraft = null;
            resumeBar.setVisibility(View.GONE);
            return;
        }
        latestDraft = info;
        resumeBar.setVisibility(View.VISIBLE);
        android.widget.ImageView iv = resumeBar.findViewById(R.id.home_resume_thumb);
        iv.setImageBitmap(thumb);
        TextView sub = resumeBar.findViewById(R.id.home_resume_sub);
        CharSequence when = draftTime(info);
        // Falls back to the generic subtitle when the save time cannot be read.
        sub.setText(when != null ? when : getString(R.string.home_resume_sub));
    }

    /** "Saved just now" style relative time from the draft's stored updateTime ("HHmmss-MMddyyyy"). */
    @Nullable
    private CharSequence draftTime(PaintDraftInfo info) {
        Long at = null;
        try {
            // updateTime holds hours, minutes and seconds, a dash, then month, day and four-digit
            // year, read in the default time zone. A null, empty or unparsable value yields null.
            if (info.updateTime != null && info.updateTime.length() != 0) {
                java.util.Date d = new java.text.SimpleDateFormat(
                        "HHmmss-MMddyyyy", java.util.Locale.getDefault()).parse(info.updateTime);
                if (d != null) at = d.getTime();
            }
        } catch (Throwable ignored) {}
        if (at == null) return null;
        // Minimum resolution is one minute, so a draft saved seconds ago is reported in minutes,
        // not seconds.
        return getString(R.string.home_resume_saved,
                android.text.format.DateUtils.getRelativeTimeSpanString(
                        at, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS));
    }

    private void openCanvas(@NonNull String entryMode) {
        Intent intent = new Intent(requireContext(), NorteMexActivity.class);
        intent.putExtra(ENTRY_MODE, entryMode);
        startActivity(intent);
    }

    // Opens the GIF factory in the given mode.
    private void openGifFactory(@NonNull String entryMode) {
        Intent intent = new Intent(requireContext(), GifFactoryActivity.class);
        // The GIF factory reads its mode from "gf_mode", not ENTRY_MODE.
        intent.putExtra("gf_mode", entryMode);
        startActivity(intent);
    }

    // Pull the community WebView up into the Activity content root (a full-screen sibling
    // above the nav bar) so the in-page detail covers the entire screen, tab bar included.
    private boolean communityPromoted = false;

    @Override
    public void onDetailOpen() {
        // Detail is a modal over the whole app — pull it above the tab bar.
        if (communityWebView == null || communityPromoted) return;
        android.app.Activity act = getActivity();
        ViewGroup content = act != null ? act.findViewById(android.R.id.content) : null;
        if (content == null) return;
        ViewParent parent = communityWebView.getParent();
        // A view can have only one parent, so the WebView must leave the tab container before
        // addView, or Android throws IllegalStateException.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(communityWebView);
        // Added as the last child of the content root, so it draws over every other child, the tab
        // bar included.
        content.addView(communityWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        communityPromoted = true;
    }

    @Override
    public void onDetailClose() {
        demoteCommunityWebView();
    }

    /** Return the community WebView to its tab container (also run on pause and back press). */
    private void demoteCommunityWebView() {
        // Does nothing unless promoted. It is called from pause, back press and detail close, so
        // repeated calls must be harmless.
        if (!communityPromoted || communityWebView == null) return;
        FrameLayout container = getView() != null
                ? getView().findViewById(R.id.home_community_container) : null;
        if (container == null) return;
        ViewParent parent = communityWebView.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(communityWebView);
        container.addView(communityWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        communityPromoted = false;
        // Hides the page's detail element after the move back, so the page does not keep a
        // full-screen detail open inside the small tab container.
        communityWebView.evaluateJavascript(
                "var d=document.getElementById('detail'); if(d){d.classList.remove('show');}", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // App / tab backgrounded while a promoted detail is up → snap it back.
        demoteCommunityWebView();
    }

    @Override
    public void onDestroyView() {
        if (communityWebView != null) {
            // Detail may be pulled up to the Activity root — detach from wherever it is.
            ViewParent parent = communityWebView.getParent();
            // Detaches from the current parent, which is the content root while promoted, before
            // destroy, so no layout keeps a destroyed WebView.
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(communityWebView);
            communityWebView.destroy();
        }
        communityWebView = null;
        communityPromoted = false;
        resumeBar = null;
        // Drops any showResumeBar still queued from the draft loader, so it does not run after the
        // view is gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}

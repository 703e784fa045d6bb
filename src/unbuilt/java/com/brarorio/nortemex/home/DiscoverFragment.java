/*
 * Hosts a community feed tab: a vertical root holds a white frame with a centered loading text,
 * plus a hidden banner strip below it. Each resume calls PublishConfig.fetchConfig, and its
 * callback decides whether the feed WebView exists. When the feed is on, the fragment builds a
 * script-enabled WebView that exposes MpBridge as window.MP, and it starts a background poll that
 * marks pending uploads as finished and asks the page to redraw them. The page calls back through
 * the bridge to open creation screens, read or drop pending uploads as JSON, reload itself and
 * send likes, whose results are pushed back into the page by script.
 */
package com.brarorio.nortemex.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ads.RewardedAdGateway;

import com.brarorio.nortemex.R;

import app.ads.ipc.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.io.FilesKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.publish.FallbackWebViewClient;
import app.publish.PendingUploadStore;
import app.publish.PublishConfig;

/**
 * 发现（社区）Fragment — WebView 加载 H5（feed.html）。
 *
 * The community switch gates the feed WebView: when it is off the WebView is
 * destroyed and the placeholder is blanked; when it is on the WebView is
 * created and loaded once, and reloaded on later calls.
 */
public final class DiscoverFragment extends Fragment {

    /**
     * One client is shared by every fragment instance and every bridge, with 8-second connect and
     * read timeouts, so a stalled poll or like gives up after about that long per phase.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build();

    /**
     * Callbacks for the feed page's detail view opening and closing.
     */
    public interface DetailHost {
        /**
         * Called on the WebView's thread after the page calls openDetail or closeDetail on the
         * bridge.
         */
        void onDetailOpen();
        void onDetailClose();
    }

    /**
     * Holds the placeholder and, while the feed is on, the WebView, which is added later and so is
     * drawn above the placeholder.
     */
    private FrameLayout container;
    /**
     * Null until the switch is first applied as on, and set back to null when switched off or when
     * the view is destroyed.
     */
    private WebView webView;
    private TextView placeholder;
    private LinearLayout bannerHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);

        container = new FrameLayout(requireContext());
        container.setBackgroundColor(0xFFFFFFFF);
        // Weight 1 with zero height lets the feed frame take all the vertical space left after the
        // banner's wrapped height.
        root.addView(container, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        placeholder = new TextView(requireContext());
        placeholder.setText(getString(R.string.community_loading));
        placeholder.setTextColor(0xFF9AA0A6);
        FrameLayout.LayoutParams placeholderLp =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        placeholderLp.gravity = android.view.Gravity.CENTER;
        placeholder.setLayoutParams(placeholderLp);
        container.addView(placeholder);

        // Banner host at the bottom of the feed tab; starts hidden.
        bannerHost = new LinearLayout(requireContext());
        bannerHost.setVisibility(View.GONE);
        root.addView(bannerHost, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // Without an activity the banner is not attached, though onDestroyView still calls
        // detachBanner on the host.
        FragmentActivity act = getActivity();
        if (act != null) {
            RewardedAdGateway.INSTANCE.attachBanner(act, bannerHost);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        if (bannerHost != null) {
            RewardedAdGateway.INSTANCE.detachBanner(bannerHost);
        }
        bannerHost = null;
        // The WebView goes away with the fragment's views; nulling it makes the next
        // applySwitchAndLoad build a fresh one instead of reloading a destroyed one.
        if (webView != null) { webView.destroy(); }
        webView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the community switch through the config callback.
        PublishConfig.fetchConfig(() -> {
            applySwitchAndLoad();
            return Unit.INSTANCE;
        });
    }

    // Checks the status of pending uploads on a worker thread.
    private void pollUploadStatus() {
        ArrayList<JSONObject> pending = PendingUploadStore.INSTANCE.loadActive();
        // With no active uploads nothing can change state, so no thread or request is started.
        if (pending.isEmpty()) return;

        // The request blocks, so it runs on its own thread rather than on the thread that applied
        // the switch.
        new Thread(() -> pollUploadStatusWork(this)).start();
    }

    /**
     * Holds only the fragment reference, so getActivity and webView are read when the result
     * arrives, not when the poll began.
     */
    private static final void pollUploadStatusWork(DiscoverFragment fragment) {
        try {
            // The device hash is sent as the d query parameter.
            String dev = DeviceInfo.deviceHash();
            Request req = new Request.Builder()
                .url("https://feed.example/mpc/api/upload_status?d=" + dev)
                .get().build();
            Response resp = client.newCall(req).execute();
            try {
                if (resp.isSuccessful()) {
                    // A missing body falls back to an empty object, which has no items and so
                    // changes nothing.
                    String body = resp.body() != null ? resp.body().string() : "{}";
                    JSONObject o = new JSONObject(body);
                    JSONArray items = o.optJSONArray("items");
                    boolean statusChanged = false;
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            String st = item.optString("status");
                            if (st == null) continue;
                            // Only public, approved and rejected count as final; any other status,
                            // including the empty string optString gives for a missing field,
                            // leaves the store untouched.
                            boolean isTerminal = false;
                            switch (st) {
                                case "public":
                                case "approved":
                                case "rejected":
                                    isTerminal = true;
                                    break;
                            }
                            if (isTerminal) {
                                // Comparing the active count before and after updateStatus shows
                                // whether the entry left the active list: 3 before and 2 after
                                // counts as a change, while 3 and 3 with approved does not. A
                                // rejected status always counts as a change.
                                int beforeSize = PendingUploadStore.INSTANCE.loadActive().size();
                                PendingUploadStore.INSTANCE.updateStatus(
                                    item.optString("content_hash"), st);
                                int afterSize = PendingUploadStore.INSTANCE.loadActive().size();
                                if (afterSize != beforeSize || st.equals("rejected")) {
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                    // At most one redraw per poll, however many items changed, and it is only
                    // posted if the fragment still has an activity.
                    if (statusChanged) {
                        Activity act = fragment.getActivity();
                        if (act != null) {
                            act.runOnUiThread(() -> renderPendingWork(fragment));
                        }
                    }
                }
            } finally {
                // Closing in finally releases the response even when parsing throws; a failure
                // while closing is only printed.
                try { resp.close(); } catch (Throwable t) { t.printStackTrace(); }
            }
        } catch (Throwable t) {
            // Any network, JSON or store error ends this poll with only a stack trace; the next
            // poll comes on a later resume with the feed on.
            t.printStackTrace();
        }
    }

    private static final void renderPendingWork(DiscoverFragment fragment) {
        // The WebView may have been switched off or destroyed before this UI-thread run, hence the
        // null check; renderPending is a page-side function and no result is read back.
        if (fragment.webView != null) {
            fragment.webView.evaluateJavascript("renderPending()", null);
        }
    }

    /**
     * Applies the community switch: when off, destroys the WebView and shows
     * a blank placeholder; when on, creates and loads the WebView if it does
     * not exist yet, otherwise hides the placeholder and reloads it. While on,
     * pending uploads are polled as well.
     */
    private void applySwitchAndLoad() {
        Context ctx = getContext();
        // The config callback can arrive after the fragment is detached; without a context nothing
        // is built or torn down.
        if (ctx == null) return;
        if (!PublishConfig.communityEnabled) {
            if (webView != null) {
                // It is removed from the container before destroy, so no destroyed view stays in
                // the hierarchy.
                if (container != null) container.removeView(webView);
                webView.destroy();
            }
            webView = null;
            // Empty text keeps the placeholder visible but blank, so the tab shows plain white
            // instead of a loading hint.
            if (placeholder != null) placeholder.setText("");
            if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
            return;
        }
        if (webView == null) {
            // Show the loading hint while the feed is created.
            if (placeholder != null) placeholder.setText(getString(R.string.community_loading));
            if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
            // Falls back to en when the default language is empty or cannot be read; for example,
            // a default locale of fr-CA gives lang=fr.
            String tag = "en";
            try {
                String l = Locale.getDefault().getLanguage();
                if (l != null && !l.isEmpty()) tag = l;
            } catch (Throwable ignored) { }
            String url = "https://feed.example/mpc/h5/feed.html?mode=full&lang=" + tag;
            webView = createFeedWebView(ctx, url);
            if (container != null) container.addView(webView);
        } else {
            // An existing WebView is reused: the placeholder is hidden and the page reloaded, so
            // every resume with the feed on refreshes the content.
            if (placeholder != null) placeholder.setVisibility(View.GONE);
            webView.reload();
        }
        // Reached only while the feed is on, since the off branch has already returned.
        pollUploadStatus();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final WebView createFeedWebView(Context ctx, String url) {
        WebView wv = new WebView(ctx);
        wv.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings s = wv.getSettings();
        // Scripts and DOM storage are enabled for the feed page, and media may play without a user
        // gesture.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setBackgroundColor(0xFFFFFFFF);
        // JS bridge: window.MP
        wv.addJavascriptInterface(new MpBridge(wv, ctx, null), "MP");
        wv.setWebViewClient(new FallbackWebViewClient(placeholder, url, false));
        wv.loadUrl(url);
        return wv;
    }

    /** JS bridge exposed as window.MP. */
    public static final class MpBridge {
        /**
         * The WebView is kept so work can be posted to its thread and scripts run in it.
         */
        private final WebView wv;
        private final Context ctx;
        private final DetailHost host;

        public MpBridge(WebView wv, Context ctx, DetailHost host) {
            this.wv = wv;
            this.ctx = ctx;
            this.host = host;
        }

        @JavascriptInterface
        public final void openDetail() {
            // Bridge methods run on a WebView background thread, so host callbacks are posted to
            // the WebView's thread.
            wv.post(() -> openDetailWork(this));
        }

        private static final void openDetailWork(MpBridge bridge) {
            if (bridge.host != null) bridge.host.onDetailOpen();
        }

        @JavascriptInterface
        public final void closeDetail() {
            wv.post(() -> closeDetailWork(this));
        }

        private static final void closeDetailWork(MpBridge bridge) {
            if (bridge.host != null) bridge.host.onDetailClose();
        }

        @JavascriptInterface
        public final void tryCreate(String kind) {
            // Any kind other than video, including an empty string, opens StyleWorkshopActivity; a
            // null kind throws here before anything is posted.
            Class<?> target = kind.equals("video")
                ? MotionStudioActivity.class : StyleWorkshopActivity.class;
            wv.post(() -> tryCreateWork(this, target));
        }

        private static final void tryCreateWork(MpBridge bridge, Class<?> target) {
            try {
                bridge.ctx.startActivity(
                    new Intent(bridge.ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @JavascriptInterface
        public final String getDeviceHash() {
            // Returns the same hash that the poll and like requests send.
            return DeviceInfo.deviceHash();
        }

        @JavascriptInterface
        public final String getPendingJson() {
            try {
                JSONArray arr = new JSONArray();
                // Entries whose thumbnail file is missing are skipped, and each kept thumbnail is
                // inlined as unwrapped Base64 so the page can show it without file access. Any
                // failure returns an empty array, not a partial one.
                for (JSONObject p : PendingUploadStore.INSTANCE.loadActive()) {
                    File thumb = new File(p.optString("thumb"));
                    if (thumb.exists()) {
                        JSONObject o = new JSONObject();
                        o.put("id", p.optString("id"));
                        o.put("style_tag", p.optString("style_tag"));
                        o.put("status", p.optString("status"));
                        o.put("thumb", Base64.encodeToString(FilesKt.readBytes(thumb), Base64.NO_WRAP));
                        arr.put(o);
                    }
                }
                return arr.toString();
            } catch (Throwable t) {
                return "[]";
            }
        }

        @JavascriptInterface
        public final void removePending(String id) throws JSONException {
            PendingUploadStore store = PendingUploadStore.INSTANCE;
            // Locking the store object keeps this read, filter and write sequence from
            // interleaving with other code that locks the same object.
            synchronized (store) {
                JSONArray all = store.readPendingUploads();
                JSONArray keep = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.getJSONObject(i);
                    // Every entry whose id matches is dropped and its thumbnail file deleted; if
                    // none matches, the same entries are written back unchanged.
                    if (!p.optString("id").equals(id)) {
                        keep.put(p);
                    } else {
                        new File(p.optString("thumb")).delete();
                    }
                }
                store.writePendingUploads(keep);
            }
        }

        @JavascriptInterface
        public final void refresh() {
            wv.post(() -> refreshWork(this));
        }

        private static final void refreshWork(MpBridge bridge) {
            bridge.wv.reload();
        }

        @JavascriptInterface
        public final void like(String id) {
            // The like request blocks, so it runs on its own thread, and the page learns the
            // result only through applyLike.
            new Thread(() -> likeWork(id, this)).start();
        }

        private static final void likeWork(String id, MpBridge bridge) {
            // ok stays false on any exception or non-success status, and then the page is not
            // called at all.
            boolean ok = false;
            boolean liked = false;
            int likes = 0;
            try {
                String body = new JSONObject().put("id", id).put("device_hash", DeviceInfo.deviceHash()).toString();
                Request req = new Request.Builder()
                    .url("https://feed.example/mpc/api/like")
                    .post(RequestBody.create(
                        MediaType.parse("application/json"), body))
                    .build();
                Response resp = client.newCall(req).execute();
                try {
                    if (resp.isSuccessful()) {
                        String rb = resp.body() != null ? resp.body().string() : "{}";
                        JSONObject o = new JSONObject(rb);
                        // Missing fields default to false and 0.
                        liked = o.optBoolean("liked");
                        likes = o.optInt("likes");
                        ok = true;
                    }
                } finally {
                    try { resp.close(); } catch (Throwable t) { t.printStackTrace(); }
                }
            } catch (Throwable t) { t.printStackTrace(); }
            if (ok) {
                // quote turns the id into a JS string literal, and Locale.ROOT keeps the digits
                // ASCII; for example, id abc, liked true and 12 likes give applyLike("abc", true,
                // 12).
                String js = String.format(Locale.ROOT, "applyLike(%s, %s, %d)", JSONObject.quote(id), Boolean.valueOf(liked), likes);
                bridge.wv.post(() -> evaluateJsWork(bridge, js));
            }
        }

        // Runs on the WebView's thread via post().
        private static final void evaluateJsWork(MpBridge bridge, String js) {
            // The value returned by the script is ignored, since no callback is given.
            bridge.wv.evaluateJavascript(js, null);
        }

    }
}

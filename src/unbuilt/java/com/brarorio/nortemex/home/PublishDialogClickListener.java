/*
 * Serves as the click listener for two cases, chosen by which: 0 passes the click to
 * PublishSelectorDialog.onStyleCardClick, and any other value retries loading the community page.
 * The three Object fields hold different types in each case and are cast in onClick.
 */
package com.brarorio.nortemex.home;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarorio.nortemex.R;

import app.publish.FallbackWebViewClient;

/** Handles the publish dialog's style card click and the community page retry click. */
public final class PublishDialogClickListener implements View.OnClickListener {
    public final int which;
    public final Object target;
    public final Object state;
    public final Object webView;

    public PublishDialogClickListener(Object target, Object state, Object webView, int which) {
        this.which = which;
        this.target = target;
        this.state = state;
        this.webView = webView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.which) {
            case 0:
                // In this case state must be a String and the webView field must hold a Context,
                // despite its name.
                PublishSelectorDialog.onStyleCardClick((PublishSelectorDialog) this.target, (String) this.state, (Context) this.webView, view);
                return;
            default:
                TextView tv = (TextView) this.target;
                FallbackWebViewClient fallback = (FallbackWebViewClient) this.state;
                WebView webView = (WebView) this.webView;
                k5.g.e("$tv", tv);
                // Disabling the retry view first keeps another tap on it from reaching this
                // listener while the reload runs.
                tv.setClickable(false);
                tv.setOnClickListener(null);
                TextView statusView = fallback.statusView;
                // When the client has a status view, it is switched to the loading text, made
                // visible and non-clickable, and errorShown is cleared; with no status view these
                // steps are skipped.
                if (statusView != null) {
                    String loading = statusView.getContext().getString(R.string.community_loading);
                    ((TextView) statusView).setText(loading);
                    ((TextView) statusView).setVisibility(0);
                    ((TextView) statusView).setClickable(false);
                    ((TextView) statusView).setOnClickListener(null);
                    fallback.errorShown = false;
                }
                if (webView != null) {
                    webView.setVisibility(0);
                }
                // pendingReveal is cleared even when there is no WebView; the WebView is shown and
                // reloaded from the client's url only when it is not null.
                fallback.pendingReveal = false;
                if (webView != null) {
                    webView.loadUrl(fallback.url);
                }
                return;
        }
    }
}

/*
 * WebViewClient that hides a page that failed to load and shows a status TextView in its place,
 * with an offline or a generic failure message and a click listener. Two flags link the callbacks.
 * errorShown stops the onPageFinished call that follows a failure from revealing the WebView
 * again. pendingReveal lets the next onPageStarted show the WebView once a reload begins. When
 * compact is set, a successful load injects script that adds a compact class and hides the header.
 */
package app.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.home.PublishDialogClickListener;

public final class FallbackWebViewClient extends WebViewClient {

    /**
     * Set by showFallback and cleared at the end of every onPageFinished, so it only covers the
     * load that failed.
     */
    public boolean errorShown;
    /**
     * Records that the WebView was hidden, so the next page start or successful finish makes it
     * visible again.
     */
    public boolean pendingReveal;
    public final TextView statusView;
    public final boolean compact;
    public final String url;

    public FallbackWebViewClient(TextView statusView, String url, boolean compact) {
        super();
        k5.g.e("url", url);
        this.statusView = statusView;
        this.url = url;
        this.compact = compact;
    }

    public final void showFallback(WebView webView) {
        TextView textView = this.statusView;
        // Without a status view there is nowhere to show the fallback, so the WebView is left as
        // it is.
        if (textView == null) {
            return;
        }
        this.errorShown = true;
        if (webView != null) {
            // 8 is View.GONE.
            webView.setVisibility(8);
        }
        this.pendingReveal = true;
        Context context = textView.getContext();
        Context serviceContext = textView.getContext();
        k5.g.d("getContext(...)", serviceContext);
        Object systemService = serviceContext.getSystemService("connectivity");
        ConnectivityManager connectivityManager;
        if (systemService instanceof ConnectivityManager) {
            connectivityManager = (ConnectivityManager) systemService;
        } else {
            connectivityManager = null;
        }
        boolean offline;
        // With no connectivity service the device counts as online, so the generic failure message
        // is shown.
        if (connectivityManager == null) {
            offline = false;
        } else {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // 12 is NET_CAPABILITY_INTERNET
            offline = capabilities == null ? true : !capabilities.hasCapability(12);
        }
        textView.setText(context.getString(offline ? R.string.community_load_offline : R.string.community_load_failed));
        // 0 is View.VISIBLE.
        textView.setVisibility(0);
        textView.setClickable(true);
        textView.setOnClickListener(new PublishDialogClickListener(textView, this, webView, 1));
    }

    @Override
    public final void onPageFinished(WebView webView, String pageUrl) {
        // Runs only for pages that finished without an error, and only in compact mode.
        if (!this.errorShown && this.compact && webView != null) {
            webView.evaluateJavascript("document.body.classList.add('compact');var h=document.getElementById('header'); if(h){h.style.display='none';}", null);
        }
        if (!this.errorShown) {
            TextView textView = this.statusView;
            if (textView != null) {
                textView.setVisibility(8);
                textView.setClickable(false);
                textView.setOnClickListener((View.OnClickListener) null);
                if (webView != null) {
                    webView.setVisibility(0);
                }
                this.pendingReveal = false;
            }
        }
        // Reset here so that the next load starts with a clean state, since WebView calls
        // onPageFinished even after an error.
        this.errorShown = false;
    }

    @Override
    public final void onPageStarted(WebView webView, String pageUrl, Bitmap favicon) {
        TextView textView = this.statusView;
        if (textView != null) {
            // Keeps the status view drawn above the WebView while a new load runs.
            textView.bringToFront();
        }
        if (this.pendingReveal) {
            if (webView != null) {
                webView.setVisibility(0);
            }
            this.pendingReveal = false;
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Errors in images, scripts and other subresources are ignored; only a main-frame failure
        // replaces the page.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            showFallback(webView);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The older overload carries no request, so every error it reports triggers the fallback.
        showFallback(webView);
    }
}

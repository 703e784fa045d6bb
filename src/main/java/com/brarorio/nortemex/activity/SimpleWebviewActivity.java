/*
 * Acts as a minimal in-app browser for addresses carried as intent data, loaded at creation and
 * again for each new intent sent to a running instance. The system back key steps through the
 * WebView history before closing. Unlike the whiteboard screen, it adds no JavaScript interface,
 * DOM storage or download handling.
 */
package com.brarorio.nortemex.activity;

import app.core.ActionHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.widget.SimpleTitleLayout;

public class SimpleWebviewActivity extends BaseActivity {
    public WebView webView;

    // 供标题栏返回按钮直接关闭页面，不经过网页回退
    public static void navigateBack(SimpleWebviewActivity activity) {
        activity.callSuperBackPressed();
    }

    @Override
    public final void onBackPressed() {
        // For example, after following two links, two back presses return through the pages and a
        // third closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        SimpleTitleLayout simpleTitle = findViewById(R.id.paint_draft_title);
        simpleTitle.showIcons(0);
        simpleTitle.setDavItemClickListener(new ActionHolder(9, this));

        webView = findViewById(R.id.webView);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript is on, while content URL access, script-opened windows and zoom are off.
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Without data the WebView stays blank. A load exception is only printed.
        if (data != null) {
            String url = data.toString();
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new address loads on top of the current page, so back can still return to the
        // earlier one.
        Uri newData = intent.getData();
        if (newData != null) {
            String newUrl = newData.toString();
            try {
                webView.loadUrl(newUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needed because this class overrides onBackPressed to step back in the WebView. This helper
     * reaches the superclass behaviour that closes the screen.
     */
    private void callSuperBackPressed() {
        super.onBackPressed();
    }
}

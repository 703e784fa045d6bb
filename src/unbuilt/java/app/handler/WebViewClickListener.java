/*
 * Handles the web page screen's buttons by a fixed mode: 0 goes back, 1 shares the current URL,
 * and any other value retries loading. Retry clears the error state and shows it again when no
 * connected network is found. Otherwise it loads the intent's data URL or reloads the current
 * page.
 */
package app.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

public final class WebViewClickListener implements View.OnClickListener {
    public final int mode;
    public final PaintOnlineWebviewActivity activity;

    public WebViewClickListener(PaintOnlineWebviewActivity paintOnlineWebviewActivity, int i) {
        this.mode = i;
        this.activity = paintOnlineWebviewActivity;
    }

    @Override
    public final void onClick(View view) {
        String dataString;
        int mode = this.mode;
        PaintOnlineWebviewActivity paintOnlineWebviewActivity = this.activity;
        switch (mode) {
            case 0:
                paintOnlineWebviewActivity.onBackPressed();
                return;
            case 1:
                // With no current URL the click does nothing: no share sheet and no clipboard
                // copy.
                if (TextUtils.isEmpty(paintOnlineWebviewActivity.currentUrl)) {
                    return;
                }
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", paintOnlineWebviewActivity.currentUrl);
                    // Wrapping the intent in a chooser lets the user pick the target app each
                    // time.
                    paintOnlineWebviewActivity.startActivity(Intent.createChooser(intent, paintOnlineWebviewActivity.getString(R.string.paint_online_share)));
                    return;
                } catch (Exception e) {
                    // No app can handle the share intent: copy the link instead
                    String link = paintOnlineWebviewActivity.currentUrl;
                    ((ClipboardManager) paintOnlineWebviewActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("PageUrl", link));
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(paintOnlineWebviewActivity, R.string.tips_copied_to_clipboard, 0).show();
                    return;
                }
            default:
                // The failed flag and error view are reset first, so the error reappears only if
                // the network check below fails.
                paintOnlineWebviewActivity.loadFailed = false;
                paintOnlineWebviewActivity.setErrorVisible(false);
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) paintOnlineWebviewActivity.getSystemService("connectivity");
                    // A missing ConnectivityManager counts as offline: the error view is shown and
                    // nothing is loaded.
                    if (connectivityManager == null) {
                        paintOnlineWebviewActivity.setErrorVisible(true);
                        return;
                    }
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    // No active network, or one that is not connected, also shows the error and
                    // skips loading.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        paintOnlineWebviewActivity.setErrorVisible(true);
                        return;
                    }
                } catch (Exception ignored) {
                }
                // A null intent or an empty data string falls back to reloading the page already
                // in the WebView; otherwise the intent's URL is loaded anew.
                if (paintOnlineWebviewActivity.getIntent() == null) {
                    dataString = null;
                } else {
                    dataString = paintOnlineWebviewActivity.getIntent().getDataString();
                }
                if (!TextUtils.isEmpty(dataString)) {
                    paintOnlineWebviewActivity.webView.loadUrl(dataString);
                    return;
                } else {
                    paintOnlineWebviewActivity.webView.reload();
                    return;
                }
        }
    }
}

/*
 * Click listener for the board WebView screen, with the action chosen at construction. Action 0
 * goes back. Action 1 shares the current board URL through a chooser and falls back to the
 * clipboard. Any other value retries loading after a connectivity check. Retry shares the loaded
 * flag and error mask with OnlineWebViewClient, so it clears both before loading.
 */
package app.nortemex.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

/**
 * 按钮点击监听（返回 / 分享 / 重试），按 action 区分三种行为。
 */
public final class ToolbarClickListener implements View.OnClickListener {

    public final int action;
    public final PaintOnlineWebviewActivity activity;

    public ToolbarClickListener(PaintOnlineWebviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                activity.onBackPressed();
                break;
            }
            case 1: {
                // 分享当前画板链接：系统分享不可用时降级复制到剪贴板。
                String url = activity.boardUrl;
                // boardUrl is null or empty until a page has finished loading; the click then does
                // nothing.
                if (TextUtils.isEmpty(url)) {
                    break;
                }
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    activity.startActivity(Intent.createChooser(shareIntent,
                            activity.getString(R.string.paint_online_share)));
                } catch (Exception e) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("PageUrl", url));
                    Toast.makeText(activity, R.string.tips_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // 重试：先检测网络，无网络则显示错误遮罩；否则加载 Intent 中的地址，没有则刷新当前页。
                activity.loaded = false;
                activity.setErrorVisible(false);
                boolean connected = true;
                try {
                    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                    // With no manager or no active network, connected becomes false.
                    connected = info != null && info.isConnected();
                } catch (Exception e) {
                    // 检测出错时按已联网处理
                }
                if (connected) {
                    // Prefers the URL the activity was started with; reload is used only when the
                    // intent is null or has no data.
                    String target = activity.getIntent() == null ? null : activity.getIntent().getDataString();
                    if (!TextUtils.isEmpty(target)) {
                        activity.webView.loadUrl(target);
                    } else {
                        activity.webView.reload();
                    }
                } else {
                    // Only the mask is shown; loaded stays false, so a later successful
                    // onPageFinished would hide it again.
                    activity.setErrorVisible(true);
                }
                break;
            }
        }
    }
}

/*
 * Ties the whiteboard WebView to the activity lifecycle and to host storage. onResume, onPause and
 * onDestroy drive the resumed and stopped flags of the BoardSnapshotUploader that shares the
 * WebView. boardUrl links handleIntent, the back-press save and the status line, and a back press
 * queues a MultiStepRunnable only when it is set. pendingSave carries bytes across a storage
 * permission request until onRequestPermissionsResult writes them. bannerShown makes
 * updateStatusAndBanner request a banner at most once per instance, and it tells onDestroy whether
 * to release one.
 */
package com.brarorio.nortemex.activity;

import app.ad.RewardedAdGateway;
import analytics.Analytics;
import analytics.AnalyticsFilter;
import app.util.AppHelper;
import app.core.DebugLogger;
import app.core.StorageUtil;
import app.nortemex.handler.BackgroundTask;
import app.nortemex.handler.ConsoleLogClient;
import app.nortemex.handler.DownloadHandler;
import app.nortemex.handler.DraftCallback;
import app.nortemex.handler.OnlineWebViewClient;
import app.nortemex.handler.SnapshotBridge;
import app.nortemex.handler.ToolbarClickListener;
import app.nortemex.handler.UrlSupplier;

import publish.BoardSnapshotUploader;
import publish.SnapshotCallback;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.MultiStepRunnable;
import com.brarorio.nortemex.data.PaintOnlineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 在线白板 WebView 页面：加载白板地址、返回时保存快照、保存页面下载的文件并按需展示底部横幅。
 *
 * <p>JS 侧通过 {@code MP_BOARD} 桥（{@link SnapshotBridge}）与宿主通信，快照轮询由
 * {@link BoardSnapshotUploader} 负责。</p>
 */
public class PaintOnlineWebviewActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    public WebView webView;
    /**
     * Created in onCreate after the JavaScript interface is added. The lifecycle callbacks set its
     * resumed and stopped fields.
     */
    public BoardSnapshotUploader webBridge;
    // 是否从随机房间进入
    public boolean fromRandom;
    public View errorView;
    /**
     * Holds the file name in target and the bytes in payload while a storage permission request is
     * outstanding. It is cleared before the write.
     */
    public DraftCallback pendingSave = null;
    // 当前白板 URL，供页面状态条展示
    public String boardUrl = null;
    /**
     * Reset to false before each page load in handleIntent.
     */
    public boolean loaded = false;

    // 本次会话是否已上报在线白板使用情况
    public boolean savedReported = false;
    /**
     * Cast to TextView in updateStatusAndBanner, so the layout view with this id must be a
     * TextView.
     */
    public View statusView;
    public LinearLayout bottomBannerHost;

    // 底部横幅是否已请求过
    public boolean bannerShown;

    /**
     * 记录一次在线白板使用情况，同一会话只上报一次。
     */
    public static void reportBoardUsage(PaintOnlineWebviewActivity activity, boolean used) {
        // Check-then-set on the instance flag. For example, calls with true and then false send
        // only one event, with the status derived from true.
        if (activity.savedReported) return;
        activity.savedReported = true;
        Analytics.trackEvent(-1, "online_board", AnalyticsFilter.statusOf(used, false));
    }

    // 按扩展名推断 MIME 类型
    public static String guessMimeType(String fileName) {
        // Lower-casing makes "BOARD.SVG" match. Only the final suffix counts, so "a.png.json"
        // gives application/json, and an unknown ending gives application/octet-stream.
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // 替换路径分隔符并去掉控制字符，过长时只保留末尾 96 个字符
    public static String sanitizeFileName(String raw) {
        // For example, "../x/board\t.svg" becomes ".._x_board\t.svg", then ".._x_board.svg" once
        // the tab is dropped. Keeping the last 96 characters keeps the extension that
        // guessMimeType reads, and a name that ends up empty falls back to the default.
        if (TextUtils.isEmpty(raw)) return "board.svg";
        String name = raw.replace("/", "_").replace("\\", "_");
        name = name.replaceAll("[\\p{Cntrl}]", "").trim();
        if (name.length() > 96) name = name.substring(name.length() - 96);
        return name.isEmpty() ? "board.svg" : name;
    }

    @Override
    public final void onBackPressed() {
        // 让页面检查是否还有未上传的改动
        BoardSnapshotUploader bridge0 = webBridge;
        // Only a bridge that is not stopped is asked. The dirty-flag query is skipped while a
        // snapshot is already pending, and `||0` turns an undefined flag into 0 before
        // SnapshotCallback receives it.
        if (bridge0 != null && !bridge0.stopped) {
            bridge0.flag = true;
            if (!bridge0.snapshotPending) {
                bridge0.webView.evaluateJavascript(
                        "window.MP_SNAP_DIRTY||0",
                        new SnapshotCallback(bridge0, true));
            }
        }

        // 按 1/4 比例截取当前画面作为草稿缩略图
        Bitmap bigBmp = null;
        if (webView != null) {
            try {
                // For example, a 1080x1920 WebView gives a 270x480 bitmap, and scaling the canvas
                // by 0.25 fits the full view into it. A view that is not laid out (zero size) gets
                // 200x150, because createBitmap rejects zero dimensions.
                int captureWidth = (int) (webView.getWidth() * 0.25F);
                int captureHeight = (int) (webView.getHeight() * 0.25F);
                if (captureWidth <= 0 || captureHeight <= 0) {
                    captureWidth = 200;
                    captureHeight = 150;
                }
                bigBmp = Bitmap.createBitmap(
                        captureWidth,
                        captureHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bigBmp);
                canvas.save();
                canvas.scale(0.25F, 0.25F);
                webView.draw(canvas);
                canvas.restore();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bigBmp = null;
            } catch (Exception e) {
                e.printStackTrace();
                bigBmp = null;
            }
        }

        final Bitmap finalBigBmp = bigBmp;
        final String finalBoardUrl = boardUrl;
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        // A page that never finished loading has no board URL and saves no entry.
        if (finalBoardUrl != null) manager.executor.execute(
                new MultiStepRunnable(manager, this, finalBoardUrl, finalBigBmp, 0));
        if (finalBoardUrl != null) Toast.makeText(this, R.string.paint_online_saved, Toast.LENGTH_SHORT).show();
        // The save and the toast happen on every back press, including presses that only step back
        // in the WebView history. The activity closes only when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paint_online_webview);
        Analytics.trackPage("board_online");

        errorView = findViewById(R.id.online_web_error);
        statusView = findViewById(R.id.online_web_status);

        // 关闭/分享/重试按钮
        findViewById(R.id.online_web_close).setOnClickListener(new ToolbarClickListener(this, 0));
        findViewById(R.id.online_web_share).setOnClickListener(new ToolbarClickListener(this, 1));
        findViewById(R.id.online_web_retry).setOnClickListener(new ToolbarClickListener(this, 2));
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new OnlineWebViewClient(this));
        webView.setWebChromeClient(new ConsoleLogClient());

        final WebSettings settings = webView.getSettings();
        // JavaScript is needed for the page and for MP_BOARD. Content URL access and script-opened
        // windows are off, and wide viewport plus overview mode fit the page to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 允许 localStorage/sessionStorage
        settings.setDomStorageEnabled(true);

        // Files the page starts to download go to DownloadHandler instead of the system download
        // flow.
        webView.setDownloadListener(new DownloadHandler(this));

        // JS 桥：页面通过 MP_BOARD 与宿主通信
        webView.addJavascriptInterface(new SnapshotBridge(this), "MP_BOARD");
        // The uploader gets the same WebView as the JavaScript interface, and a URL supplier built
        // on this activity.
        webBridge = new BoardSnapshotUploader(webView, new UrlSupplier(this));

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Runs last, so the views and webBridge already exist. onNewIntent repeats the same
        // handling for later intents.
        handleIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // 标记销毁并停止快照轮询的定时任务
        BoardSnapshotUploader bridge0 = webBridge;
        if (bridge0 != null) {
            // The flags are set and both posted tasks are removed from the handler, so no poll or
            // timeout runs after destruction.
            bridge0.stopped = true;
            bridge0.resumed = false;
            Handler handler0 = bridge0.handler;
            handler0.removeCallbacks(bridge0.snapshotTask);
            handler0.removeCallbacks(bridge0.timeoutTask);
        }

        // bottomBannerHost can be looked up without a banner being requested, so bannerShown
        // decides whether a release is needed.
        if (bannerShown && bottomBannerHost != null) {
            RewardedAdGateway.instance.releaseBanner(bottomBannerHost);
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        BoardSnapshotUploader bridge0 = webBridge;
        if (bridge0 != null) {
            // resumed is cleared before the superclass pauses.
            bridge0.resumed = false;
        }

        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 35586 is the request code that saveImageFile passes to requestStoragePermission. Results
        // for any other code are ignored.
        if (requestCode != 35586) {
            return;
        }

        DraftCallback pending = pendingSave;
        if (pending == null) return;
        // Clearing the field first means a second result with no new request finds nothing to
        // write. An empty grantResults array, as from a cancelled dialog, counts as a denial.
        pendingSave = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImageFile((String) pending.target, (byte[]) pending.payload);
        } else {
            showToast(R.string.paint_online_save_failed);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        BoardSnapshotUploader bridge0 = webBridge;
        if (bridge0 != null) {
            bridge0.resumed = true;
        }
    }

    public final void handleIntent(Intent intent) {
        // Recomputed for every intent, and false when the extra is missing.
        fromRandom = intent != null
                && intent.getBooleanExtra("extra_wbo_from_random", false);
        Uri uri = intent.getData();
        if (uri != null) {
            // boardUrl is set before the network check, so the error path can still show the
            // status line and banner for this board.
            final String raw = PaintOnlineManager.normalizeHost(uri.toString());
            final String url = raw;
            boardUrl = url;
            // 无可用网络时直接显示错误页；查询网络状态出错时仍尝试加载
            boolean networkOk = false;
            // Any break leaves networkOk false. An exception skips the breaks and reaches the
            // assignment, so a failed query still lets the page load.
            try_network:
            {
                try {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    if (connectivityManager == null) break try_network;
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info == null || !info.isConnected()) break try_network;
                } catch (Exception e) {
                }
                networkOk = true;
            }
            if (!networkOk) {
                // With no connection the page is never loaded. The error view and status line are
                // shown instead.
                setErrorVisible(true);
                updateStatusAndBanner();
                return;
            }

            try {
                // After this line boardUrl stays null unless another component assigns it, so a
                // back press in the meantime queues no save.
                loaded = false;
                boardUrl = null;
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveImageFile(String name, byte[] data) {
        try {
            // From API 29 the file goes into the MediaStore Downloads collection under
            // Download/NorteMex, with no permission needed. A null uri or a null stream throws
            // into the outer catch.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(name));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/NorteMex");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("MediaStore 未返回插入地址");
                }

                OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) {
                    throw new IllegalStateException("MediaStore 输出流不可写");
                }

                // The finally block closes the stream even when write fails, and the exception
                // still reaches the outer catch.
                try {
                    os.write(data);
                } finally {
                    os.close();
                }

                showToast(R.string.paint_online_saved_to_download);
            } else if (checkSelfPermission(StorageUtil.getWritePermission())
                    != PackageManager.PERMISSION_GRANTED) {
                // 先保存待写入内容，授权后再写
                pendingSave = new DraftCallback(name, data);
                // No toast is shown here. The result arrives in onRequestPermissionsResult, which
                // writes the saved bytes or reports failure.
                StorageUtil.requestStoragePermission(this, 35586);
            } else {
                // Below API 29 the directory is created on demand in public Downloads. A failed
                // mkdirs throws, so nothing is written.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "NorteMex");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("无法创建下载目录: " + dir);
                } else {
                    FileOutputStream fos = new FileOutputStream(new File(dir, name));
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                }

                showToast(R.string.paint_online_saved_to_download);
            }
        } catch (Exception e) {
            // All three write paths report failure the same way: one log entry with the file name
            // and one toast.
            DebugLogger.INSTANCE.logException("BOARD", "保存画板文件失败: ".concat(name), e);
            showToast(R.string.paint_online_save_failed);
        }
    }

    public final void setErrorVisible(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 有白板地址时显示连接状态条；公共房间或从随机房间进入时请求一次底部横幅，远程开关关闭时跳过。
     */
    public final void updateStatusAndBanner() {
        // Without a URL the status line is hidden, and no banner is considered.
        if (TextUtils.isEmpty(boardUrl)) {
            statusView.setVisibility(View.GONE);
            return;
        }
        // Anonymous boards get the generic public text. Other boards show their short name from
        // PaintOnlineManager.shortName.
        boolean anonymous = PaintOnlineManager.isAnonymousBoardUrl(boardUrl);
        ((TextView) statusView).setText(anonymous
                ? getString(R.string.paint_online_connected_public)
                : getString(R.string.paint_online_connected,
                PaintOnlineManager.shortName(boardUrl)));
        statusView.setVisibility(View.VISIBLE);
        // bannerShown becomes true before the remote switch is checked. When the switch is off, no
        // banner is requested and this instance does not try again.
        boolean showPublic = anonymous || fromRandom;
        if (showPublic && !bannerShown) {
            if (bottomBannerHost == null) {
                // The host is looked up lazily. If it is missing, bannerShown stays false, so a
                // later call can try again.
                bottomBannerHost = findViewById(R.id.online_bottom_banner_host);
            }
            LinearLayout banner = bottomBannerHost;
            if (banner != null) {
                bannerShown = true;
                RewardedAdGateway gateway = RewardedAdGateway.instance;
                BackgroundTask bannerTask = new BackgroundTask(gateway, this, banner, 2);
                if (!AppHelper.Companion.getBannerEnabled()) {
                    Log.d("RewardedAdGateway", "页面 banner 跳过：远程开关关闭");
                    return;
                }
                gateway.runWhenReady(bannerTask, 12);
            }
        }
    }
}

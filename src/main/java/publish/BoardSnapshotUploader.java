package publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.data.TaskRunnable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import app.dispatch.TaskRunnable2;
import app.nortemex.handler.UrlSupplier;

/**
 * 在线画板快照同步：每秒轮询页面的 MP_SNAP_DIRTY 计数（snapshotTask），有新改动时让页面渲染快照并通过
 * MP_BOARD.onSnapshot 回传，再把 PNG 上报到 &lt;MP_COMMUNITY_BASE&gt;/snap/&lt;token&gt;（桌面 Widget 从同一路径拉取）。
 */
public final class BoardSnapshotUploader {

    /** Board tokens that may be uploaded: the last path segment of a board URL. */
    public static final PathPattern PATH_PATTERN = new PathPattern(Pattern.compile("[A-Za-z0-9_.~-]{1,128}"));

    /** Uploads run here, one at a time, off the UI thread. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final WebView webView;
    public final UrlSupplier source;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Polls the page once a second until stopped (TaskRunnable default branch). */
    public final Runnable snapshotTask;
    /** Clears snapshotPending when the page never answers a snapshot request (TaskRunnable2 case 8). */
    public final Runnable timeoutTask;

    /** Set when the page is gone; polling and late snapshots stop. */
    public boolean stopped;
    /** True between onResume and onPause; polling only asks the page while resumed. */
    public boolean resumed;
    /** A snapshot was requested from the page and its reply is outstanding. */
    public boolean snapshotPending;
    /** Marks the next uploaded snapshot as the close-save (back pressed). */
    public boolean flag;
    /** Last MP_SNAP_DIRTY count that led to a snapshot. */
    public int lastCount;
    public long lastSnapshotTime;
    /** Hex SHA-256 of the last uploaded snapshot. */
    public String lastSha;

    public BoardSnapshotUploader(WebView webView, UrlSupplier source) {
        this.webView = webView;
        this.source = source;
        this.snapshotTask = new TaskRunnable(8, this);
        this.timeoutTask = new TaskRunnable2(8, this);
    }

    /**
     * Turns the page's image (WebP from canvas.toBlob) into PNG bytes; null when it cannot be
     * decoded.
     */
    public static byte[] decodeSnapshot(byte[] data) {
        if (data == null || data.length == 0) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return ok ? out.toByteArray() : null;
    }

    /**
     * PUTs the PNG to the snap endpoint of the board token; true on a 2xx answer.
     */
    public static boolean uploadSnapshot(String token, byte[] png) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BuildConfig.MP_COMMUNITY_BASE + "/snap/" + token).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "image/png");
            conn.setFixedLengthStreamingMode(png.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(png);
            }
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Holder so callers can reach the compiled java.util.regex.Pattern as PATH_PATTERN.pattern. */
    public static final class PathPattern {
        public final Pattern pattern;

        public PathPattern(Pattern pattern) {
            this.pattern = pattern;
        }
    }
}

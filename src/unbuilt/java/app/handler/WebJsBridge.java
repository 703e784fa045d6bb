package app.handler;

import android.webkit.JavascriptInterface;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import tasks.SaveFileTask;
import tasks.SnapshotTask;

/**
 * JS 与原生交互接口
 */
public final class WebJsBridge {

    /**
     * Held for the bridge's lifetime. Every call from page script is handed to this activity's UI
     * thread.
     */
    public final PaintOnlineWebviewActivity activity;

    public WebJsBridge(PaintOnlineWebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * 接收 JS 传来的截图数据，切到 UI 线程处理
     */
    @JavascriptInterface
    public void onSnapshot(String base64Data) {
        // JavascriptInterface 方法在 JavaBridge 线程执行，必须切到 UI 线程操作 WebView
        activity.runOnUiThread(new SnapshotTask(this, base64Data, 10, false));
    }

    /**
     * 接收 JS 传来的文件数据，切到 UI 线程保存
     */
    @JavascriptInterface
    public void saveFile(String filename, String base64Data) {
        // 同样需要切到 UI 线程
        activity.runOnUiThread(new SaveFileTask(this, base64Data, filename));
    }
}

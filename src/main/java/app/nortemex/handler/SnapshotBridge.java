/*
 * JavaScript-facing bridge whose two methods, called from page script, hand their arguments to
 * UI-thread tasks on the activity.
 */
package app.nortemex.handler;

import android.webkit.JavascriptInterface;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import app.core.AdTask;

/**
 * 供网页 JS 调用的桥接对象：接收快照与文件保存请求，转到主线程处理。
 */
public final class SnapshotBridge {

    public final PaintOnlineWebviewActivity activity;

    public SnapshotBridge(PaintOnlineWebviewActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onSnapshot(String url) {
        AdTask task = new AdTask(this, url, 3);
        activity.runOnUiThread(task);
    }

    @JavascriptInterface
    public void saveFile(String fileName, String base64Content) {
        // Argument order matches BackgroundTask kind 0, which reads the base64 text from argument
        // and the file name from unused.
        BackgroundTask task = new BackgroundTask(this, base64Content, fileName, 0);
        activity.runOnUiThread(task);
    }
}

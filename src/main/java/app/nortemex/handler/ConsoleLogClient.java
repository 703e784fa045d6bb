/*
 * Forwards each JavaScript console message from the WebView to the debug log under the BOARD tag,
 * with a "[console]" prefix.
 */
package app.nortemex.handler;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.core.DebugLogger;

/**
 * 把 WebView 的 JS 控制台消息写入调试日志。
 */
public final class ConsoleLogClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        if (msg != null) {
            DebugLogger.INSTANCE.writeLog("BOARD", "[console] " + msg.message());
        }
        // Returning true tells WebView the message was handled, so it does not also print it
        // through its own console logging; null messages are skipped but still reported as
        // handled.
        return true;
    }
}

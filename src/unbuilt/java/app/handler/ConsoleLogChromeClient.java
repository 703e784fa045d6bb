/*
 * Routes WebView JavaScript console messages to AppLogger under the "BOARD" tag with a "[console]
 * " prefix; returning true marks each message as handled.
 */
package app.handler;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.gallery.AppLogger;

public final class ConsoleLogChromeClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            AppLogger.INSTANCE.d("BOARD", "[console] " + consoleMessage.message());
        }
        return true;
    }
}

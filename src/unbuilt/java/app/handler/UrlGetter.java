/*
 * Returns the activity's currentUrl each time it is invoked, so the value is read at call time
 * rather than fixed at construction.
 */
package app.handler;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

public final class UrlGetter implements j5.a_2 {
    public final PaintOnlineWebviewActivity activity;

    public UrlGetter(PaintOnlineWebviewActivity paintOnlineWebviewActivity) {
        this.activity = paintOnlineWebviewActivity;
    }

    @Override
    public final Object invoke() {
        return this.activity.currentUrl;
    }
}

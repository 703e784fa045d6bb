/*
 * Supplier that returns the activity's current board URL each time it is invoked.
 */
package app.nortemex.handler;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import kotlin.jvm.functions.Function0;

/**
 * 读取当前画板地址的取值任务。
 */
public final class UrlSupplier implements Function0<Object> {

    public final PaintOnlineWebviewActivity state;

    public UrlSupplier(PaintOnlineWebviewActivity activity) {
        this.state = activity;
    }

    @Override
    public Object invoke() {
        // Read at call time rather than captured at construction, so it reflects the last
        // onPageFinished and may be null before any page has finished.
        return state.boardUrl;
    }
}

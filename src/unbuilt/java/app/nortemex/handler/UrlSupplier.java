package app.nortemex.handler;

import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;

import app.callback.Supplier;

/**
 * 读取当前画板地址的取值任务。
 */
public final class UrlSupplier implements Supplier {

    public final PaintOnlineWebviewActivity activity;

    public UrlSupplier(PaintOnlineWebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads boardUrl at call time, so it returns the URL from the last finished page, or null
     * before any page finishes.
     */
    @Override
    public Object invoke() {
        return activity.boardUrl;
    }
}

/*
 * Holds one loaded set of express banner ads under a key. The views and consumed lists share
 * indexes, and the batch is timestamped when it is built so callers can age it out.
 */
package app.ad;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;

/**
 * 已加载到的一批横幅模板广告。
 * <p>
 * createdAt 用于过期判断；consumed 与 views 按下标一一对应。
 */
public final class AdBatch {

    public final ArrayList<TTNativeExpressAd> ads;
    public final long createdAt = System.currentTimeMillis();
    public final ArrayList<Boolean> consumed;
    public final String key;
    public final ArrayList<View> views;

    public AdBatch(String key, ArrayList<TTNativeExpressAd> ads, ArrayList<View> views, ArrayList<Boolean> consumed) {
        this.key = key;
        this.ads = ads;
        this.views = views;
        this.consumed = consumed;
    }

    public final boolean hasUnconsumed() {
        for (int i = 0; i < views.size(); i++) {
            // A null view is a slot that never rendered, and a null or FALSE flag counts as
            // unconsumed; consumed must be at least as long as views.
            if (views.get(i) != null && !Boolean.TRUE.equals(consumed.get(i))) {
                return true;
            }
        }
        return false;
    }
}

package app.ad;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Rotates the container to the next cached ad that has not been shown yet; requests a new batch
 * when none is left.
 */
public final class AdRotation implements Runnable {
    public final RewardedAdGateway controller;
    public final Activity activity;
    public final LinearLayout container;
    public final String slot;
    public final float widthDp;

    public AdRotation(RewardedAdGateway controller, Activity activity, LinearLayout container, String slot, float widthDp) {
        this.controller = controller;
        this.activity = activity;
        this.container = container;
        this.slot = slot;
        this.widthDp = widthDp;
    }

    @Override
    public void run() {
        // Skips rotation when the activity is ending or the container is detached (no window
        // token).
        if (activity.isFinishing() || activity.isDestroyed() || container.getWindowToken() == null)
             return;
        AdBatch batch;
        synchronized (controller.loadingLayouts) {
            batch = (AdBatch) controller.batchByLayout.get(container);
        }
        Integer idx = (Integer) controller.indexByLayout.get(container);
        // With no current index this is -1, so the scan starts at index 0.
        int cur = idx == null ? -1 : idx.intValue();
        /* Keep rotating inside the cache while there are ads still unconsumed in it. */
        if (batch == null || batch.ads.isEmpty() || !batch.hasUnconsumed()) {
            controller.loadBanner(activity, container, slot, widthDp);
            return;
        }
        int size = batch.ads.size();
        // Scans after the current index and wraps, e.g. size 3 and cur 1 checks 2, 0, then 1.
        for (int k = 1; k <= size; k++) {
            int next = (cur + k) % size;
            // A candidate needs a rendered view in range and must not already be consumed.
            if (!(next < 0) && next < batch.views.size() && batch.views.get(next) != null
                    && !Boolean.TRUE.equals(batch.consumed.get(next))) {
                controller.switchToCached(container, next);
                return;
            }
        }
        /* No fresh unconsumed ad found; fall back to a new request. */
        controller.loadBanner(activity, container, slot, widthDp);
    }
}

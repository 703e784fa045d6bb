/*
 * Stores one rendered banner view in its slot of the container's view list, optionally sizing the
 * container and scaling the view. Only the render that finds no current index (missing or below
 * zero) switches the container to its own view and schedules the timeout. Later renders only fill
 * their slot, for AdRotation to pick up.
 */
package app.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Runs on the main thread after a banner renders: stores its view, sizes the container and shows the first ad. */
public final class ExpressSizer implements Runnable {
    public final ExpressAdCallback owner;
    public final Activity activity;
    public final View adView;
    public final float ratio;

    public ExpressSizer(ExpressAdCallback owner, Activity activity, View adView, float ratio) {
        this.owner = owner;
        this.activity = activity;
        this.adView = adView;
        this.ratio = ratio;
    }

    @Override
    public void run() {
        // Checked again because the activity may have finished between the render callback and
        // this posted run.
        if (owner.activityRef.get() == null || ((Activity) owner.activityRef.get()).isFinishing()) {
            RewardedAdGateway.destroyExpressAd(owner.expressAd);
            return;
        }
        List views;
        synchronized (owner.controller.loadingLayouts) {
            views = (List) owner.controller.viewsByLayout.get(owner.container);
        }
        // With no list for this container, or a list too short for this index, there is nowhere to
        // keep the view, so the ad is destroyed.
        if (views == null || owner.index >= views.size()) {
            RewardedAdGateway.destroyExpressAd(owner.expressAd);
            return;
        }
        float widthDp = owner.widthDp;
        /* Above 6.41 the container height is set to the screen width divided by this value. */
        if (!(widthDp <= 6.41f)) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            float density = Math.max(dm.density, 1f);
            // Example: widthPixels 1080 at density 3 is 360 dp, and widthDp 7.2 gives 50 dp, which
            // rounds to 150 px. A density below 1 is treated as 1.
            float heightDp = dm.widthPixels / density / widthDp;
            int heightPx = Math.max((int) (density * heightDp + 0.5f), 1);
            ViewGroup.LayoutParams params = owner.container.getLayoutParams();
            if (params != null) {
                params.height = heightPx;
                owner.container.setLayoutParams(params);
            }
            /* Shrink the rendered view when it is clearly taller than the container. */
            if (ratio > 1.15f * heightDp) {
                // ratio holds the rendered height. With 50 dp of room, a height of 100 exceeds the
                // 57.5 limit and the view is scaled by 0.5.
                adView.post(new ViewScaleRunnable(adView, heightDp / ratio));
            }
        }
        views.set(owner.index, adView);
        boolean firstShow;
        synchronized (owner.controller.loadingLayouts) {
            Integer idx = (Integer) owner.controller.indexByLayout.get(owner.container);
            firstShow = (idx == null ? -1 : idx.intValue()) < 0;
        }
        if (firstShow) {
            owner.controller.switchToCached(owner.container, owner.index);
            owner.controller.scheduleTimeout(activity, owner.container, owner.slot, owner.widthDp);
        }
    }
}

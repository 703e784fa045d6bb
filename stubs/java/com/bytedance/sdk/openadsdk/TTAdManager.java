// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTAdManager {
    private final Context appContext;

    TTAdManager(Context appContext) {
        this.appContext = appContext;
    }

    public TTAdNative createAdNative(Context context) {
        return new StandInAdNative(context != null ? context : appContext);
    }

    /** Loads answer on the main looper, as the SDK does. */
    static final class StandInAdNative implements TTAdNative {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());

        StandInAdNative(Context context) {
            this.context = context;
        }

        @Override
        public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            final int count = Math.min(StandInFill.bannerAds, slot == null ? 1 : Math.max(slot.adCount, 1));
            main.post(() -> {
                if (count <= 0) {
                    listener.onError(StandInFill.NO_FILL, "no fill");
                    return;
                }
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) ads.add(new StandInExpressAd(context, slot));
                listener.onNativeExpressAdLoad(ads);
            });
        }

        @Override
        public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
            // The timeoutMs argument is ignored in this stub, so a load never times out; the SDK
            // instead reports a load failure once that timeout passes without an ad.
            main.post(() -> {
                if (!StandInFill.splash) {
                    listener.onSplashLoadFail(new CSJAdError(StandInFill.NO_FILL, "no fill"));
                    return;
                }
                StandInSplashAd ad = new StandInSplashAd(context);
                StandInFill.lastSplash = ad;
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            });
        }

        @Override
        public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
            main.post(() -> {
                if (!StandInFill.rewardVideo) {
                    listener.onError(StandInFill.NO_FILL, "no fill");
                    return;
                }
                StandInRewardAd ad = new StandInRewardAd(slot);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            });
        }
    }

    static final class StandInExpressAd implements TTNativeExpressAd {
        private final Context context;
        private final AdSlot slot;
        private ExpressAdInteractionListener listener;
        private boolean destroyed;

        StandInExpressAd(Context context, AdSlot slot) {
            this.context = context;
            this.slot = slot;
        }

        @Override public void setExpressInteractionListener(ExpressAdInteractionListener l) { listener = l; }
        /**
         * This has an empty body in this stub, so no dislike callback ever fires; the SDK keeps
         * the callback and calls it when the user dismisses the ad.
         */
        @Override public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {}

        @Override
        public void render() {
            if (destroyed || listener == null) return;
            View view = new View(context);
            float w = slot == null ? 0f : slot.expressWidth;
            float h = slot == null ? 0f : slot.expressHeight;
            listener.onRenderSuccess(view, w, h);
        }

        @Override public void destroy() { destroyed = true; listener = null; }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            Map<String, Object> m = new HashMap<>();
            m.put("request_id", "stand-in");
            return m;
        }
    }

    static final class StandInSplashAd implements CSJSplashAd {
        private final Context context;
        private final MediationManager mediation = new MediationManager();
        private SplashAdListener listener;

        StandInSplashAd(Context context) {
            this.context = context;
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            Map<String, Object> m = new HashMap<>();
            m.put("request_id", "stand-in");
            return m;
        }

        @Override public void setSplashAdListener(SplashAdListener l) { listener = l; }

        @Override
        public void showSplashView(ViewGroup container) {
            container.addView(new View(context));
            if (listener != null) listener.onSplashAdShow(this);
        }

        /** What the user's "skip" does in the SDK: the close callback (closeType 1). */
        public void close() {
            if (listener != null) listener.onSplashAdClose(this, 1);
        }

        @Override public MediationManager getMediationManager() { return mediation; }
    }

    static final class StandInRewardAd implements TTRewardVideoAd {
        private final AdSlot slot;
        private final MediationManager mediation = new MediationManager();
        private RewardAdInteractionListener listener;

        StandInRewardAd(AdSlot slot) {
            this.slot = slot;
        }

        @Override public int getInteractionType() { return 4; }
        @Override public void setRewardAdInteractionListener(RewardAdInteractionListener l) { listener = l; }
        @Override public MediationManager getMediationManager() { return mediation; }

        /** Plays through at once: show, then the reward only if the test asked for a verified one, then close. */
        @Override
        public void showRewardVideoAd(Activity activity) {
            // This stub ignores the activity and fires every callback synchronously before
            // returning, unlike the SDK, which opens its own player and reports events as the
            // video plays.
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            l.onAdShow();
            l.onVideoComplete();
            if (StandInFill.rewardVerified) {
                int amount = slot == null ? 0 : slot.rewardAmount;
                Bundle extra = new Bundle();
                extra.putString("reward_extra_key_reward_name", slot == null ? null : slot.rewardName);
                extra.putInt("reward_extra_key_reward_amount", amount);
                l.onRewardVerify(true, amount, slot == null ? null : slot.rewardName, 0, null);
                l.onRewardArrived(true, 0, extra);
            }
            l.onAdClose();
        }
    }
}

// Test switches of the Pangle SDK stand-in (not an SDK class). All off by default: every load
// answers "no fill". A test sets them to make the next loads deliver an ad or a verified reward.
package com.bytedance.sdk.openadsdk;

public final class StandInFill {
    public static final int NO_FILL = 20001;

    /** Banner ads per load (0 = no fill); never more than the slot's adCount. */
    public static volatile int bannerAds;
    /** Deliver a splash ad instead of no fill. */
    public static volatile boolean splash;
    /** Deliver a rewarded video instead of no fill. */
    public static volatile boolean rewardVideo;
    /** The delivered rewarded video grants its slot's reward amount when played. */
    public static volatile boolean rewardVerified;
    /** The last delivered splash ad (tests close it). */
    public static volatile CSJSplashAd lastSplash;

    private StandInFill() {}

    /** Closes the last delivered splash ad as the user's skip would. */
    public static void closeSplash() {
        CSJSplashAd ad = lastSplash;
        if (ad instanceof TTAdManager.StandInSplashAd) ((TTAdManager.StandInSplashAd) ad).close();
    }

    public static void reset() {
        bannerAds = 0;
        splash = false;
        rewardVideo = false;
        rewardVerified = false;
        lastSplash = null;
    }
}

/*
 * Answers every mediation privacy question from the gateway's personalized-ads flag, which it
 * reaches through the owning CustomController.
 */
package app.ad;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

/** IMediationPrivacyConfig: gates mediation-specific identifier access on the consent flag. */
public final class PrivacyConfig extends MediationPrivacyConfig {
    public final CustomController customController;

    public PrivacyConfig(CustomController customController) {
        this.customController = customController;
    }

    @Override
    public boolean isLimitPersonalAds() {
        // This is the inverse of the flag. When personalized ads are off, personal ads are limited
        // and programmatic recommendation below is also off.
        return !RewardedAdGateway.isPersonalizedAdsEnabled(customController.controller);
    }

    @Override
    public boolean isProgrammaticRecommend() {
        return RewardedAdGateway.isPersonalizedAdsEnabled(customController.controller);
    }

    /** OAID access follows the consent flag. */
    @Override
    public boolean isCanUseOaid() {
        return RewardedAdGateway.isPersonalizedAdsEnabled(customController.controller);
    }
}

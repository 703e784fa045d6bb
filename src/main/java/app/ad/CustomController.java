package app.ad;

import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

/** TTCustomController passed to the Pangle SDK to gate personal-ad related capabilities. */
public final class CustomController extends TTCustomController {
    public final RewardedAdGateway controller;

    public CustomController(RewardedAdGateway controller) {
        this.controller = controller;
    }

    /**
     * Location and external write are always denied, wifi state always allowed; phone state and
     * Android ID follow consent.
     */
    @Override
    public boolean isCanUseLocation() { return false; }

    @Override
    public boolean isCanUsePhoneState() {
        return RewardedAdGateway.isPersonalizedAdsEnabled(controller);
    }

    @Override
    public boolean isCanUseWriteExternal() { return false; }

    @Override
    public boolean isCanUseWifiState() { return true; }

    @Override
    public boolean isCanUseAndroidId() {
        return RewardedAdGateway.isPersonalizedAdsEnabled(controller);
    }

    /** Privacy settings for mediation SDKs, following the same consent flag. */
    @Override
    public IMediationPrivacyConfig getMediationPrivacyConfig() {
        // A fresh PrivacyConfig reads the consent flag on every query, so changes apply at once.
        return new PrivacyConfig(this);
    }
}

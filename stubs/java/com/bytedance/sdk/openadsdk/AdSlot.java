// Stand-in for the Pangle (CSJ) ad SDK class of the same name, which is not served from any public
// repository. Only the members the app calls. Every load answers "no fill" unless a test sets
// StandInFill to deliver an ad; nothing is granted by the stand-in itself.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    public String codeId;
    public boolean supportDeepLink;
    public int imageWidth;
    public int imageHeight;
    public float expressWidth;
    public float expressHeight;
    public int adCount = 1;
    public int orientation;
    public String userId;
    public String rewardName;
    public int rewardAmount;
    public String mediaExtra;
    public int adType;

    public static final class Builder {
        private final AdSlot s = new AdSlot();
        public Builder setCodeId(String v) { s.codeId = v; return this; }
        public Builder setSupportDeepLink(boolean v) { s.supportDeepLink = v; return this; }
        public Builder setImageAcceptedSize(int w, int h) { s.imageWidth = w; s.imageHeight = h; return this; }
        public Builder setExpressViewAcceptedSize(float w, float h) { s.expressWidth = w; s.expressHeight = h; return this; }
        public Builder setAdCount(int v) { s.adCount = v; return this; }
        public Builder setOrientation(int v) { s.orientation = v; return this; }
        public Builder setUserID(String v) { s.userId = v; return this; }
        public Builder setRewardName(String v) { s.rewardName = v; return this; }
        public Builder setRewardAmount(int v) { s.rewardAmount = v; return this; }
        public Builder setMediaExtra(String v) { s.mediaExtra = v; return this; }
        public Builder setAdType(int v) { s.adType = v; return this; }
        public AdSlot build() { return s; }
    }
}

package com.brarorio.nortemex;

/**
 * Automatically generated file. The server bases read the system properties nortemex.server (scheme and
 * host of the app's servers) and nortemex.entitlement (the licence server), which point a run or a test
 * at the stand-in server on this machine.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarorio.nortemex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cnPhone";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final String MP_COMMUNITY_BASE = System.getProperty("nortemex.server", "https://cn.toolsite.example") + "/mpc";
  public static final String MP_ENTITLEMENT_BASE = System.getProperty("nortemex.entitlement", "https://203.0.113.10/mpc");
  public static final String MP_ENTITLEMENT_HOST = "203.0.113.10";
  public static final String MP_ENTITLEMENT_SPKI_PIN = "sha256/163ys7jkZrH7oWGUAl+eFtoxllaiNNfP+0Zv8hHOXBI=";
  public static final String MP_GIF_BASE = System.getProperty("nortemex.server", "https://cn.toolsite.example") + "/gif";
  public static final String MP_FX_BASE = System.getProperty("nortemex.server", "https://cn.toolsite.example") + "/fx";
  public static final String MP_STATS_BASE = System.getProperty("nortemex.server", "https://cn.toolsite.example") + "/stats";
  public static final String MP_WBO_BASE = System.getProperty("nortemex.server", "https://cn.toolsite.example") + "/wbo";
  public static final String MP_FEEDBACK_URL = "https://www.wjx.cn/vm/eaYeRBf.aspx#";
  public static final boolean MP_SHOW_ICP_FOOTER = true;
  public static final boolean MP_HAS_AD_PRIVACY_FORM = false;
  public static final boolean MP_HAS_SPLASH_AD = true;
  public static final boolean MP_HAS_REWARDED_AD = true;
  public static final boolean MP_HAS_PAGE_BANNER_AD = true;
  public static final boolean MP_HAS_BANNER_AD = false;
  public static final boolean MP_HAS_APP_OPEN_AD = false;
  public static final boolean MP_HAS_PERSONALIZED_ADS_TOGGLE = true;
  public static final boolean MP_HAS_ANALYTICS = true;
  public static final boolean MP_HAS_AUTO_UPDATE = true;
  public static final boolean MP_HAS_COMMUNITY = true;
  public static final boolean MP_HAS_ONLINE_BOARD = true;
  public static final boolean MP_HAS_UPLOAD = true;
  public static final boolean MP_HAS_DIRECT_INSTALL = true;
  public static final boolean MP_HAS_GIF_FACTORY = true;
  public static final String MP_VARIANT_NAME = "cnPhone";
  public static final String MP_PRIVACY_MAIN_URL = "https://www.toolsite.example/privacy/nortemex/privacy.html";
  public static final String MP_PRIVACY_USER_GUIDE_URL = "https://www.toolsite.example/privacy/nortemex/user_guide.html";
}

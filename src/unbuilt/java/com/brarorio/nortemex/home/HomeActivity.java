/*
 * Runs the app's main screen: a bottom bar of four tabs, each shown as a fragment in one
 * container. onCreate wires the tab clicks and then checks a stored privacy-agreement flag. Once
 * the user has agreed, onPrivacyAgreed requests ad consent, logs a one-time app_open event, opens
 * the tab named by the launch intent and tries to show an app-open ad over the content. selectTab
 * holds the tab state: it keeps one fragment per tab, cached in an array or recovered by tag,
 * shows the chosen one and hides the rest. Back presses go to the home fragment first, then back
 * to the home tab, and then need a second press within two seconds to exit.
 */
package com.brarorio.nortemex.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.internal.ads.qd;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.SysApplication;
import com.brarorio.nortemex.data.AppContextHolder;

import app.ads.AdShowRetryTask;
import app.ads.RewardedAdGateway;
import app.analytics.Analytics;
import app.config.RemoteConfig;
import app.gallery.ColorPickListener;
import app.handler.BaseActivity;
import app.ui.dialogs.PrivacyAgreementDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Also receives ColorPickListener callbacks and permission-tip requests through
 * showPermissionInstructions, which it overrides.
 */
public final class HomeActivity extends BaseActivity implements ColorPickListener {

    /**
     * Each tab index is also a position in fragments and the four id arrays, and forms the
     * fragment tag "tab_" + index, so these values must stay 0 to 3 and in this order.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_DISCOVER = 1;
    public static final int TAB_BOARD = 2;
    public static final int TAB_MINE = 3;

    /**
     * Intent extra，取值为上面的 TAB_* 常量；用于直接定位到目标 tab。
     */
    public static final String EXTRA_SELECT_TAB = "extra_select_tab";

    public static final Companion Companion = new Companion();

    /**
     * Index of the visible tab; only selectTab sets it, and always to a value from 0 to 3.
     */
    private int currentTab;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press on the home tab only shows the toast.
     */
    private long lastBackTime;
    /**
     * Set once onPrivacyAgreed runs; onPause and onResume do their work only after it.
     */
    private boolean mPrivacyAgreed;
    /**
     * Overlay added by showPermissionInstructions and removed again when the permission result
     * arrives.
     */
    private View permissionTipsView;
    /**
     * One slot per tab, null until selectTab creates that tab's fragment or finds it by tag.
     */
    private final Fragment[] fragments = new Fragment[4];

    /**
     * The four arrays run in parallel by tab index; updateTabStyle picks the icon, the text view
     * and the selected or normal drawable by the same i.
     */
    private final int[] tabIconIds = {R.id.tab_home_icon, R.id.tab_discover_icon, R.id.tab_board_icon, R.id.tab_mine_icon};
    private final int[] tabTextIds = {R.id.tab_home_text, R.id.tab_discover_text, R.id.tab_board_text, R.id.tab_mine_text};
    private final int[] iconSel = {R.drawable.nav_home_sel, R.drawable.nav_discover_sel, R.drawable.nav_board_sel, R.drawable.nav_mine_sel};
    private final int[] iconNor = {R.drawable.nav_home_nor, R.drawable.nav_discover_nor, R.drawable.nav_board_nor, R.drawable.nav_mine_nor};

    /**
     * Static entry points take the activity as an argument; each literal is the matching TAB_*
     * value, so 3 here is TAB_MINE.
     */
    public static void onMineTabClicked(HomeActivity homeActivity, View view) {
        homeActivity.selectTab(3);
    }

    public static void onBoardTabClicked(HomeActivity homeActivity, View view) {
        homeActivity.selectTab(2);
    }

    public static void onPublishClicked(HomeActivity homeActivity, View view) {
        homeActivity.showPublishSelector();
    }

    public static void onDiscoverTabClicked(HomeActivity homeActivity, View view) {
        homeActivity.selectTab(1);
    }

    public static void onHomeTabClicked(HomeActivity homeActivity, View view) {
        homeActivity.selectTab(0);
    }

    public static void onAgreementAccepted(HomeActivity homeActivity) {
        homeActivity.onPrivacyAgreed();
    }

    /**
     * Removes the overlay from its parent only if it is still inside a ViewGroup, so a host that
     * is already detached is left alone.
     */
    public static void removeSplashHost(FrameLayout frameLayout) {
        ViewParent parent = frameLayout.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeView(frameLayout);
        }
    }

    private void attachAdHosts() {}

    private ViewGroup bannerHost() {
        return null;
    }

    /**
     * Reads "app_agreement" from private preferences, default false. A stored agreement skips the
     * dialog; otherwise the dialog cannot be cancelled, so the home content is not started until
     * the callback fires.
     */
    private void checkPrivacyDialog() {
        boolean agreed = getSharedPreferences("app_sys_Preferences", 0)
                .getBoolean("app_agreement", false);
        if (agreed) {
            onPrivacyAgreed();
        } else {
            PrivacyAgreementDialog dialog = PrivacyAgreementDialog.create(this);
            dialog.setCancelable(false);
            dialog.agreeCallback = new HomeActivityCallback(0, this);
            dialog.show();
        }
    }

    /**
     * Any index outside 1 to 3, TAB_HOME included, gets a HomeFragment.
     */
    private Fragment createFragment(int index) {
        switch (index) {
            case TAB_DISCOVER: return new DiscoverFragment();
            case TAB_BOARD: return new PaintOnlineFragment();
            case TAB_MINE: return new MeFragment();
            default: return new HomeFragment();
        }
    }

    private void hideIfUnmarketed(int viewId, int tab) {
        if (!tabEnabled(tab)) {
            // 8 is View.GONE, so the tab takes up no space in the bar.
            findViewById(viewId).setVisibility(8);
        }
    }

    private void maybeShowSplashAd() {
        // Full-size overlay (-1 is MATCH_PARENT) in opaque black (-16777216 is 0xFF000000),
        // clickable so touches do not reach the tabs beneath; it starts GONE and is added as the
        // last child of the content view.
        final FrameLayout host = new FrameLayout(this);
        host.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        host.setBackgroundColor(-16777216);
        host.setClickable(true);
        host.setVisibility(8);
        ((ViewGroup) findViewById(android.R.id.content)).addView(host);
        RewardedAdGateway gateway = RewardedAdGateway.INSTANCE;
        Runnable onSplashDone = () -> removeSplashHost(host);
        // 超时、取消与展示结束共用同一回调，只执行一次
        AtomicBoolean done = new AtomicBoolean(false);
        // The timeout, every cancel path and the ad display all share this runnable; compareAndSet
        // lets only the first caller remove the overlay, so later calls do nothing.
        Runnable finish = () -> {
            if (done.compareAndSet(false, true)) {
                onSplashDone.run();
            }
        };
        SysApplication app = AppContextHolder.application;
        if (isFinishing() || app == null) {
            // Even the early exits post through gateway.handler instead of running inline, so the
            // overlay is always removed the same way.
            gateway.handler.post(finish);
            return;
        }
        if (!RemoteConfig.splashAdEnabled) {
            Log.d("RewardedAdGateway", "开屏取消：远程开关关闭");
            gateway.handler.post(finish);
            return;
        }
        // Hard limit of 12000 ms (12 s): the overlay is removed then even if the ad never reports
        // back.
        gateway.handler.postDelayed(finish, 12000L);
        if (gateway.sdkReady && gateway.consentReady) {
            qd cachedAd = null;
            if (gateway.appOpenAd != null) {
                // 缓存的开屏广告超过 4 小时视为过期
                if (System.currentTimeMillis() - gateway.appOpenAdLoadTime > 14400000L) {
                    // The stale ad is cleared from the shared gateway so later callers cannot show
                    // it either.
                    gateway.appOpenAd = null;
                } else {
                    cachedAd = gateway.appOpenAd;
                }
            }
            if (cachedAd != null) {
                gateway.showAppOpenAd(cachedAd, this, finish);
                return;
            }
            // With no usable cached ad, a new load starts and an AdShowRetryTask is posted 500 ms
            // later with the same guarded finish, so whatever it does still goes through the
            // single-run check.
            gateway.loadAppOpenAd(this);
            gateway.handler.postDelayed(new AdShowRetryTask(gateway, this, finish, 7), 500L);
            return;
        }
        Log.d("RewardedAdGateway", "开屏取消：SDK 未就绪或未同意");
        gateway.handler.post(finish);
    }

    /**
     * Order matters: startHome puts a tab on screen before maybeShowSplashAd lays its overlay on
     * top, and Analytics.flush comes last so it includes the app_open event queued here.
     */
    private void onPrivacyAgreed() {
        mPrivacyAgreed = true;
        RewardedAdGateway.INSTANCE.requestConsent(this);
        // appOpenSent is static, so the event is sent at most once per process. "ts" is in
        // seconds; if building the JSON throws, event stays null and nothing is tracked.
        if (!Analytics.appOpenSent) {
            Analytics.appOpenSent = true;
            JSONObject event;
            try {
                event = new JSONObject().put("type", "app_open").put("ts", System.currentTimeMillis() / 1000).put("cold_start", true);
            } catch (Throwable unused) {
                event = null;
            }
            if (event != null) {
                Analytics.track(event);
            }
        }
        attachAdHosts();
        startHome();
        maybeShowSplashAd();
        Analytics.flush();
    }

    private void showPublishSelector() {
        new PublishSelectorDialog().show(getSupportFragmentManager(), "publish_selector");
    }

    private void startHome() {
        // With no extra, the screen opens on TAB_HOME.
        selectTab(getIntent().getIntExtra(EXTRA_SELECT_TAB, TAB_HOME));
    }

    private boolean tabEnabled(int tab) {
        return true;
    }

    private void updateTabStyle() {
        for (int i = 0; i < 4; i++) {
            // The selected tab gets the sel drawable and the mp_ink colour; the other three get
            // nor and mp_inactive.
            boolean isSelected = i == currentTab;
            ((ImageView) findViewById(tabIconIds[i])).setImageResource(isSelected ? iconSel[i] : iconNor[i]);
            ((TextView) findViewById(tabTextIds[i])).setTextColor(
                    getColor(isSelected ? R.color.mp_ink
                                    : R.color.mp_inactive));
        }
    }

    @Override
    public void onBackPressed() {
        // The home fragment may handle back itself first, for example to close something inside
        // it; only when it declines does the activity act.
        if (currentTab == TAB_HOME) {
            Fragment home = fragments[TAB_HOME];
            if (home instanceof HomeFragment && ((HomeFragment) home).onBackHandled()) {
                return;
            }
        }
        if (currentTab != TAB_HOME) {
            selectTab(TAB_HOME);
            return;
        }
        long now = System.currentTimeMillis();
        // Two presses within 2000 ms close every activity in the task. For example, a press at
        // t=1000 shows the toast; a press at 2500 (1500 ms later) exits; a press at 3500 instead
        // would show the toast again and restart the window. Toast duration 0 is LENGTH_SHORT.
        if (now - lastBackTime < 2000) {
            finishAffinity();
        } else {
            lastBackTime = now;
            Toast.makeText(this, R.string.home_exit_tips, 0).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Listener codes 0 to 3 are the tab indices and 4 is publish; that button is hidden just
        // below.
        findViewById(R.id.tab_home).setOnClickListener(new com.brarorio.nortemex.home.HomeActivityOnClickListener(this, 0));
        findViewById(R.id.tab_discover).setOnClickListener(new com.brarorio.nortemex.home.HomeActivityOnClickListener(this, 1));
        findViewById(R.id.tab_board).setOnClickListener(new com.brarorio.nortemex.home.HomeActivityOnClickListener(this, 2));
        findViewById(R.id.tab_mine).setOnClickListener(new com.brarorio.nortemex.home.HomeActivityOnClickListener(this, 3));
        findViewById(R.id.tab_publish).setOnClickListener(new com.brarorio.nortemex.home.HomeActivityOnClickListener(this, 4));
        hideIfUnmarketed(R.id.tab_discover, 1);
        hideIfUnmarketed(R.id.tab_board, 2);
        findViewById(R.id.tab_publish).setVisibility(8);
        // Runs last so every view that selectTab and updateTabStyle look up is already inflated
        // and wired.
        checkPrivacyDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries the extra switches tabs; other new intents keep the current
        // tab.
        if (intent.hasExtra(EXTRA_SELECT_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_SELECT_TAB, TAB_HOME));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPrivacyAgreed) {
            System.currentTimeMillis();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((ViewGroup) findViewById(android.R.id.content)).removeView(permissionTipsView);
        permissionTipsView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPrivacyAgreed) {
            RewardedAdGateway g = RewardedAdGateway.INSTANCE;
            bannerHost();
            // Consent is asked again only when it is still missing and at least 30000 ms (30 s)
            // have passed since the last attempt, so frequent resumes do not send repeated
            // requests.
            if (g.consentReady || System.currentTimeMillis() - g.lastConsentAttemptMillis < 30000) {
                return;
            }
            android.util.Log.i("RewardedAdGateway", "未取得 UMP 同意，重试一次同意信息更新");
            g.requestConsent(this);
        }
    }

    public final void selectTab(int index) {
        // An index outside 0 to 3 changes nothing at all: not the tab, the analytics page or the
        // fragments.
        if (!tabEnabled(index)) {
            index = TAB_HOME;
        }
        if (index >= 0 && index < 4) {
            currentTab = index;
            // Page name by index: 1 is discover, 2 is board, 3 is mine, and anything else is home.
            Analytics.setCurrentPage(index != TAB_DISCOVER ? index != TAB_BOARD ? index != TAB_MINE ? "home" : "mine" : "board" : "discover");
            FragmentManager fm = getSupportFragmentManager();
            BackStackRecord ft = new BackStackRecord(fm);
            int i = 0;

            while (i < 4) {
                if (fragments[i] == null) {
                    // After the activity is recreated the array is empty, but the FragmentManager
                    // still holds the tagged fragments; finding them by tag avoids adding a second
                    // copy of a tab.
                    fragments[i] = fm.findFragmentByTag("tab_" + i);
                }
                Fragment cur = fragments[i];
                if (i == index) {
                    if (cur == null) {
                        fragments[i] = createFragment(i);
                        ft.c(R.id.home_fragment_container, fragments[i], "tab_" + i);
                    } else {
                        ft.i(cur);
                    }
                } else if (cur != null) {
                    ft.h(cur);
                }
                i = i + 1;
            }

            ft.f(true, true);
            // Runs after currentTab is updated, because the style loop reads it.
            updateTabStyle();
        }
    }

    @Override
    public void showPermissionInstructions(int layoutId) {
        ViewGroup host = (ViewGroup) findViewById(android.R.id.content);
        // Inflated with attachToRoot false so the inflated view itself is returned and kept in
        // permissionTipsView, which lets onRequestPermissionsResult remove exactly this view.
        permissionTipsView = getLayoutInflater().inflate(layoutId, host, false);
        host.addView(permissionTipsView);
    }

    public static final class Companion {
        /**
         * The private constructor leaves the static Companion field as the only instance.
         */
        private Companion() {}
    }
}

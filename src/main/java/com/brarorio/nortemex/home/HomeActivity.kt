/*
 * Runs the app's main screen: a bottom bar of four tabs plus a central publish button, with one
 * fragment per tab. Startup is gated by a privacy agreement. Only once it is stored or accepted in
 * the dialog does onPrivacyAgreed start the ad SDK, report a one-time app_open event, select the
 * first tab from the intent, try a splash ad overlay and start the update check. Tab switching
 * reuses cached fragments with show/hide and restyles the bar. Back presses go first to the home
 * fragment, then return to the home tab, then need a double press to exit.
 */
package com.brarorio.nortemex.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import analytics.Analytics
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ad.RewardedAdGateway
import app.ad.SplashRequest
import app.util.AppHelper
import app.core.EntityCallback
import app.ui.dialogs.ColorListener
import app.ui.dialogs.PrivacyAgreementDialog
import app.nortemex.handler.BackgroundTask
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.BaseActivity
import com.brarorio.nortemex.data.AppGlobals
import org.json.JSONObject
import publish.SwitchConfig
import update.UpdateNotifier
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * currentTab and fragments are shared by selectTab, updateTabStyle and onBackPressed.
 * mPrivacyAgreed decides whether the resume and pause hooks do anything.
 */
class HomeActivity : BaseActivity(), EntityCallback {

    companion object {
        /** TaskRunnable2 kind 5: detaches the splash overlay (a no-op once it is already detached). */
        @JvmStatic
        fun removeSplashHost(host: FrameLayout) {
            (host.parent as? ViewGroup)?.removeView(host)
        }

        /** 启动时切到指定 Tab：0=首页 1=发现 2=画板 3=我的 */
        const val EXTRA_SELECT_TAB = "extra_select_tab"
        /**
         * The tab constants double as indexes into fragments and into the four id and drawable
         * arrays, so their order must match those arrays.
         */
        const val TAB_HOME = 0
        const val TAB_DISCOVER = 1
        const val TAB_BOARD = 2
        const val TAB_MINE = 3
    }

    /**
     * Set by showPermissionInstructions and cleared after any permission result.
     */
    private var permissionTipsView: View? = null
    /**
     * Lazily filled by selectTab, indexed by tab constant. A slot is null until that tab is first
     * visited or its tagged fragment is found after a recreate.
     */
    private val fragments = arrayOfNulls<Fragment>(4)
    private var currentTab = 0
    /**
     * Stays false until onPrivacyAgreed runs.
     */
    private var mPrivacyAgreed = false
    /**
     * Time of the last back press that showed the exit toast. It starts at zero, so the first
     * press on the home tab shows the toast.
     */
    private var lastBackTime = 0L

    /**
     * These four arrays run parallel to the tab constants: entry i styles tab i.
     */
    private val tabIconIds = intArrayOf(
        R.id.tab_home_icon, R.id.tab_discover_icon, R.id.tab_board_icon, R.id.tab_mine_icon
    )
    private val tabTextIds = intArrayOf(
        R.id.tab_home_text, R.id.tab_discover_text, R.id.tab_board_text, R.id.tab_mine_text
    )
    private val iconSel = intArrayOf(
        R.drawable.nav_home_sel, R.drawable.nav_discover_sel,
        R.drawable.nav_board_sel, R.drawable.nav_mine_sel
    )
    private val iconNor = intArrayOf(
        R.drawable.nav_home_nor, R.drawable.nav_discover_nor,
        R.drawable.nav_board_nor, R.drawable.nav_mine_nor
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        findViewById<View>(R.id.tab_home).setOnClickListener { selectTab(TAB_HOME) }
        findViewById<View>(R.id.tab_discover).setOnClickListener { selectTab(TAB_DISCOVER) }
        findViewById<View>(R.id.tab_board).setOnClickListener { selectTab(TAB_BOARD) }
        findViewById<View>(R.id.tab_mine).setOnClickListener { selectTab(TAB_MINE) }
        // The publish button opens a dialog instead of switching to a tab.
        findViewById<View>(R.id.tab_publish).setOnClickListener { showPublishSelector() }

        // 发现/画板未启用时连同底栏入口一起隐藏（中间发布仍保留）
        hideIfUnmarketed(R.id.tab_discover, TAB_DISCOVER)
        hideIfUnmarketed(R.id.tab_board, TAB_BOARD)

        // All SDK, analytics, tab and splash setup happens inside this call, either at once or
        // after the user agrees.
        checkPrivacyDialog()
    }

    /**
     * 首启隐私协议弹窗。
     * 已同意过（SharedPreferences "app_agreement"）则直接走同意后的初始化流程。
     */
    private fun checkPrivacyDialog() {
        val prefs = getSharedPreferences("app_sys_Preferences", MODE_PRIVATE)
        // This class only reads the flag; when it is already set, the dialog is skipped entirely.
        if (prefs.getBoolean("app_agreement", false)) { onPrivacyAgreed(); return }
        val dialog = PrivacyAgreementDialog.create(this)
        // Not cancelable, so initialisation only happens through the agree callback.
        dialog.setCancelable(false)
        // Agreeing in the dialog runs the same initialisation as a stored agreement.
        dialog.callback = object : ColorListener { override fun refresh() = onPrivacyAgreed() }
        dialog.show()
    }

    /**
     * 隐私协议同意后的初始化：广告 SDK、启动埋点、首页、开屏广告与新版本检查。
     */
    private fun onPrivacyAgreed() {
        // Set first so that later onResume and onPause calls know initialisation has happened.
        mPrivacyAgreed = true

        // 用户同意协议后才初始化广告 SDK
        RewardedAdGateway.instance.initSdk()

        // 启动上报一次 app_open（只上报一次）
        if (!Analytics.started) {
            // The flag is set before the event is built, so if building the JSON throws, the event
            // is dropped but not retried.
            Analytics.started = true
            runCatching {
                JSONObject().apply {
                    put("type", "app_open")
                    // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
                    put("ts", System.currentTimeMillis() / 1000L)
                    put("cold_start", true)
                }
            }.getOrNull()?.let { Analytics.send(it) }
        }

        attachAdHosts()

        // The initial tab is selected before the splash overlay is created.
        startHome()

        // 开屏广告：受远程开关控制，关闭时直接结束
        maybeShowSplashAd()

        // Flushed after the app_open event may have been queued above.
        Analytics.flush()

        // 新版本检查，进程内只启动一次
        if (!UpdateNotifier.checkStarted) {
            UpdateNotifier.checkStarted = true
            // Runs on its own thread so the check does not block startup; the process-wide flag
            // stops a second activity instance from starting another check.
            Thread { UpdateNotifier.maybeShowDynamicWithThrottle(this) }.start()
        }
    }

    private fun maybeShowSplashAd() {
        // A full-screen black overlay that is clickable so it swallows touches. It starts GONE and
        // is only made visible when the ad is ready.
        val appView = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            isClickable = true
            visibility = View.GONE  // 不立即可见，广告就绪后再显示
        }
        // Added as the last child of the content view, so it draws above the home layout.
        findViewById<ViewGroup>(android.R.id.content).addView(appView)

        val runner = RewardedAdGateway.instance

        val complete = Runnable {
            val parent = appView.parent as? ViewGroup
            // If this runs again, the overlay has no parent and nothing happens.
            parent?.removeView(appView)
        }

        // The same flag and finishTask are handed to SplashRequest below, so the timeout path and
        // the ad path share them.
        val taskFlag = AtomicBoolean(false)
        val finishTask = BackgroundTask(taskFlag, appView, complete)

        // A finishing activity skips the ad and only posts the teardown.
        if (isFinishing) {
            runner.mainHandler.post(finishTask)
            return
        }
        // SwitchConfig's init restores the cached ad switches, so it has to run before this read.
        SwitchConfig.communityEnabled
        if (!AppHelper.adSplashEnabled) {
            Log.d("RewardedAdGateway", "开屏取消：远程开关关闭")
            runner.mainHandler.post(finishTask)
            return
        }
        // With no application reference the splash flow ends straight away.
        if (AppGlobals.app == null) {
            runner.mainHandler.post(finishTask)
            return
        }
        // 兜底：12 秒后无论广告是否展示，都结束开屏流程，不卡启动
        runner.mainHandler.postDelayed(finishTask, 12000L)
        // The pending request holds the activity weakly, so a slow ad does not keep a destroyed
        // activity alive.
        val weakActRef = WeakReference(this@HomeActivity)
        runner.runWhenReady(SplashRequest(runner, weakActRef, taskFlag, finishTask, appView), 12)
    }

    private fun attachAdHosts() {}
    private fun bannerHost(): ViewGroup? = null

    /** 底栏某 Tab 是否启用（目前全部启用） */
    private fun tabEnabled(tab: Int): Boolean = true

    /** Tab 未启用时隐藏底栏入口 */
    private fun hideIfUnmarketed(viewId: Int, tab: Int) {
        if (!tabEnabled(tab)) findViewById<View>(viewId).visibility = View.GONE
    }

    private fun startHome() {
        // When the extra is missing the default is the home tab; out-of-range values are rejected
        // by selectTab.
        selectTab(intent.getIntExtra(EXTRA_SELECT_TAB, TAB_HOME))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The tips overlay is removed when any result arrives, whether or not permission was
        // granted.
        findViewById<ViewGroup>(android.R.id.content).removeView(permissionTipsView)
        permissionTipsView = null
    }

    override fun showPermissionInstructions(layoutId: Int) {
        val root = findViewById<ViewGroup>(android.R.id.content)
        // Inflated with attachToRoot false so the root's layout params apply; the view is then
        // added explicitly.
        permissionTipsView = layoutInflater.inflate(layoutId, root, false)
        root.addView(permissionTipsView as View)
    }

    // 新 Intent 传入时切换 Tab
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves the current tab unchanged.
        if (intent.hasExtra(EXTRA_SELECT_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_SELECT_TAB, TAB_HOME))
        }
    }

    override fun onResume() {
        super.onResume()
        // Before agreement, resume does no ad work.
        if (mPrivacyAgreed) {
            bannerHost()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mPrivacyAgreed) {
            RewardedAdGateway.instance
        }
    }

    // ═══ Tab 切换 ═══

    fun selectTab(tab: Int) {
        // 未启用的 Tab 归一到首页
        val actual = if (tabEnabled(tab)) tab else TAB_HOME
        // For example, selectTab(7) returns without changing currentTab, the fragments or the bar
        // style.
        if (actual !in 0..3) return
        currentTab = actual

        // 上报 Tab 切换（含初始 selectTab(HOME)）
        Analytics.trackTab(
            when (currentTab) {
                TAB_DISCOVER -> "discover"
                TAB_BOARD -> "board"
                TAB_MINE -> "mine"
                else -> "home"
            }
        )

        val transaction = supportFragmentManager.beginTransaction()
        // Exactly one fragment ends up shown. Switching from 0 to 2 the first time hides fragment
        // 0, adds a new fragment tagged "tab_2", and leaves empty slots 1 and 3 untouched.
        for (i in 0..3) {
            // After a recreate the restored tab_i fragment is reused instead of adding a second one.
            val frag = fragments[i] ?: supportFragmentManager.findFragmentByTag("tab_$i")?.also { fragments[i] = it }
            if (i == currentTab) {
                if (frag == null) {
                    val newFrag = createFragment(i)
                    fragments[i] = newFrag
                    transaction.add(R.id.home_fragment_container, newFrag, "tab_$i")
                } else {
                    transaction.show(frag)
                }
            } else if (frag != null) {
                transaction.hide(frag)
            }
        }
        // Allowing state loss means a switch after onSaveInstanceState does not throw, but that
        // switch may not survive a restore.
        transaction.commitAllowingStateLoss()
        updateTabStyle()
    }

    private fun createFragment(tab: Int): Fragment {
        // Any index other than 1, 2 or 3 gets HomeFragment, though selectTab only passes 0..3.
        return when (tab) {
            TAB_DISCOVER -> DiscoverFragment()
            TAB_BOARD -> PaintOnlineFragment()
            TAB_MINE -> MeFragment()
            else -> HomeFragment()
        }
    }

    private fun updateTabStyle() {
        for (i in 0..3) {
            val isActive = i == currentTab
            findViewById<ImageView>(tabIconIds[i]).setImageResource(if (isActive) iconSel[i] else iconNor[i])
            // 选中与未选中使用不同的文字颜色
            findViewById<TextView>(tabTextIds[i]).setTextColor(
                ContextCompat.getColor(this, if (isActive) R.color.mp_ink else R.color.mp_inactive)
            )
        }
    }

    override fun onBackPressed() {
        if (currentTab == TAB_HOME) {
            val home = fragments[TAB_HOME] as? HomeFragment
            // The home fragment gets the first chance to consume back; a true result stops here.
            if (home != null && home.onBackHandled()) return
        }
        if (currentTab != TAB_HOME) {
            // From any other tab, back returns to home instead of exiting.
            selectTab(TAB_HOME)
            return
        }

        val currentTime = System.currentTimeMillis()
        // Presses at t and t+1500 ms exit. A second press at t+2500 ms shows the toast again and
        // restarts the window.
        if (currentTime - lastBackTime < 2000) {
            finishAffinity()
        } else {
            lastBackTime = currentTime
            Toast.makeText(this, R.string.home_exit_tips, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPublishSelector() {
        // The dialog is shown through the fragment manager under the tag "publish_selector".
        PublishSelectorDialog().show(supportFragmentManager, "publish_selector")
    }

    override fun onDestroy() {
        super.onDestroy()
        val runner = RewardedAdGateway.instance
    }
}

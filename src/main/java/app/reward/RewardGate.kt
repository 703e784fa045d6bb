/*
 * Gates exports behind an entitlement, a daily free allowance in app_ad_Preferences and a
 * rewarded-ad prompt. countDailyExport refills the allowance by one per call, up to
 * AppGlobals.freeAdRewards, and resets it on a new day under AdRewardHelper.lock. runIfRewarded
 * runs the action at once when any free path applies, and otherwise asks the user to watch an ad.
 */
package app.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.ad.RewardedAdGateway
import app.core.DismissClickListener
import app.util.AppHelper
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AdRewardHelper
import com.brarorio.nortemex.data.AppGlobals
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 激励广告门禁 / 用量复位与消耗。
 */
object RewardGate {

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 每日用量更新 + 免费额度自增。
     */
    @JvmStatic
    fun countDailyExport(ctx: Context) {
        // Users with unlimited export skip all of the counter bookkeeping.
        if (Entitlement.hasUnlimitedExport(ctx)) return
        val prefs = ctx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
        synchronized(AdRewardHelper.lock) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
            var times = prefs.getInt("ad_export_gif_counts", 0)
            val last = prefs.getString("last_ad_reward_update_time", "")
            if (today != last) {
                times = AppGlobals.freeAdRewards
                prefs.edit().putString("last_ad_reward_update_time", today).putInt("ad_export_gif_counts", times).apply()
            } else {
                times = Math.max(times, 0)
            }
            // Calls on the same day add one until the cap. With a cap of 3, a stored 1 becomes 2,
            // while a fresh-day reset already sits at the cap and stays there.
            if (times < AppGlobals.freeAdRewards) {
                prefs.edit().putInt("ad_export_gif_counts", times + 1).apply()
            }
            Unit
        }
    }

    /**
     * 激励门禁：有权益或消耗免费额度成功 → 直接执行；静默期内直接放行；
     * 否则激励可用时弹出领取提示，不可用时提示额度已用完。
     */
    @JvmStatic
    fun runIfRewarded(activity: FragmentActivity, kind: ImageFormat, runnable: Runnable) {
        // A closing activity gets nothing: the runnable is dropped and no dialog is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        if (Entitlement.hasUnlimitedExport(activity)) {
            runnable.run()
            return
        }
        // 先消耗一次免费额度；用完才弹激励
        if (AdRewardHelper.consumeExportReward(activity)) {
            runnable.run()
            return
        }
        // 静默期内直接放行
        if (RewardedAdGateway.isQuietPeriod()) {
            runnable.run()
            return
        }
        // With rewarded ads off and no free path left, the user only sees the exhausted toast and
        // the runnable never runs.
        if (!AppHelper.adRewardedEnabled) {
            showToast(activity, R.string.gate_quota_exhausted)
            return
        }
        val tips = activity.getString(R.string.dialog_need_to_get_rewards)
        // On this path the runnable can be reached only through the positive button's listener;
        // the negative button only dismisses the dialog.
        val listener = RewardedAdClickListener(activity, runnable)
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_tips)
            .setMessage(tips)
            .setPositiveButton(R.string.dialog_get_rewards_yes, listener)
            .setNegativeButton(R.string.dialog_get_rewards_no, DismissClickListener(1))
            .show()
    }

    @JvmStatic
    fun showToast(context: Context, resId: Int) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show()
    }

}

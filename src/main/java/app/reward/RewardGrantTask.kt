/*
 * Credits an ad reward when the rewarded video reports its result, then tries to spend one export
 * and run the pending download. rewardedFlag makes the grant happen at most once, and countedFlag,
 * when already set, stops the run after the credit.
 */
package app.reward

import android.content.Context
import analytics.Analytics
import com.brarorio.nortemex.R
import com.brarorio.nortemex.data.AdRewardHelper
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.data.MultiActionRunnable
import kotlin.jvm.internal.Ref

class RewardGrantTask(
    val timeoutTask: MultiActionRunnable,
    val rewardedFlag: Ref.BooleanRef,
    val rewardedAmount: Int,
    val appCtx: Context,
    val countedFlag: Ref.BooleanRef,
    val downloadTask: Runnable
) : Runnable {
    override fun run() {
        RewardGate.mainHandler.removeCallbacks(timeoutTask)
        // The flag is set before any other work, so a second delivery of the same result returns
        // here.
        if (rewardedFlag.element) return
        rewardedFlag.element = true
        if (rewardedAmount <= 0) {
            Analytics.track(-1, "ad_rewarded", "fail")
            RewardGate.showToast(appCtx, R.string.gate_no_reward)
            return
        }
        Analytics.track(-1, "ad_rewarded", "ok")
        val prefs = appCtx.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
        if (rewardedAmount <= 0) {
            synchronized(AdRewardHelper.lock) {
                AdRewardHelper.refreshRewardCount(prefs)
            }
        } else {
            synchronized(AdRewardHelper.lock) {
                // The read-modify-write of the stored count happens under the lock. For example, a
                // stored 2 plus a reward of 3 with a cap of 4 gives 4.
                val count = minOf(AdRewardHelper.refreshRewardCount(prefs) + rewardedAmount, AppGlobals.thumbnailSize)
                prefs.edit().putInt("ad_export_gif_counts", count).apply()
            }
        }
        // The reward is still credited when countedFlag is already set; only the export and the
        // download are skipped.
        if (countedFlag.element) return
        if (AdRewardHelper.consumeExportReward(appCtx)) {
            downloadTask.run()
        } else {
            RewardGate.showToast(appCtx, R.string.gate_quota_exhausted)
        }
    }
}

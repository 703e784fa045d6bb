/*
 * Starts a rewarded-video request when a dialog button is tapped and sends every outcome to one
 * RewardedAdCallback that wraps a RewardResultCallback. Each of these ends in deliver(0, false): a
 * disabled remote switch, a finishing or destroyed activity, an SDK that is not ready, a null ad
 * manager, or an exception while requesting. Otherwise the ad is loaded with a listener that holds
 * the activity weakly. Two delayed tasks are posted: a 90 s MultiActionRunnable that shares the
 * rewarded and counted flags, and the callback's 30 s timeout task.
 */
package app.reward

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import app.ad.RewardVideoLoadListener
import app.ad.RewardedAdCallback
import app.ad.RewardedAdGateway
import app.util.AppHelper
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.data.MultiActionRunnable
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class RewardedAdClickListener(
    val activity: Activity,
    val onRewarded: Runnable
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val ctx: Context = activity.applicationContext
        val rewarded = Ref.BooleanRef()
        val counted = Ref.BooleanRef()
        val timeout = MultiActionRunnable(rewarded, counted, ctx, 9)
        RewardGate.mainHandler.postDelayed(timeout, 90_000L)
        val gateway = RewardedAdGateway.instance
        val onResult = RewardResultCallback(timeout, rewarded, ctx, counted, onRewarded)
        // The amount is read at click time, so a config refresh during the ad does not change the
        // amount requested.
        val rewardAmount = AppGlobals.maxCachedDrafts
        val callback = RewardedAdCallback(gateway, onResult)
        if (!AppHelper.adRewardedEnabled) {
            Log.d("RewardedAdGateway", "激励视频取消：远程开关关闭")
            callback.deliver(0, false)
            return
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (!gateway.isSdkReady()) {
                Log.d("RewardedAdGateway", "激励视频取消：SDK 未就绪")
                callback.deliver(0, false)
                return
            }
            // The weak reference keeps the pending load from holding the activity alive.
            val activityRef = WeakReference(activity)
            gateway.mainHandler.postDelayed(callback.timeoutTask, 30_000L)
            val builder = AdSlot.Builder()
                .setCodeId("YOUR_REWARD_AD_CODE_ID")
                .setSupportDeepLink(false)
                .setImageAcceptedSize(1080, 1920)
            // If reading the device id throws, a fixed string is used so the request still goes
            // out.
            val userId = try {
                AppHelper.getDeviceId()
            } catch (t: Throwable) {
                Log.e("RewardedAdGateway", "设备标识获取失败，回退到固定串", t)
                "nortemex_unknown_device"
            }
            val slot = builder
                .setUserID(userId)
                .setRewardName("次数")
                .setRewardAmount(rewardAmount)
                .setOrientation(1)
                .setMediaExtra("{\"ad_type\":\"common\",\"skip_interactive\":true}")
                .setAdType(0)
                .build()
            try {
                val adManager: TTAdManager? = TTAdSdk.getAdManager()
                if (adManager == null) {
                    callback.deliver(0, false)
                } else {
                    adManager.createAdNative(activity).loadRewardVideoAd(slot, RewardVideoLoadListener(gateway, callback, activityRef))
                }
            } catch (t: Throwable) {
                Log.e("RewardedAdGateway", "激励视频请求异常", t)
                callback.deliver(0, false)
            }
            // Returning here means the trailing unavailable-screen path runs only when the
            // activity is finishing or destroyed.
            return
        }
        Log.d("RewardedAdGateway", "激励视频取消：界面不可用")
        callback.deliver(0, false)
    }
}

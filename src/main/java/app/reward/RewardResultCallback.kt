package app.reward

import android.content.Context
import com.brarorio.nortemex.data.MultiActionRunnable
import com.brarorio.nortemex.data.MultiStepRunnable
import kotlin.jvm.internal.Ref

/**
 * Outcome of one rewarded video (built by RewardedAdClickListener, delivered once by
 * RewardedAdCallback through ResultDispatcher): a verified reward credits it and runs the export
 * (RewardGrantTask); anything else is the failure path (MultiStepRunnable mode 2).
 */
class RewardResultCallback(
    val timeout: MultiActionRunnable,
    val rewarded: Ref.BooleanRef,
    val appCtx: Context,
    val counted: Ref.BooleanRef,
    val onRewarded: Runnable
) {
    fun onResult(amount: Int, verified: Boolean) {
        if (verified) {
            RewardGrantTask(timeout, rewarded, amount, appCtx, counted, onRewarded).run()
        } else {
            MultiStepRunnable(timeout, rewarded, counted, appCtx, 2).run()
        }
    }
}

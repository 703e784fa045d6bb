/*
 * Runs when a rewarded video finishes, credits ad exports and continues the export if quota
 * allows. It cancels the pending timeout and sets the done flag, so a second run does nothing. It
 * logs the outcome, and a positive credit raises the stored count under the quota lock, capped at
 * the daily cap. If the reward flag is already set it stops there. Otherwise it runs the export
 * callback when quota remains, or shows a toast that the quota is exhausted.
 */
package app.export;

import android.content.Context;

import androidx.emoji2.text.m_2;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AdQuota;
import com.brarorio.nortemex.data.AppContextHolder;

import java.util.List;

import k5.BooleanRef;
import k5.Intrinsics;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvents;

// 激励视频奖励到账

public final class RewardGrantTask implements Runnable{
    public final m_2 timeout;
    public final BooleanRef done;
    public final int credit;
    public final Context appCtx;
    public final BooleanRef rewardRef;
    public final Runnable onGranted;

    public RewardGrantTask(m_2 timeout, BooleanRef done, int credit, Context appCtx, BooleanRef rewardRef, Runnable onGranted){
        this.timeout=timeout; this.done=done; this.credit=credit; this.appCtx=appCtx;
        this.rewardRef=rewardRef; this.onGranted=onGranted;
    }
    @Override public void run(){
        m_2 t=timeout;
        BooleanRef s=done;
        int cr=credit;
        Context ac=appCtx;
        BooleanRef r=rewardRef;
        Runnable go=onGranted;
        RewardUtils.mainHandler.removeCallbacks(t);
        // done is set before any other work, so any later call to run returns here.
        if(s.h) return;
        s.h=true;
        if(cr<=0){
            List events=AnalyticsEvents.events;
            Analytics.logEvent("ad_rewarded",-1,"fail");
            Intrinsics.b(ac);
            Context c=ac;
            RewardUtils.showToast(c,R.string.gate_no_reward);
            return;
        }
        List events=AnalyticsEvents.events;
        Analytics.logEvent("ad_rewarded",-1,"ok");
        if(cr<=0){
            android.content.SharedPreferences sp=ac.getSharedPreferences("app_ad_Preferences",Context.MODE_PRIVATE);
            Object o= AdQuota.lock;
            synchronized(o){ AdQuota.readCount(sp); }
        }else{
            android.content.SharedPreferences sp=ac.getSharedPreferences("app_ad_Preferences",Context.MODE_PRIVATE);
            Object o= AdQuota.lock;
            synchronized(o){
                // Example: a stored count of 2, credit 3 and dailyCap 4 give 4, not 5.
                int nb=Math.min(AdQuota.readCount(sp)+cr, AppContextHolder.dailyCap);
                sp.edit().putInt("ad_export_gif_counts",nb).apply();
            }
        }
        BooleanRef rf=r;
        // When this flag is set, neither the export callback nor the toast runs.
        if(rf.h){
            return;
        }
        Context c2=ac;
        boolean ok = AdQuota.hasQuota(c2);
        if(ok){
            go.run();
        }else{
            RewardUtils.showToast(c2,R.string.gate_quota_exhausted);
        }
    }
}

/*
 * Gates exports behind entitlement, a local ad quota and rewarded videos, and counts daily
 * exports. requireRewardedExport runs the export at once for an unlimited entitlement or remaining
 * quota. It shows a toast when the remote switch is off, and otherwise shows a dialog whose yes
 * button starts a rewarded video through RewardClickListener. incrementDailyCount updates the
 * shared export counter under the same quota lock that the grant task uses.
 */
package app.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.m0_2;

import com.google.android.gms.internal.ads.e3_2;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AdQuota;
import com.brarorio.nortemex.data.AppContextHolder;

import app.ads.RewardedAdGateway;
import app.config.CfgFlag;
import app.gallery.DismissClickListener;

import k5.Intrinsics;

public abstract class RewardUtils{
    /**
     * The reward listener posts the 90-second timeout on this handler, and the grant task cancels
     * it here.
     */
    public static final Handler mainHandler=new Handler(Looper.getMainLooper());

    public static final void incrementDailyCount(Context ctx){
        Intrinsics.e("ctx",ctx);
        if(EntitlementGate.canExportUnlimited(ctx))return;
            android.content.SharedPreferences sp=ctx.getSharedPreferences("app_ad_Preferences",Context.MODE_PRIVATE);
            Object o= AdQuota.lock;
            synchronized(o){
                // The date uses the default locale and time zone, so the day boundary follows
                // device settings.
                String today=new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis()));
                int counts=sp.getInt("ad_export_gif_counts",0);
                int next;
                // On the first call of a new day the counter resets to freeExportPerDay and the
                // date is saved.
                if(today.equals(sp.getString("last_ad_reward_update_time",""))){
                    next=Math.max(counts,0);
                }else{
                    sp.edit().putString("last_ad_reward_update_time",today).putInt("ad_export_gif_counts", AppContextHolder.freeExportPerDay).apply();
                    next= AppContextHolder.freeExportPerDay;
                }
                int old=next;
                // Example: with freeExportPerDay 3 and a stored 1 for today, 2 is written; a
                // stored 3 or more is left unchanged.
                if(next<AppContextHolder.freeExportPerDay){
                    sp.edit().putInt("ad_export_gif_counts",old+1).apply();
                }
            }
    }

    public static final void requireRewardedExport(m0_2 a,ExportFormat kind,Runnable onGranted){
        Intrinsics.e("activity",a);
        Intrinsics.e("kind",kind);
        // A finishing or destroyed activity gets neither the export nor the dialog.
        if(a.isFinishing()||a.isDestroyed())return;
        if(EntitlementGate.canExportUnlimited(a)){ onGranted.run(); return; }
        if(AdQuota.hasQuota(a)){ onGranted.run(); return; }
        RewardedAdGateway gw=RewardedAdGateway.instance;
        gw.getClass();
        if(!CfgFlag.rem){
            showToast(a,R.string.gate_quota_exhausted);
            return;
        }
        String string=a.getString(R.string.dialog_need_to_get_rewards);
        Intrinsics.d("getString(...)",string);
        Context c=a;
        int i=R.string.dialog_tips;
        RewardClickListener ok=new RewardClickListener(a,onGranted);
            int i2=R.string.dialog_get_rewards_yes;
            int i3=R.string.dialog_get_rewards_no;
            DismissClickListener no=new DismissClickListener(1);
                e3_2 b=new e3_2(c);
                f.e_2 i_2 = (f.e_2) b.i;
                i_2.d=i_2.a.getText(i);
                f.e_2 i_23 = (f.e_2) b.i;
                i_23.f=string;
                f.e_2 i_24 = (f.e_2) b.i;
                i_24.g=i_24.a.getText(i2);
                f.e_2 i_25 = (f.e_2) b.i;
                i_25.h=ok;
                f.e_2 i_26 = (f.e_2) b.i;
                i_26.i=i_26.a.getText(i3);
                f.e_2 i_27 = (f.e_2) b.i;
                i_27.j=no;
                // Only the dialog is shown here; onGranted runs later, through the positive
                // listener.
                b.h().show();
    }

    public static void showToast(Context c, int resId){
        Toast.makeText(c,c.getString(resId),Toast.LENGTH_SHORT).show();
        return;
    }
}

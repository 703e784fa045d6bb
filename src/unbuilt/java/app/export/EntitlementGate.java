/*
 * Decides locally whether a premium feature flag is active, using the tier, expiry, flag list and
 * a saved server time, all kept in one preferences file. It also copies remote quota settings into
 * shared static fields. Feature checks go through hasFlag, which reads the stored values and
 * estimates the current server time with serverNow. A flag counts only under an unexpired premium
 * tier whose last stored server timestamp is within the offline grace window.
 */
package app.export;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import com.brarorio.nortemex.data.AppContextHolder;

//------------------------------------------------------------------------------------------------  EntitlementGate
//有效权益的本地快路径判断

public abstract class EntitlementGate{
    private static final String PREF="app_entitlement_Preferences";
    private static final String KEY_TIER="tier";
    private static final String KEY_FLAGS="flags";
    private static final String KEY_EXPIRES="expires_at";
    private static final String KEY_SERVER_TS="server_ts";
    private static final String KEY_ELAPSED_MS="elapsed_ms";//写入 server_ts 时的 elapsedRealtimeMs

    /**
     * Seven days in seconds (604800); it is compared with second-based timestamps.
     */
    private static final long OFFLINE_GRACE_SECONDS=7*24*3600;
    public static final int ZERO =0;

    private static final Handler mainHandler=new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Runnable> listeners=new CopyOnWriteArrayList<>();


    /**
     * Any key missing from the JSON keeps its current value, because the existing field is passed
     * as the optInt default.
     */
    public static void applyQuotaConfig(org.json.JSONObject json){
        AppContextHolder.freeExportPerDay=json.optInt("free_export_per_day", AppContextHolder.freeExportPerDay);
        AppContextHolder.rewardPerVideo=json.optInt("reward_per_video", AppContextHolder.rewardPerVideo);
        AppContextHolder.dailyCap=json.optInt("daily_cap", AppContextHolder.dailyCap);
    }

    public static final boolean canExportHd(android.content.Context ctx){
        return hasFlag(ctx,"hd_export");
    }

    public static final boolean canExportUnlimited(android.content.Context ctx){
        return hasFlag(ctx,"unlimited_export");
    }


    public static boolean hasFlag(android.content.Context ctx,String flag){
        android.content.SharedPreferences sp=ctx.getSharedPreferences(PREF,android.content.Context.MODE_PRIVATE);
        if(!"premium".equals(sp.getString(KEY_TIER,"free"))) return false;
        long exp=sp.getLong(KEY_EXPIRES,0);
        if(exp<=0) return false;
        long now=serverNow(sp);
        if(now>=exp) return false;//已到期

        //离线宽限
        long ts=sp.getLong(KEY_SERVER_TS,0);
        // serverNow adds elapsed time to server_ts, so this difference is the seconds since the
        // server time was last stored; for example, 604801 seconds later the check fails until a
        // newer server time is saved.
        if(ts<=0 || (now-ts)>OFFLINE_GRACE_SECONDS) return false;

        try{
            // A malformed flag list is caught below and treated as holding no flags.
            org.json.JSONArray arr=new org.json.JSONArray(sp.getString(KEY_FLAGS,"[]"));
            for(int i=0;i<arr.length();i++) if(flag.equals(arr.optString(i))) return true;
        }catch(Throwable ignored){ }
        return false;
    }

    //当前服务器时间：用持久化的基准服务器时间 + 自上次记录以来经过的真实时间100% 用单调时钟，不可回拨, 首次(尚无基准)兜底用设备时间
    public static long serverNow(android.content.SharedPreferences sp){
        long base=sp.getLong(KEY_SERVER_TS,0);
        long baseElapsed=sp.getLong(KEY_ELAPSED_MS,0);
        // With no stored base, device wall-clock seconds are used, and hasFlag still fails its
        // server_ts check in that case.
        if(base<=0) return System.currentTimeMillis()/1000;
        // elapsedRealtime restarts from zero on reboot, so a negative delta is clamped to zero
        // below and the time freezes at the stored base.
        long delta=(android.os.SystemClock.elapsedRealtime()-baseElapsed)/1000;
        return base+ (delta>=0?delta:0);
    }

}

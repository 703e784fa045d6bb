/*
 * Keeps a per-day count of export rewards in the app_ad_Preferences file. The first read on a new
 * local day resets the count to AppGlobals.freeAdRewards, and each successful consume takes one
 * away.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AdRewardHelper {
    public static final Object lock = new Object();


    public static boolean consumeExportReward(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_ad_Preferences", 0);
        // The lock makes the read, the check and the decrement one step, so two callers cannot
        // both spend the last reward.
        synchronized (lock) {
            int refreshRewardCount = refreshRewardCount(sharedPreferences);
            if (refreshRewardCount <= 0) {
                return false;
            }
            sharedPreferences.edit().putInt("ad_export_gif_counts", refreshRewardCount - 1).apply();
            return true;
        }
    }

    public static int refreshRewardCount(SharedPreferences sharedPreferences) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        int count = sharedPreferences.getInt("ad_export_gif_counts", 0);
        // A negative stored count reads as 0. A stored day that differs from today, including no
        // stored day at all, triggers the reset.
        if (today.equals(sharedPreferences.getString("last_ad_reward_update_time", ""))) {
            return Math.max(count, 0);
        }
        sharedPreferences.edit().putString("last_ad_reward_update_time", today).putInt("ad_export_gif_counts", AppGlobals.freeAdRewards).apply();
        return AppGlobals.freeAdRewards;
    }
}

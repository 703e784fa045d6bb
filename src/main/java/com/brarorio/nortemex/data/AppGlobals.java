package com.brarorio.nortemex.data;

import com.brarorio.nortemex.SysApplication;

import java.util.ArrayList;

public abstract class AppGlobals {
    public static SysApplication app;
    /**
     * Strokes handed to the paint screen. openDraft replaces the contents.
     */
    public static final ArrayList pens = new ArrayList();
    public static final int gridSpan = 5;
    /**
     * Id of the draft currently open. DraftSaveTask matches against it.
     */
    public static long lastDraftId;
    /**
     * When the board screen was last created (NorteMexActivity.onCreate), epoch ms.
     */
    public static long createTime;
    public static int freeAdRewards = 3;
    public static int maxCachedDrafts = 5;
    public static int thumbnailSize = 12;
    /**
     * GIF generations per local day (prefs app_ad_Preferences gif_gen_day / gif_gen_count): the
     * count is reset to this on a new day, taken one per generation and given back on failure.
     */
    public static int gifDailyQuota = 5;

    public static android.content.Context getAppContext() {
        return app;
    }
}

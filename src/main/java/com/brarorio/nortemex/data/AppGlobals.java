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
    public static int freeAdRewards = 3;
    public static int maxCachedDrafts = 5;
    public static int thumbnailSize = 12;

    public static android.content.Context getAppContext() {
        return app;
    }
}

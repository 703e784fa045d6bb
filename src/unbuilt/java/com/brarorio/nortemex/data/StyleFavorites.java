/*
 * Holds the user's favourite style ids in memory, guarded by lock. loadFavorites parses the
 * comma-separated list stored in shared preferences, filters it and swaps the result into
 * favorites. It writes the cleaned list back when needed. getFavorites hands out copies.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.collections.CollectionUtil;
import app.gallery.AppLogger;
import app.text.LongParser;
import app.text.PathUtils;
import com.brarorio.nortemex.processor.StyleEffects;

import java.util.ArrayList;
import java.util.List;

public abstract class StyleFavorites {
    /**
     * Set by loadFavorites once a load has completed.
     */
    public static boolean favoritesLoaded;
    public static final Object lock = new Object();
    public static final ArrayList<Integer> favorites = new ArrayList<>();
    public static final ArrayList styleCache = new ArrayList();

    // Drops unparsable, disabled and duplicate ids; rewrites the stored list when anything changed
    public static void loadFavorites(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("app_sys_Preferences", 0);
        String string = sharedPreferences.getString("style_favorites", null);
        ArrayList arrayList = new ArrayList();
        int dropped = 0;
        if (string != null && string.length() != 0) {
            for (String str : (List<String>) PathUtils.split(string, String.valueOf((new char[]{','})[0]))) {
                Integer styleId = LongParser.parseIntOrNull(PathUtils.trim(str).toString());
                // Example: "3, 5,x,3" keeps [3, 5] if both styles are enabled and counts 2
                // dropped: "x" fails to parse, and the second 3 is a duplicate.
                if (styleId == null || !StyleEffects.isStyleEnabled(styleId) || arrayList.contains(styleId)) {
                    dropped++;
                } else {
                    arrayList.add(styleId);
                }
            }
        }
        boolean unchanged;
        synchronized (lock) {
            ArrayList previous = new ArrayList(favorites);
            ArrayList<Integer> current = favorites;
            current.clear();
            current.addAll(arrayList);
            favoritesLoaded = true;
            // The comparison shows whether this load changed what memory held; the first load
            // compares against an empty list.
            unchanged = previous.equals(current);
        }
        // The preference is rewritten only when something was dropped or the in-memory list
        // changed, and the write happens outside the lock.
        if (dropped <= 0 && unchanged) {
            return;
        }
        AppLogger.INSTANCE.d("StyleFavorites", "收藏清洗：丢弃 " + dropped + " 条（越界/已下线/重复），有效 " + arrayList.size() + " 条");
        sharedPreferences.edit().putString("style_favorites", CollectionUtil.joinToString(arrayList, ",", null, 62)).apply();
    }

    public static ArrayList getFavorites() {
        ArrayList arrayList;
        synchronized (lock) {
            // Callers get a copy, so they never hold the list that loadFavorites clears and
            // refills.
            arrayList = new ArrayList(favorites);
        }
        return arrayList;
    }
}

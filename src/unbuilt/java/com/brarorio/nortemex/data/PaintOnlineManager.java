/*
 * Keeps an in-memory list of online-board drafts and mirrors each one to a JSON file, plus an
 * optional PNG thumbnail, under the app's files directory. upsertDraft derives a draft id from the
 * board URL, replaces any draft with that id and writes the new one through saveDraft.
 * deleteDraftInfoById and setPublished find drafts by id: the first deletes their files through
 * deleteDraftFiles, and the second rewrites their JSON. The static URL helpers recognise board
 * links on two hosts and rewrite the www host to the regional one.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import app.loader.ContextTask;
import com.google.gson.Gson;
import app.widget.BoardWidgetUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaintOnlineManager {
    public static final PaintOnlineManager INSTANCE;
    /**
     * Newest first, because upsertDraft inserts at index 0. Each entry is cast to OnlineBoardItem
     * when read.
     */
    public ArrayList drafts;
    public ExecutorService executor;

    static {
        PaintOnlineManager paintOnlineManager = new PaintOnlineManager();
        paintOnlineManager.drafts = new ArrayList();
        paintOnlineManager.executor = Executors.newSingleThreadExecutor();
        INSTANCE = paintOnlineManager;
    }

    // First six characters of the last path segment of the URL
    public static String shortId(String url) {
        try {
            // getPath() is null for a URL without a path; the resulting NullPointerException is
            // caught and yields an empty string.
            String path = Uri.parse(url).getPath();
            // If no separator is found, lastIndexOf gives -1 and +1 = 0 keeps the whole path. A
            // segment "abcdefgh" becomes "abcdef", while "abc" is returned as is.
            String substring = path.substring(path.lastIndexOf(47) + 1);
            return substring.length() > 6 ? substring.substring(0, 6) : substring;
        } catch (Exception e) {
            return "";
        }
    }

    // Deletes everything inside the directory, leaving the directory itself
    public static void deleteRecursively(File file) {
        // listFiles() is null when the path is not a directory or cannot be read, which makes the
        // call a no-op.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                // Subdirectories are emptied first because File.delete() fails on a non-empty
                // directory.
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }
                child.delete();
            }
        }
    }

    public static void deleteDraftFiles(Context context, OnlineBoardItem onlineBoardItem) {
        try {
            // The JSON name is built exactly as in saveDraft, so the two must change together. A
            // null thumbPath makes new File throw, which is caught after the JSON delete has
            // already run.
            String dir = context.getFilesDir() + File.separator + onlineBoardItem.folder;
            new File(dir, "paint_online_" + onlineBoardItem.name + ".json").delete();
            new File(onlineBoardItem.thumbPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBoardUrl(String str) {
        if (str == null) {
            return false;
        }
        try {
            Uri parse = Uri.parse(str.trim());
            String host = parse.getHost();
            String path = parse.getPath();
            if (host != null) {
                // The regional host is parsed from a fixed board URL, and a null result becomes ""
                // so equalsIgnoreCase never sees null. Any parse failure falls through to false.
                String boardHost = Uri.parse("https://sg.paintboard.example/wbo/random").getHost();
                if (boardHost == null) {
                    boardHost = "";
                }
                // Either host needs a path starting with "/wbo/boards/": ".../wbo/boards/abc"
                // passes, while ".../wbo/random" does not. The scheme is not checked.
                if ((host.equalsIgnoreCase(boardHost) || host.equalsIgnoreCase("www.paintboard.example")) && path != null && path.startsWith("/wbo/boards/")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isAnonymousBoardUrl(String str) {
        // The exact anonymous URL matches before any parsing. Other forms must also pass
        // isBoardUrl and have a path ending in "/anonymous".
        if ("https://sg.paintboard.example/wbo/boards/anonymous".equals(str)) {
            return true;
        }
        if (!isBoardUrl(str)) {
            return false;
        }
        try {
            String path = Uri.parse(str.trim()).getPath();
            return path != null && path.endsWith("/anonymous");
        } catch (Exception ignored) {
            return false;
        }
    }

    // Rewrites the www host to the regional board host
    public static String normalizeBoardUrl(String str) {
        if (str == null) {
            return null;
        }
        try {
            String host = Uri.parse(str.trim()).getHost();
            if (host != null && host.equalsIgnoreCase("www.paintboard.example")) {
                String boardHost = Uri.parse("https://sg.paintboard.example/wbo/random").getHost();
                // Only the first "://host" is replaced, and only when the regional host parses and
                // differs. \Q...\E makes the dots in the host literal rather than regex wildcards.
                if (boardHost != null && !boardHost.equalsIgnoreCase(host)) {
                    return str.replaceFirst("://\\Q" + host + "\\E", "://" + boardHost);
                }
                return str;
            }
            return str;
        } catch (Exception ignored) {
            return str;
        }
    }

    // Writes the thumbnail (if any) and the draft's JSON file
    public static void saveDraft(Context context, OnlineBoardItem onlineBoardItem, Bitmap bitmap) {
        String folder = onlineBoardItem.folder;
        String name = onlineBoardItem.name;
        String thumbPath = onlineBoardItem.thumbPath;
        // No thumbnail is written when the bitmap is null, as in setPublished, or when the path is
        // missing or empty.
        if (bitmap != null && thumbPath != null && !thumbPath.isEmpty()) {
            File file = new File(thumbPath);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value has no effect. A failed write is
                    // printed and swallowed, and the JSON below is still written.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Throwable error) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(onlineBoardItem);
        String dir = context.getFilesDir() + File.separator + folder;
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // mkdir creates only one level, so a folder value with nested segments needs its
            // parents to exist already.
            dirFile.mkdir();
        }
        File jsonFile = new File(dir, "paint_online_" + name + ".json");
        try {
            FileOutputStream jsonStream = new FileOutputStream(jsonFile);
            try {
                // getBytes() uses the platform default charset.
                jsonStream.write(json.getBytes());
                jsonStream.flush();
                jsonStream.close();
            } catch (Throwable error) {
                try {
                    jsonStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void deleteDraftInfoById(Context context, long id) {
        boolean found = false;
        // Walking backwards keeps the indices of unvisited entries stable while removing, so every
        // draft with the id is removed, not just the first.
        for (int index = drafts.size() - 1; index >= 0; index--) {
            OnlineBoardItem onlineBoardItem = (OnlineBoardItem) drafts.get(index);
            if (onlineBoardItem != null && onlineBoardItem.id == id) {
                drafts.remove(index);
                deleteDraftFiles(context, onlineBoardItem);
                found = true;
            }
        }
        if (!found) {
            Log.w("PaintOnlineManager", "deleteDraftInfoById miss, id=" + id);
        }
    }

    // Drafts are keyed by the hash of the board path after "/boards/"; an existing draft is replaced
    public final void upsertDraft(Context context, String url, String thumbPath, Bitmap bitmap) {
        int hashCode;
        if (url != null && !url.isEmpty()) {
            try {
                String path = Uri.parse(url).getPath();
                int indexOf = path.indexOf("/boards/");
                if (indexOf != -1) {
                    path = path.substring(indexOf + 8);
                }
                hashCode = path.hashCode();
            } catch (Exception e) {
                e.printStackTrace();
                // A URL whose path is null throws above and falls back to hashing the full URL. A
                // null or empty URL gets id 0, so all such drafts share one id.
                hashCode = url.hashCode();
            }
        } else {
            hashCode = 0;
        }
        OnlineBoardItem existing = null;
        // Only the first draft with a matching id is replaced.
        for (int index = 0; index < drafts.size(); index++) {
            OnlineBoardItem onlineBoardItem = (OnlineBoardItem) drafts.get(index);
            if (onlineBoardItem.id == hashCode) {
                existing = onlineBoardItem;
                break;
            }
        }
        // The new item gets only the id, URL and thumbnail path; nothing else is copied from a
        // replaced draft.
        OnlineBoardItem onlineBoardItem = new OnlineBoardItem();
        onlineBoardItem.id = hashCode;
        onlineBoardItem.board.url = url;
        onlineBoardItem.thumbPath = thumbPath;
        if (existing != null) {
            this.drafts.remove(existing);
            deleteDraftFiles(context, existing);
        }
        saveDraft(context, onlineBoardItem, bitmap);
        this.drafts.add(0, onlineBoardItem);
    }

    // Returns 1 when published, 0 when unpublished, 2 when not found or 8 boards are already published
    public final int setPublished(Context context, long id, boolean published) {
        if (published) {
            // Publishing an id that is already published skips the cap, so re-publishing a draft
            // never returns 2 for this reason.
            boolean alreadyPublished = false;
            for (int index = 0; index < drafts.size(); index++) {
                OnlineBoardItem onlineBoardItem = (OnlineBoardItem) drafts.get(index);
                if (onlineBoardItem != null && onlineBoardItem.id == id && onlineBoardItem.published) {
                    alreadyPublished = true;
                    break;
                }
            }
            if (!alreadyPublished) {
                HashSet<Long> publishedIds = new HashSet<>();
                for (int index = 0; index < drafts.size(); index++) {
                    OnlineBoardItem onlineBoardItem = (OnlineBoardItem) drafts.get(index);
                    if (onlineBoardItem != null && onlineBoardItem.published) {
                        publishedIds.add(onlineBoardItem.id);
                    }
                }
                // The cap counts distinct published ids: with eight already published, publishing
                // a ninth returns 2 before any draft is touched. Unpublishing is never capped.
                if (publishedIds.size() >= 8) {
                    return 2;
                }
            }
        }
        boolean updated = false;
        // Every draft with the id is updated and its JSON is rewritten; the null bitmap leaves the
        // thumbnail file as it was.
        for (int index = 0; index < drafts.size(); index++) {
            OnlineBoardItem onlineBoardItem = (OnlineBoardItem) drafts.get(index);
            if (onlineBoardItem != null && onlineBoardItem.id == id) {
                onlineBoardItem.published = published;
                saveDraft(context, onlineBoardItem, null);
                updated = true;
            }
        }
        if (updated) {
            Context applicationContext = context.getApplicationContext();
            // The widget refresh is queued with the application context, and only when a draft
            // changed.
            BoardWidgetUpdater.EXECUTOR.execute(new ContextTask(applicationContext, 3));
            return published ? 1 : 0;
        }
        return 2;
    }
}

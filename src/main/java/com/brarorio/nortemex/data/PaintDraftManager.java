/*
 * Singleton holding the in-memory draft list and a single-thread executor for draft saves, plus
 * static helpers to open, save, delete and copy draft files. openDraft loads a draft's brush,
 * background and strokes into shared state and starts NorteMexActivity. saveDraft fills a
 * PaintDraftInfo from the live state and writes it as JSON under filesDir/accountId. deleteDraft
 * removes that JSON, the thumbnail's cache entry and the thumbnail file. Files are named
 * paint_draft_ plus updateTime plus .json, so save and delete must see the same accountId and
 * updateTime to reach the same file.
 */
package com.brarorio.nortemex.data;

import android.content.Context;
import android.content.Intent;

import app.core.BitmapLoader;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import background.BackgroundConfigStore;
import brush.BrushDefaults;
import stroke.BrushStroke;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaintDraftManager {
    public static final PaintDraftManager INSTANCE = new PaintDraftManager();
    public ArrayList<PaintDraftInfo> drafts;
    public ExecutorService executor;

    static {
        PaintDraftManager paintDraftManager = INSTANCE;
        paintDraftManager.drafts = new ArrayList<>();
        // One worker thread runs queued tasks one at a time, in the order they were submitted.
        paintDraftManager.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 载入草稿的画笔、背景和笔迹，然后打开绘画页面
     */

    public static void openDraft(Context ctx, PaintDraftInfo draftInfo) {
        // A null context, draft or PaintInfo returns before any shared state changes or any
        // activity starts.
        if (ctx == null || draftInfo == null) {
            return;
        }

        PaintDraftInfo.PaintInfo paintInfo = draftInfo.paintInfo;
        if (paintInfo == null) {
            return;
        }

        BrushInfoConfig brushInfoConfig = paintInfo.getBrushInfoConfig();
        if (brushInfoConfig != null) {
            // Only the resource, width and color are copied into the shared BrushDefaults.config
            // object; its other fields keep their previous values.
            BrushInfoConfig draftBrushHolder = BrushDefaults.config;

            draftBrushHolder.res = brushInfoConfig.res;
            draftBrushHolder.brushWidth = brushInfoConfig.brushWidth;
            draftBrushHolder.currColorInt = brushInfoConfig.currColorInt;

        }

        BackgroundInfoConfig bgInfoConfig = paintInfo.getBgInfoConfig();
        if (bgInfoConfig != null) {
            BackgroundConfigStore.save(bgInfoConfig);
        }

        // The shared pens list is cleared even when the draft has no strokes, so an earlier
        // drawing does not carry over.
        ArrayList arrayList = AppGlobals.pens;
        arrayList.clear();
        List<BrushStroke> lines = draftInfo.paintInfo.penList;
        if (lines != null) {
            arrayList.addAll(lines);
        }

        // Recording the id lets the next DraftSaveTask replace this draft instead of adding
        // another one.
        AppGlobals.lastDraftId = draftInfo.id;

        ctx.startActivity(new Intent(ctx, NorteMexActivity.class));
    }

    /**
     * Returns true once the whole source has been copied, and false if opening, reading or writing
     * throws. An existing target is deleted first.
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(sourceFile);
            fileOutputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Empties dir depth first, deleting each nested folder after its contents. The dir itself is
     * kept.
     */
    public static void deleteDirectory(File dir) {
        File[] subFiles = dir.listFiles();
        if (subFiles != null) {
            for (File subFile : subFiles) {
                if (subFile.isDirectory()) {
                    deleteDirectory(subFile);
                }
                subFile.delete();
            }
        }
    }


    public static void deleteDraft(Context context, PaintDraftInfo paintDraft) {

        try {
            // An exception at any step skips the steps after it and is only printed.
            String accountPath = context.getFilesDir() + File.separator + paintDraft.accountId;

            //先删除json文件
            File paintJsonFile = new File(accountPath, "paint_draft_" + paintDraft.updateTime + ".json");
            paintJsonFile.delete();

            //删除缓存图片
            BitmapLoader loader = BitmapLoader.INSTANCE;
            String cacheKey = paintDraft.thumbImagePath;
            loader.cache.remove(cacheKey);

            //删除缩略图
            File thumbFile = new File(paintDraft.thumbImagePath);
            thumbFile.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void saveDraft(NorteMexActivity activity, PaintDraftInfo paintDraft, String thumbPath, BrushInfoConfig brushInfo, BackgroundInfoConfig backgroundInfo, ArrayDeque lines) {
        String accountId = paintDraft.accountId;
        String updateTime = paintDraft.updateTime;
        paintDraft.thumbImagePath = thumbPath;
        PaintDraftInfo.PaintInfo paintInfo = paintDraft.paintInfo;
        paintInfo.bgInfo = backgroundInfo;
        paintInfo.curBrushInfo = brushInfo;
        // The stroke list is cleared and then refilled from the queue in the queue's iteration
        // order, so it holds exactly the strokes passed in.
        paintInfo.penList.clear();

        Iterator it = lines.iterator();
        while (it.hasNext()) {
            paintDraft.paintInfo.penList.add((BrushStroke) it.next());
        }

        com.google.gson.Gson jsonUtil = new com.google.gson.Gson();
        String json = jsonUtil.toJson(paintDraft);

        StringBuilder saveDirBuilder = new StringBuilder();
        saveDirBuilder.append(activity.getFilesDir());
        String separator = File.separator;
        saveDirBuilder.append(separator);
        String myAccountId = accountId;
        saveDirBuilder.append(myAccountId);
        File saveDir = new File(saveDirBuilder.toString());
        if (!saveDir.exists()) {
            // mkdir creates only the last folder, which is enough because the app's filesDir
            // already exists.
            saveDir.mkdir();
        }

        String jsonFileName = "paint_draft_" + updateTime + ".json";
        File jsonFile = new File(saveDir, jsonFileName);

        try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
            // A write failure is printed and is not reported to the caller.
            fos.write(json.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}

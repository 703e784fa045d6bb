/*
 * Draft record that saveDraft serializes with Gson into a paint_draft_ JSON file. It holds an id,
 * an account folder name, the HHmmss-MMddyyyy updateTime that names the file, the thumbnail path,
 * and a PaintInfo with the background, brush and strokes. Both constructors stamp a fresh id and
 * updateTime, so a copy made with the second constructor is a separate draft with its own file
 * name.
 */
package com.brarorio.nortemex.data;

import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import stroke.BrushStroke;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaintDraftInfo {
    /**
     * DraftSaveTask matches this against AppGlobals.lastDraftId.
     */
    public long id = 0;

    /**
     * 当前正在使用的账户id
     */
    public String accountId = "public";

    /**
     * 更新时间
     */
    public String updateTime;


    /**
     * 缩略图文件路径
     */
    public String thumbImagePath;

    public PaintInfo paintInfo;

    public PaintDraftInfo() {
        id = System.currentTimeMillis();
        updateTime = makeUpdateTime();
        // Overrides the field default, so new drafts are filed under the unknown folder, which is
        // the same folder ThumbnailSaveTask writes thumbnails into.
        accountId = "unknown";
        paintInfo = new PaintInfo();
        paintInfo.penList = new ArrayList<>();
    }

    public static String makeUpdateTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss-MMddyyyy", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public PaintDraftInfo(PaintDraftInfo draftInfo) {
        id = System.currentTimeMillis();
        updateTime = makeUpdateTime();
        accountId = "unknown";
        // The path is shared rather than copied, so the original and the copy point at the same
        // image file.
        thumbImagePath = draftInfo.thumbImagePath;

        paintInfo = new PaintInfo();
        // The brush and background objects are shared with the source. The stroke list is new but
        // holds the same stroke objects.
        paintInfo.curBrushInfo = draftInfo.paintInfo.curBrushInfo;
        paintInfo.bgInfo = draftInfo.paintInfo.bgInfo;
        paintInfo.penList = new ArrayList<>();
        paintInfo.penList.addAll(draftInfo.paintInfo.penList);
    }

    public static class PaintInfo {

        /**
         * Object-typed. Read these through getBgInfoConfig and getBrushInfoConfig, which convert
         * values of other types with Gson.
         */
        public Object bgInfo;
        public Object curBrushInfo;

        public List<BrushStroke> penList = new ArrayList<>();

        /**
         * Returns bgInfo directly when it is already a BackgroundInfoConfig, and null when it is
         * null. Anything else is written out with Gson and read back as a new object on each call,
         * so edits to the result do not reach bgInfo.
         */
        public BackgroundInfoConfig getBgInfoConfig() {

            if (bgInfo instanceof BackgroundInfoConfig) {
                return (BackgroundInfoConfig) bgInfo;
            } else {
                if (bgInfo != null) {
                    com.google.gson.Gson jsonUtil = new com.google.gson.Gson();
                    String bgStr = jsonUtil.toJson(bgInfo);
                    return (BackgroundInfoConfig) jsonUtil.fromJson(bgStr, BackgroundInfoConfig.class);
                }

                return null;
            }
        }

        public BrushInfoConfig getBrushInfoConfig() {

            // Same rule as getBgInfoConfig: a BrushInfoConfig is returned as it is, null stays
            // null, and anything else goes through a Gson round trip into a new object.
            if (curBrushInfo instanceof BrushInfoConfig) {
                return (BrushInfoConfig) curBrushInfo;
            } else {
                if (curBrushInfo != null) {
                    com.google.gson.Gson jsonUtil = new com.google.gson.Gson();
                    String bgStr = jsonUtil.toJson(curBrushInfo);
                    return (BrushInfoConfig) jsonUtil.fromJson(bgStr, BrushInfoConfig.class);
                }

                return null;
            }
        }

    }

}

/*
 * A vertical layout with a list of detected drawing objects above two buttons, one to add a
 * sticker and one to refresh. detectObjects asks native code for objects, and ObjectDetectCallback
 * and ObjectTaskRunnable then replace the list with the results. clipObjects asks native code to
 * clip one rectangle and posts a 6 second timeout that shares a flag with the clip callback.
 * addObject inserts a single entry. The setters only store listeners on fields or on the adapter.
 */
package com.brarorio.nortemex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.DebugLogger;
import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.MultiActionRunnable;
import com.brarorio.nortemex.object.DetectObjectInfo;
import overlay.EditEventDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 手绘对象列表，底部带添加贴纸和刷新按钮
 */
public class ObjectImageListView extends LinearLayout implements EditEventDelegate {
    /**
     * Once filled, adapter.items always ends with one add item, with object entries before it;
     * getObjectList and addObject rely on that order.
     */
    public final DetectObjectAdapter adapter;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that creates the
     * view; native results and the clip timeout run there.
     */
    public final Handler handler = new Handler();
    public BrushListener refreshListener;
    public ObjectEditDelegate addStickerListener;
    public ClipExportListener clipFallbackProvider;
    public static final int DEFAULT_MODE = 0;

    public final RecyclerView recyclerView;

    public ObjectImageListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.setOrientation(VERTICAL);
        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DetectObjectAdapter();
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Zero height with weight 1 lets the list take whatever height the two buttons leave.
        LayoutParams frameLp =
                new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        addView(recyclerView, frameLp);

        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ImageButton addSticker = new ImageButton(context);
        addSticker.setImageResource(R.drawable.svg_new_sticker);
        addSticker.setScaleType(ImageView.ScaleType.CENTER);
        this.addView(addSticker, lp);
        // Both buttons use one listener class, told apart by index: 0 for add sticker and 1 for
        // refresh.
        addSticker.setOnClickListener(new ObjectListClickListener(this, 0));

        ImageButton refresh = new ImageButton(context);
        refresh.setImageResource(R.drawable.svg_refresh);
        refresh.setScaleType(ImageView.ScaleType.CENTER);
        this.addView(refresh, lp);
        refresh.setOnClickListener(new ObjectListClickListener(this, 1));
    }

    public final void addObject(DetectObjectInfo info) {
        List<DetectObjectInfo> items = adapter.getItems();
        // Adding the trailing add item first keeps insertAt at 0 or above when the list is empty.
        if (items.isEmpty()) {
            adapter.addPlaceholderItem();
        }
        // 插在末尾的添加项之前
        int insertAt = items.size() - 1;
        DebugLogger.writeLog("ANIM", "addObject: listSize=" + items.size() + " insertAt=" + insertAt);
        items.add(insertAt, info);
        adapter.setSelectedPosition(insertAt);
    }

    public final void detectObjects() {
        String targetDirectory =
                getContext().getCacheDir().getAbsolutePath() + File.separator + "objects";
        File object_dir = new File(targetDirectory);
        // An existing directory is emptied first, so old object files don't mix with new results;
        // only its direct files are deleted.
        if(!object_dir.exists()) {
            object_dir.mkdirs();
        } else {
            File[] objs = object_dir.listFiles();
            for (File file : objs) {
                file.delete();
            }
        }
        NorteMexNative.IObjectDetectCallBack callBack = new ObjectDetectCallback(this);
        // Returns before results arrive; ObjectDetectCallback posts them back through handler.
        NorteMexNative.glDetectObjectsFromWhiteboardDrawings(targetDirectory, 0.5f, callBack);
    }

    /**
     * 手动框选裁剪对象。
     */
    public final void clipObjects(Rect clipRect) {
        String targetDirectory =
                getContext().getCacheDir().getAbsolutePath() + File.separator + "objects";
        long requestTime = System.currentTimeMillis();
        // A one-element array, so the clip callback and the timeout runnable share one mutable
        // flag.
        final boolean[] received = new boolean[] { false };
        DebugLogger.writeLog("ANIM", "diyClip request: rect=" + clipRect.toShortString());
        NorteMexNative.IObjectDetectCallBack callBack =
                new ObjectClipCallback(this, received, requestTime, clipRect);
        NorteMexNative.glClipObjectsFromWhiteboardDrawings(
                targetDirectory, clipRect, null, callBack);

        MultiActionRunnable timeout = new MultiActionRunnable(
                this, received, new Rect(clipRect), 7);
        // Posted 6000 ms after the request whatever the native call does, carrying the shared
        // flag.
        handler.postDelayed(timeout, 6000);
    }

    /**
     * Returns null when no provider is set, when exportClipFile gives no path, or when anything
     * throws.
     */
    public final DetectObjectInfo fallbackClip(Rect clipRect) {
        ClipExportListener dialogCallback = clipFallbackProvider;
        try {
            if (dialogCallback == null) return null;
            String imagePath = dialogCallback.exportClipFile(clipRect);
            if (imagePath == null) return null;
            // Epoch time in seconds fills the first field. Example: a Rect from (10, 20) to (110,
            // 70) gives left 10, top 20, width 100 and height 50.
            int timeSec = (int) (System.currentTimeMillis() / 1000);
            return new DetectObjectInfo(timeSec, clipRect.left, clipRect.top,
                    clipRect.width(), clipRect.height(), imagePath);
        } catch (Throwable e) {
            DebugLogger.logException("ANIM", "fallbackClip failed", e);
            return null;
        }
    }

    public List<DetectObjectInfo> getObjectList() {
        List<DetectObjectInfo> list = adapter.getItems();
        // A list of 0 or 1 entries holds no objects, since a lone entry is the trailing add item.
        if(list.size() <= 1) { // only add button no item
            return new ArrayList<>();
        }
        // Returns a copy without the trailing add item, so callers can change it without touching
        // the adapter.
        return new ArrayList<DetectObjectInfo>(list.subList(0, list.size() - 1));
    }

    public void setClipFallbackProvider(ClipExportListener provider) {
        clipFallbackProvider = provider;
    }

    public void setOnObjItemClickListener(ObjectSelectDelegate listener) {
        adapter.listener = listener;
    }

    public void setObjectList(List<DetectObjectInfo> dataset) {
        List<DetectObjectInfo> items = adapter.getItems();
        items.clear();
        // A null dataset leaves only the add item, which then becomes the selected position 0.
        if (dataset != null) {
            items.addAll(dataset);
        }
        // The add item must come after all objects, since addObject and getObjectList rely on it
        // being last.
        adapter.addPlaceholderItem();
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
        adapter.setSelectedPosition(0);
    }

    public void setOnRereshDetectedObjectsListener(BrushListener listener) {
        this.refreshListener = listener;
    }

    public void setOnAddStickerListener(ObjectEditDelegate listener) {
        this.addStickerListener = listener;
    }
}

/*
 * Runs one of three tasks chosen by kind, with two untyped payloads cast to match that kind. Kind
 * 0 exports an ObjectAnimateMenu's objects to a PNG and then posts kind 2 to the UI thread. Kind 1
 * shows detection results in an ObjectImageListView, and any other kind handles the exported file.
 * Callers must pass payload types that match the kind.
 */
package com.brarorio.nortemex.widget;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.core.StorageUtil;
import app.reward.Entitlement;
import app.reward.RewardGate;
import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.object.ObjectActionInfo;

import java.io.File;
import java.util.List;

/**
 * 带两个 payload 的通用 Runnable，kind 区分不同任务。
 */
public final class ObjectTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ObjectTaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        Object a = first;
        Object b = second;
        switch (kind) {
            case 0: {
                // 把对象导出为 PNG，完成后回到 UI 线程处理结果
                ObjectAnimateMenu menu = (ObjectAnimateMenu) a;
                ObjectActionInfo[] infos = (ObjectActionInfo[]) b;
                // The file is named with the current time in milliseconds, inside the DCIM folder
                // from StorageUtil.
                String pngPath = StorageUtil.getDcimPath(menu.getContext()) + File.separator + System.currentTimeMillis() + ".png";
                Context ctx = menu.getContext();
                int storedRatio = ctx.getSharedPreferences("app_runtime_Preferences", Context.MODE_PRIVATE).getInt("gif_ratio", 4);
                boolean hd = Entitlement.hasHdExport(ctx);
                // Without HD export the divisor is at least 4. Example: a stored ratio of 2 gives
                // scale 0.5 with HD and 0.25 without, and the default 4 gives 0.25 either way.
                int exportRatio = hd ? storedRatio : Math.max(storedRatio, 4);
                NorteMexNative.glDrawObjectsToPng(pngPath, 1f / exportRatio, infos, new ObjectAnimateMenuProgressCallback());
                Activity act = menu.activity;
                if (null != act) {
                    // The follow-up is posted only after glDrawObjectsToPng returns; a null
                    // activity skips it.
                    act.runOnUiThread(new ObjectTaskRunnable(2, menu, pngPath));
                }
                break;
            }
            case 1: {
                // 把自动检测得到的对象批量写入列表。
                ObjectImageListView view = ((ObjectDetectCallback) a).owner;
                List<DetectObjectInfo> objects = (List<DetectObjectInfo>) b;
                // A null list means nothing was found; an empty list still replaces the list,
                // leaving only the add item.
                if(objects == null) {
                    Toast.makeText(view.getContext(), R.string.object_detect_nothing,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String tips = view.getContext().getString(
                            R.string.object_detect_some_objects, objects.size());
                    Toast.makeText(view.getContext(), tips, Toast.LENGTH_SHORT).show();
                    view.setObjectList(objects);
                }
                break;
            }
            default: {
                ObjectAnimateMenu menu = (ObjectAnimateMenu) a;
                String dstPath = (String) b;
                File dstFile = new File(dstPath);
                // An existing file is passed to StorageUtil.scanFile and a success toast is shown.
                if (dstFile.exists()) {
                    StorageUtil.scanFile(menu.getContext(), dstFile);
                    Toast.makeText(menu.getContext(), R.string.generate_png_tips_successed, Toast.LENGTH_SHORT).show();
                } else {
                    RewardGate.countDailyExport(menu.getContext());
                }
                break;
            }
        }
    }
}

/*
 * Saves the current styled result into the gallery, then asks the media library to scan it. When
 * openAfterSave is true, it also stores the saved file as the centered background image in the
 * shared background config and launches NorteMexActivity. A success or failure message is shown
 * through the service afterwards.
 */
package com.brarorio.nortemex.floatview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.internal.ads.cl;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;

import background.BackgroundConfigStore;
import background.BackgroundType;
import app.export.RewardUtils;
import app.gallery.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;

/**
 * Runs on a worker thread. It writes the current result to DCIM as NorteMex_<millis>.png, so
 * names do not collide between saves.
 */
public final class SaveImageTask implements Runnable {

    public final FloatingWindowService service;
    public final boolean openAfterSave;

    public SaveImageTask(FloatingWindowService service, boolean openAfterSave) {
        this.service = service;
        this.openAfterSave = openAfterSave;
    }

    @Override
    public final void run() {
        FloatingWindowService f = service;
        int flags = FloatingWindowService.NO_FLAGS;

        try {
            // 相机胶卷输出路径
            String galleryPath = StorageUtils.getDcimPath(f) + File.separator + "NorteMex_" + System.currentTimeMillis() + ".png";

            // 保存到相册
            File outputFile = new File(galleryPath);
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // On API 26 and later, the source file currentImagePath, the target path and
            // REPLACE_EXISTING go to cl.t. Older versions instead encode currentBitmap as PNG, so
            // each branch needs its own field set on the service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                cl.t(new File(f.currentImagePath).toPath(), outputFile.toPath(),
                        new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
            } else {
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    f.currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    // The stream is closed in finally even when compress or flush throws.
                    fos.close();
                }
            }

            // 通知媒体库刷新
            StorageUtils.scanMediaFile(f, outputFile);

            if (openAfterSave) {
                BackgroundInfoConfig config = BackgroundConfigStore.config;

                // 设置背景
                config.setCurrType(BackgroundType.ImageCenter);
                // The background is stored as a file URI string of the new gallery copy.
                config.setCurrImgPath(Uri.fromFile(outputFile).toString());
                BackgroundConfigStore.save(config);

                // 启动应用
                Intent intent = new Intent(f, NorteMexActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                f.startActivity(intent);
            }

            f.showMessage(R.string.effect_tips_img_save_to_albums);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here; it increments the daily count and shows the failure
            // message.
            RewardUtils.incrementDailyCount(f);
            f.showMessage(R.string.effect_tips_failed_save);
        }
    }
}

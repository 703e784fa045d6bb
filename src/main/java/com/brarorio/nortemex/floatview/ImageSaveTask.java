/*
 * Runs on a worker thread to save the current styled result into DCIM. It then registers the file
 * with the media scanner and shows a tip for the outcome. The apply variant also records the saved
 * file's URI in the background config, persists it, and brings NorteMexActivity forward.
 */
package com.brarorio.nortemex.floatview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import app.core.StorageUtil;
import app.reward.RewardGate;
import apicompat.SystemCompatHelper;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.paint.BackgroundInfoConfig;
import background.BackgroundConfigStore;
import background.BackgroundType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;

/**
 * Writes the styled result to the DCIM folder; with bSaveToAlbum it also makes that file the
 * ImageCenter background and opens NorteMexActivity.
 */
public final class ImageSaveTask implements Runnable {
    public final boolean bSaveToAlbum;
    public final FloatingWindowService service;

    public ImageSaveTask(FloatingWindowService service, boolean bSaveToAlbum) {
        this.service = service;
        this.bSaveToAlbum = bSaveToAlbum;
    }

    @Override
    public final void run() {
        FloatingWindowService service = this.service;
        File file;
        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            // The millisecond timestamp gives one name per save, e.g. NorteMex_<millis>.png.
            String fileName = "NorteMex_" + timeStamp + ".png";
            String albumPath = StorageUtil.getDcimPath(service) + File.separator + fileName;

            file = new File(albumPath);
            File parentDir = file.getParentFile();
            // The DCIM subfolder is created when absent; the result of mkdirs is not checked, so a
            // failure shows up as an IOException on write.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // On Android O and later the styled file is copied as is and any same-named file is
            // replaced; older versions re-encode sourceBitmap as PNG, where the quality value has
            // no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SystemCompatHelper.copyFile(new File(service.styledImagePath).toPath(), file.toPath(),
                        new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
            } else {
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    service.sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    // Closing in finally releases the stream even if compress throws.
                    outputStream.close();
                }
            }

            // Scanning makes the new file show in the gallery.
            StorageUtil.scanFile(service, file);
        } catch (IOException e) {
            e.printStackTrace();
            RewardGate.countDailyExport(service);
            service.showTip(R.string.effect_tips_failed_save);
            return;
        }

        boolean currentThreadBSaveToAlbum = this.bSaveToAlbum;
        if (currentThreadBSaveToAlbum) {
            // The background points at the saved DCIM copy, not at styledImagePath, and is
            // persisted before the activity opens.
            BackgroundInfoConfig config = BackgroundConfigStore.config;
            config.setCurrType(BackgroundType.ImageCenter);
            // 设置当前背景图片路径
            config.setCurrImgPath(Uri.fromFile(file).toString());
            // 持久存储更新到本地
            BackgroundConfigStore.save(config);

            // 进入到主界面
            Intent intent = new Intent(service, NorteMexActivity.class);
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        }

        // Shown after both plain saves and apply-saves.
        service.showTip(R.string.effect_tips_img_save_to_albums);
    }
}

/*
 * Entry points that send an image, GIF or video to review through ImageUploader. Each refuses when
 * the publishing flag is set or PublishConfig.uploadEnabled is off. Otherwise it prepares a file
 * in the cache directory with its SHA-256 hash, sets publishing, and hands off to
 * ImageUploader.submitForReview with a callback object that carries the file, tag, hash, context
 * and caller's callback. Failures before hand-off report false either directly on the calling
 * thread or through FailureToastTask on the main thread.
 */
package app.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gallery.AppLogger;
import app.media.VideoUploadCallback;
import app.upload.PublishUploadCallback;

import com.brarorio.nortemex.SysApplication;
import com.brarorio.nortemex.data.AppContextHolder;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * 社区上传发布入口：压缩/GIF → 审核上传。
 * <p>
 * 上传需远程开关打开，且同一时间只允许一个发布流程。
 * </p>
 */
public final class PublishManager {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Shared by both entry points as a one-at-a-time guard; once a submission is handed off, this
     * class does not clear it.
     */
    public static volatile boolean publishing = false;


    /**
     * 提交审核：GIF 原样复制（不超过 10MB），静图压缩后上传；准备失败时提示并回调 false。
     */
    public static void publish(
            @NonNull String sourcePath,
            @NonNull String styleTag,
            boolean isGif,
            @Nullable Function1<? super Boolean, ?> callback
    ) {
        AppLogger.INSTANCE.d("PUB", "publish enter animated=" + isGif + " path=" + sourcePath
                + " publishing=" + publishing + " enabled=" + PublishConfig.uploadEnabled);
        boolean refused;
        // Check and set happen under one lock, so two concurrent publish calls cannot both get
        // past it.
        synchronized (PublishManager.class) {
            refused = publishing || !PublishConfig.uploadEnabled;
            if (!refused) publishing = true;
        }
        if (refused) {
            if (callback != null) callback.invoke(false);
            return;
        }
        SysApplication context = AppContextHolder.appContext;
        x4.b_2 prepared;
        if (isGif) {
            try {
                File gifFile = new File(sourcePath);
                // 10 * 1024 * 1024 = 10,485,760 bytes; a missing, empty or larger GIF counts as a
                // failed preparation.
                if (gifFile.exists() && gifFile.length() != 0L && gifFile.length() <= 10 * 1024 * 1024) {
                    File uploadFile = new File(AppContextHolder.appContext.getCacheDir(),
                            "upload_" + System.currentTimeMillis() + ".gif");
                    h5.k_2.l0(gifFile, uploadFile);
                    // The hash is computed over uploadFile, the cache-directory file that is
                    // actually submitted.
                    String gifHash = ImageUploader.sha256Of(uploadFile);
                    prepared = new x4.b_2(uploadFile, gifHash);
                } else {
                    prepared = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                prepared = null;
            }
        } else {
            // A null result from compressToUpload takes the same toast path as a rejected GIF.
            prepared = ImageUploader.compressToUpload(sourcePath);
        }
        AppLogger.INSTANCE.d("PUB", "prepared=" + (prepared != null));
        if (prepared == null) {
            // The flag is cleared before posting, so a retry started from the toast's callback is
            // not refused.
            publishing = false;
            mainHandler.post(new FailureToastTask(context, callback, 0));
            return;
        }

        // The flag is set together with the guard check, so preparation failures reset it above.
        publishing = true;
        File result = (File) prepared.h;
        String hash = (String) prepared.i;
        // After the hand-off this method reports nothing itself; the caller's callback travels
        // inside PublishUploadCallback.
        ImageUploader.submitForReview(result, null, styleTag, hash, new PublishUploadCallback(result, styleTag, hash, context, callback, 16));
    }

    /**
     * 视频发布：不超过 4.5MB 的视频复制到缓存目录后上传，并附带抽帧封面（抽帧失败则不带封面）。
     */
    public static void publishVideo(String videoPath, String tag, Function1<? super Boolean, ?> onComplete) {
        AppLogger.INSTANCE.d("PUB", "publishVideo enter path=" + videoPath
                + " publishing=" + publishing + " enabled=" + PublishConfig.uploadEnabled);
        // A refusal here reports false synchronously and shows no toast.
        if (publishing || !PublishConfig.uploadEnabled) {
            if (onComplete != null) onComplete.invoke(false);
            return;
        }
        Context ctx = AppContextHolder.appContext;
        java.io.File videoFile = new java.io.File(videoPath);
        if (!videoFile.exists() || videoFile.length() == 0) {
            if (onComplete != null) onComplete.invoke(false);
            return;
        }
        // 4608 * 1024 = 4,718,592 bytes (4.5 MiB); a larger file gets the too-large toast and
        // leaves publishing unset.
        if (videoFile.length() > 4608 * 1024) {
            mainHandler.post(new FailureToastTask(ctx, onComplete, 1));
            return;
        }
        // Setting the flag only after every size check means the early returns above never have to
        // clear it.
        publishing = true;

        // 复制到 cacheDir
        java.io.File cacheDir = ctx.getCacheDir();
        java.io.File uploadFile = new java.io.File(cacheDir, "upload_" + System.currentTimeMillis() + ".mp4");
        String sha256;
        try {
            h5.k_2.l0(videoFile, uploadFile);
            sha256 = ImageUploader.sha256Of(uploadFile);
        } catch (Throwable t) {
            t.printStackTrace();
            // A failed copy or hash deletes the partial copy and clears the flag before reporting
            // false.
            uploadFile.delete();
            publishing = false;
            if (onComplete != null) onComplete.invoke(false);
            return;
        }

        // 抽取一帧作为封面（长边不超过 720px）
        java.io.File coverFile = null;
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            // Frames are read from the original path, not from the cache copy.
            mmr.setDataSource(videoPath);
            Bitmap frame = mmr.getFrameAtTime();
            if (frame != null) {
                int maxDim = Math.max(frame.getWidth(), frame.getHeight());
                // Keeping the dimension at least 1 stops the division below from producing
                // infinity.
                if (maxDim < 1) maxDim = 1;
                float scale = 720f / maxDim;
                // A 1920x1080 frame gets 720/1920 = 0.375 and becomes a 720x405 cover; Math.max(1,
                // …) keeps each side at least one pixel.
                Bitmap compressed = scale < 1f
                        ? Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
                                Math.max(1, (int) (frame.getHeight() * scale)), true)
                        : frame;
                java.io.File cover = new java.io.File(ctx.getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(cover)) {
                    compressed.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                if (compressed != frame) compressed.recycle();
                // Both bitmaps are recycled only when scaling made a copy; an unscaled frame is
                // not recycled here.
                if (compressed != frame) frame.recycle();
                coverFile = cover;
            }
        } catch (Throwable t) {
            // Cover failures are swallowed and leave coverFile null, so the video is submitted
            // without a cover.
            t.printStackTrace();
        } finally {
            // release runs on every path, and any error it throws is ignored.
            try { mmr.release(); } catch (Throwable ignored) {}
        }

        final java.io.File finalUploadFile = uploadFile;
        final java.io.File finalCoverFile = coverFile;
        // The cover may be null here; the outcome is then reported through VideoUploadCallback,
        // not by this method.
        ImageUploader.submitForReview(finalUploadFile, finalCoverFile, tag, sha256,
                new VideoUploadCallback(finalCoverFile, finalUploadFile, tag, sha256, ctx, onComplete, 3));
    }

}

/*
 * Runs one of fifteen deferred actions chosen by the integer kind. For each action it casts target
 * and payload to the types that action needs, then returns. Kinds 0 through 7 hand off to methods
 * on other classes. The other kinds do their work here: running a block under a ScopeGuard,
 * queuing or trimming analytics events under the shared Analytics.lock, showing a GIF generation
 * result, showing a tagged toast, and confirming a whiteboard export. Any kind outside 0–13,
 * negatives included, goes to the export branch. The private entriesInside helper keeps unzipped
 * sticker files inside their own folder.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.b0_2;
import androidx.activity.p_2;
import androidx.fragment.app.m0_2;

import com.google.android.gms.internal.ads.cb;
import com.google.android.gms.internal.ads.s3_2;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.data.AdQuota;
import com.brarorio.nortemex.data.AppContextHolder;
import com.brarorio.nortemex.gif.GifFactoryActivity;
import com.brarorio.nortemex.home.DiscoverFragment;
import com.brarorio.nortemex.home.MotionStudioActivity;
import com.brarorio.nortemex.home.StylePanelController;
import com.brarorio.nortemex.home.StyleWorkshopActivity;
import com.brarorio.nortemex.home.StyleWorkshopActivity$executeRandomApply$1$1;
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment;

import f.ScopeGuard;

import l4.RewardedAdGateway;

import livephoto.GifSaveClickListener;

import app.export.ExportFormat;
import app.export.RewardUtils;
import app.gallery.AppLogger;
import app.gallery.StorageUtils;
import app.service.IntCompareUtils;

import n4.Analytics;
import n4.AnalyticsEvents;
import n4.AnalyticsTask;

import r5.PathUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 按 {@link #kind} 分派的 Runnable，{@link #target} 与 {@link #payload} 的含义随 kind 而定。
 */
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run(). Values 0–13 have their own case, and every other value goes to
     * the whiteboard export branch, so an unexpected kind fails there with a ClassCastException on
     * target.
     */
    public final int kind;
    /**
     * Each branch casts target to a different type, so it must match what that kind expects. For
     * example, kind 12 expects a cb, kind 13 a String tag, and the default branch a
     * WhiteboardResultDialogFragment.
     */
    public final Object target;
    /**
     * Each branch casts payload to a different type, so it must match what that kind expects. For
     * example, kind 8 expects a Runnable, kind 10 a JSONObject, kind 12 the GifFactoryActivity,
     * and the default branch a file path.
     */
    public final Object payload;

    /**
     * Stores the three values unchecked; a wrong combination only shows up as a ClassCastException
     * when run() is called.
     */
    public TaskRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Each case ends in its own return, so exactly one branch runs per call and nothing falls
     * through to the next case.
     */
    @Override
    public void run() {
        // Cases 0 through 7 need no logic of their own and only forward target and payload to the
        // named method.
        switch (kind) {
            case 0:
                (( s3_2) target).b((Typeface) payload);
                return;
            case 1:
                p_2._access$addObserverForBackInvoker((m0_2) target, (b0_2) payload);
                return;
            case 2:
                DiscoverFragment.MpBridge.launchActivity((DiscoverFragment.MpBridge) target, (Class) payload);
                return;
            case 3:
                MotionStudioActivity.toString((MotionStudioActivity) target, (String) payload);
                return;
            case 4:
                MotionStudioActivity.loadMotionIntoPreview((MotionStudioActivity) target, (j5.a_2) payload);
                return;
            case 5:
                StylePanelController.setupCatLabel((StylePanelController) target, (View) payload);
                return;
            case 6:
                StyleWorkshopActivity.applyCheckedWithProgress((StyleWorkshopActivity) target, (j5.a_2) payload);
                return;
            case 7:
                (( StyleWorkshopActivity$executeRandomApply$1$1) target).onProgress(0, ((int[]) payload).length);
                return;
            case 8:
                ScopeGuard sg = (ScopeGuard) target;
                Runnable block = (Runnable) payload;
                // getClass() on a null guard throws NullPointerException here, before the block
                // runs.
                sg.getClass();
                // The finally clause releases the guard even when the block throws, and the
                // exception still propagates to the caller.
                try {
                    block.run();
                } finally {
                    sg.release();
                }
                return;
            case 9:
                NorteMexActivity norteMexActivity = (NorteMexActivity) target;
                String imagePath = (String) payload;
                int defaultFlag = NorteMexActivity.DEFAULT_FLAG;
                // Any error while adding the processed image is printed and swallowed, so run()
                // always returns normally for this kind.
                try {
                    norteMexActivity.addProcessedImage(imagePath);
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            case 10:
                Context ctx = (Context) target;
                JSONObject entry = (JSONObject) payload;
                ReentrantLock analyticsLock = Analytics.lock;
                k5.g.e("$ctx", ctx);
                Context context = AppContextHolder.context;
                // Events are dropped silently when the app context is not set yet, when the
                // app_agreement preference is false, or when RewardedAdGateway is not ready. An
                // exception while checking these also counts as a reason to drop.
                if (context == null) {
                    return;
                }
                try {
                    if (!context.getSharedPreferences("app_sys_Preferences", 0).getBoolean("app_agreement", false) || !RewardedAdGateway.instance.ready) {
                        return;
                    }
                } catch (Throwable e) {
                    return;
                }
                try {
                    // All reads and writes of the analytics_queue "q" string happen while holding
                    // Analytics.lock, the same lock kind 11 takes. This keeps a concurrent trim
                    // from overwriting a freshly appended entry.
                    Analytics.lock.lock();
                    try {
                        SharedPreferences sp = ctx.getSharedPreferences("analytics_queue", 0);
                        // A missing key, or a null value, falls back to an empty JSON array, so
                        // the first event starts a new queue.
                        String string = sp.getString("q", "[]");
                        JSONArray queue = new JSONArray(string != null ? string : "[]");
                        queue.put(entry);
                        ArrayList buffer = new ArrayList();
                        // Every element, the new entry included, is copied into the buffer as a
                        // string.
                        for (int i = 0; i < queue.length(); i++) {
                            buffer.add(queue.getString(i));
                        }
                        List<String> list = AnalyticsEvents.events;
                        ArrayList<String> trimmed = new ArrayList<>(buffer);
                        // Drops the oldest events from the front until at most 500 remain. For
                        // example, 503 stored strings lose their first three.
                        while (trimmed.size() > 500) {
                            trimmed.remove(0);
                        }
                        // The current time is passed to AnalyticsEvents.withTimestamp in whole
                        // seconds: milliseconds divided by 1000.
                        ArrayList stamped = AnalyticsEvents.withTimestamp(trimmed, System.currentTimeMillis() / 1000);
                        Iterator<?> it = stamped.iterator();
                        JSONArray outQueue = new JSONArray();
                        while (it.hasNext()) {
                            outQueue.put((String) it.next());
                        }
                        // apply() writes the preference asynchronously. The new queue is visible
                        // to the next reader in this process straight away.
                        sp.edit().putString("q", outQueue.toString()).apply();
                        // A flush is requested once the rewritten queue holds 30 or more entries;
                        // smaller queues just wait for later events.
                        if (outQueue.length() >= 30) {
                            Analytics.flush();
                        }
                    } finally {
                        Analytics.lock.unlock();
                    }
                } catch (Throwable e) {
                    Log.w("Analytics", "入队失败（不影响功能）：" + e);
                }
                return;
            case 11:
                Context trimCtx = (Context) target;
                k5.l_2 spec = (k5.l_2) payload;
                ReentrantLock queueLock = Analytics.lock;
                k5.g.e("$ctx", trimCtx);
                try {
                    queueLock.lock();
                    try {
                        // The trim runs while holding the same lock kind 10 uses for appending,
                        // using the h value from the payload.
                        Analytics.trimQueue(trimCtx, spec.h);
                    } finally {
                        queueLock.unlock();
                    }
                } catch (Throwable e) {
                    Log.w("Analytics", "队列收缩失败：" + e);
                }
                // AnalyticsTask(0) is submitted after the lock is released. It runs even when the
                // trim failed, because this line is outside the try.
                Analytics.executor.execute(new AnalyticsTask(0));
                return;
            case 12:
                cb genResult = (cb) target;
                GifFactoryActivity gifFactoryActivity = (GifFactoryActivity) payload;
                int zero = GifFactoryActivity.ZERO;
                // Success is logged only when both genResult.h is true and genResult.j holds
                // bytes. The same condition is checked again below to choose the success path.
                Analytics.track("gif_generate", -1, AnalyticsEvents.buildParams((genResult.h && (((byte[]) genResult.j) != null)), false));
                boolean destroyed = gifFactoryActivity.destroyed;
                // A destroyed page gets no view updates at all. It only saves sticker results to
                // history, in the else branch at the end.
                if (!destroyed) {
                    // 页面仍在：恢复按钮并展示结果
                    gifFactoryActivity.busy = false;
                    TextView submitBtn = gifFactoryActivity.submitBtn;
                    if (submitBtn == null) {
                        k5.g.g("submitBtn");
                        // If k5.g.g returns, throw null raises a NullPointerException, so a
                        // missing view stops this branch before any later UI change.
                        throw null;
                    }
                    submitBtn.setEnabled(true);
                    View progressView = gifFactoryActivity.progressBar;
                    if (progressView == null) {
                        k5.g.g("progress");
                        throw null;
                    }
                    // 8 is View.GONE: the spinner disappears whether the generation succeeded or
                    // failed.
                    progressView.setVisibility(8);
                    if (genResult.h && (((byte[]) genResult.j) != null)) {
                        View progressTextView = gifFactoryActivity.progressText;
                        if (progressTextView == null) {
                            k5.g.g("progressText");
                            throw null;
                        }
                        progressTextView.setVisibility(8);
                        String mode = gifFactoryActivity.mode;
                        // The success path lays out the result in one of three ways: a grid for
                        // "stickers", a player for "video", and a single GIF card for any other
                        // mode.
                        if (k5.g.a(mode, "stickers")) {
                            Map<String, byte[]> files = GifFactoryActivity.unzipGifs((byte[]) genResult.j);
                            // A null map or an empty map both mean the archive gave no usable
                            // GIFs: only a toast is shown, and no folder or history entry is
                            // created.
                            if (files == null || files.isEmpty()) {
                                String tip = gifFactoryActivity.getString(R.string.gf_unzip_fail);
                                k5.g.d("getString(...)", tip);
                                gifFactoryActivity.showToast(tip);
                            } else {
                                k5.g.e("title", gifFactoryActivity.resultTitle);
                                // Each successful sticker run gets its own folder under
                                // filesDir/gifworks, named by the current time in milliseconds.
                                File dir = new File(new File(gifFactoryActivity.getFilesDir(), "gifworks"), String.valueOf(System.currentTimeMillis()));
                                dir.mkdirs();
                                // From here on, the filtered map replaces the unzipped one.
                                // Entries whose names resolve outside dir are neither written to
                                // disk, listed in history, nor shown.
                                files = entriesInside(dir, files);
                                for (Map.Entry<String, byte[]> item : files.entrySet()) {
                                    String name = item.getKey();
                                    byte[] data = item.getValue();
                                    k5.g.e("name", name);
                                    k5.g.e("bytes", data);
                                    h5.k_2.p0(new File(dir, name), data);
                                }
                                String resultTitle = gifFactoryActivity.resultTitle;
                                Set<String> keys = files.keySet();
                                k5.g.d("<get-keys>(...)", keys);
                                IntCompareUtils.saveHistory(dir, resultTitle, y4.g.J0(keys));
                                Set<String> nameKeys = files.keySet();
                                k5.g.d("<get-keys>(...)", nameKeys);
                                List<? extends String> names = y4.g.J0(nameKeys);
                                // 每行两格排列贴纸
                                int last = IntCompareUtils.getProgressionLast(0, names.size() - 1, 2);
                                if (last >= 0) {
                                    int start = 0;
                                    while (true) {
                                        LinearLayout row = new LinearLayout(gifFactoryActivity);
                                        row.setOrientation(0);
                                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                                        rowParams.bottomMargin = gifFactoryActivity.dpToPx(10);
                                        row.setLayoutParams(rowParams);
                                        // Each cell has width 0 and weight 1, so the two cells
                                        // split the row equally. The second cell gets a 10 dp gap
                                        // on its left, and every cell is 150 dp tall.
                                        for (int col = 0; col < 2; col++) {
                                            int idx = start + col;
                                            FrameLayout frame = new FrameLayout(gifFactoryActivity);
                                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, gifFactoryActivity.dpToPx(150), 1.0f);
                                            if (col == 1) {
                                                cellParams.leftMargin = gifFactoryActivity.dpToPx(10);
                                            }
                                            frame.setLayoutParams(cellParams);
                                            if (idx < names.size()) {
                                                GifImageView img = new GifImageView(gifFactoryActivity);
                                                byte[] bytes = files.get(names.get(idx));
                                                // If GifDrawable rejects the bytes, the exception is
                                                // swallowed before the click listener is set. That
                                                // cell still shows an empty image view, but tapping
                                                // it does nothing.
                                                try {
                                                    if (bytes != null) {
                                                        img.setImageDrawable(new GifDrawable(bytes));
                                                    }
                                                    File file = new File(dir, names.get(idx));
                                                    img.setOnClickListener(new GifSaveClickListener(gifFactoryActivity, file, 1));
                                                } catch (Throwable ignored) {
                                                }
                                                frame.addView(img, new FrameLayout.LayoutParams(-1, -1));
                                            }
                                            row.addView(frame);
                                        }
                                        ViewGroup resultBox = gifFactoryActivity.resultBox;
                                        if (resultBox == null) {
                                            k5.g.g("resultBox");
                                            throw null;
                                        }
                                        resultBox.addView(row);
                                        // Leaving the loop exactly at last means the loop never
                                        // runs past the final pair.
                                        if (start == last) {
                                            break;
                                        }
                                        start += 2;
                                    }
                                }
                                Set<String> fileNames = files.keySet();
                                k5.g.d("<get-keys>(...)", fileNames);
                                ArrayList<File> allFiles = new ArrayList<>(y4.i_2.v0(fileNames));
                                Iterator<String> nameIt = fileNames.iterator();
                                while (nameIt.hasNext()) {
                                    allFiles.add(new File(dir, nameIt.next()));
                                }
                                // The save row gets a File for each kept sticker name. Unlike the
                                // other two modes, it uses resultTitle as it is, without falling
                                // back to the default title.
                                gifFactoryActivity.addSaveRow(allFiles, gifFactoryActivity.resultTitle);
                                String done = gifFactoryActivity.getString(R.string.gf_done_hint);
                                k5.g.d("getString(...)", done);
                                gifFactoryActivity.showToast(done);
                            }
                        } else if (k5.g.a(mode, "video")) {
                            byte[] videoBytes = (byte[]) genResult.j;
                            // Video results go to the cache directory under a timestamped .mp4
                            // name. Playback starts as soon as the player is added to the result
                            // box.
                            File videoFile = new File(gifFactoryActivity.getCacheDir(), "gf_video_" + System.currentTimeMillis() + ".mp4");
                            h5.k_2.p0(videoFile, videoBytes);
                            VideoView videoView = new VideoView(gifFactoryActivity);
                            videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, gifFactoryActivity.dpToPx(240)));
                            videoView.setVideoPath(videoFile.getAbsolutePath());
                            videoView.setMediaController(new MediaController(gifFactoryActivity));
                            ViewGroup videoBox = gifFactoryActivity.resultBox;
                            if (videoBox == null) {
                                k5.g.g("resultBox");
                                throw null;
                            }
                            videoBox.addView(videoView);
                            videoView.start();
                            ViewGroup buttonBox = gifFactoryActivity.resultBox;
                            if (buttonBox == null) {
                                k5.g.g("resultBox");
                                throw null;
                            }
                            TextView saveVideoBtn = new TextView(gifFactoryActivity);
                            saveVideoBtn.setText(gifFactoryActivity.getString(R.string.gf_save));
                            // 17 is Gravity.CENTER, which centres the "save" label within its 40
                            // dp tall button.
                            saveVideoBtn.setGravity(17);
                            saveVideoBtn.setTextColor(gifFactoryActivity.getColor(R.color.mp_accent));
                            saveVideoBtn.setBackgroundResource(R.drawable.bg_gf_save_secondary);
                            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, gifFactoryActivity.dpToPx(40));
                            btnParams.topMargin = gifFactoryActivity.dpToPx(8);
                            saveVideoBtn.setLayoutParams(btnParams);
                            saveVideoBtn.setOnClickListener(new GifSaveClickListener(gifFactoryActivity, videoFile, 0));
                            buttonBox.addView(saveVideoBtn);
                            List<File> videoFiles = w5.b_2.H(videoFile);
                            String title = gifFactoryActivity.resultTitle;
                            // An empty resultTitle is replaced by the gf_default_title string
                            // before the save row is added.
                            if (title.length() == 0) {
                                title = gifFactoryActivity.getString(R.string.gf_default_title);
                                k5.g.d("getString(...)", title);
                            }
                            gifFactoryActivity.addSaveRow(videoFiles, title);
                        } else {
                            byte[] gifBytes = (byte[]) genResult.j;
                            File gifFile = new File(gifFactoryActivity.getCacheDir(), "gf_card_" + System.currentTimeMillis() + ".gif");
                            h5.k_2.p0(gifFile, gifBytes);
                            GifImageView gifView = new GifImageView(gifFactoryActivity);
                            gifView.setLayoutParams(new LinearLayout.LayoutParams(-1, gifFactoryActivity.dpToPx(280)));
                            try {
                                // A decode failure only shows a toast. The image view and the save
                                // row for the written file are still added below.
                                gifView.setImageDrawable(new GifDrawable(gifFile));
                            } catch (Throwable ignored) {
                                String decodeTip = gifFactoryActivity.getString(R.string.gf_decode_fail);
                                k5.g.d("getString(...)", decodeTip);
                                gifFactoryActivity.showToast(decodeTip);
                            }
                            ViewGroup cardBox = gifFactoryActivity.resultBox;
                            if (cardBox == null) {
                                k5.g.g("resultBox");
                                throw null;
                            }
                            cardBox.addView(gifView);
                            List<File> cardFiles = w5.b_2.H(gifFile);
                            String cardTitle = gifFactoryActivity.resultTitle;
                            if (cardTitle.length() == 0) {
                                cardTitle = gifFactoryActivity.getString(R.string.gf_default_title);
                                k5.g.d("getString(...)", cardTitle);
                            }
                            gifFactoryActivity.addSaveRow(cardFiles, cardTitle);
                        }
                    } else {
                        // The GIF quota is only touched when the page has not generated anything
                        // yet, and only while holding AdQuota.lock.
                        if (!gifFactoryActivity.generated) {
                            SharedPreferences adPrefs = gifFactoryActivity.getSharedPreferences("app_ad_Preferences", 0);
                            Object quotaLock = AdQuota.lock;
                            synchronized (quotaLock) {
                                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                                int count;
                                // The day key is the current date as yyyy-MM-dd in the default
                                // locale. On the same day, the stored count is read and clamped to
                                // at least 0.
                                if (today.equals(adPrefs.getString("gif_gen_day", ""))) {
                                    count = Math.max(adPrefs.getInt("gif_gen_count", 0), 0);
                                } else {
                                    // 新的一天：计数重置为每日上限
                                    SharedPreferences.Editor editor = adPrefs.edit()
                                            .putString("gif_gen_day", today);
                                    // On a day that differs from the stored one, the stored day
                                    // becomes today and the count is set to dailyGifLimit.
                                    count = AppContextHolder.dailyGifLimit;
                                    editor.putInt("gif_gen_count", count).apply();
                                }
                                // The stored count goes up by one only while it is below
                                // dailyGifLimit. For example, with a limit of 3, a stored 1
                                // becomes 2, while a stored 3, or a count just set on a new day,
                                // stays unchanged.
                                if (count < AppContextHolder.dailyGifLimit) {
                                    adPrefs.edit().putInt("gif_gen_count", count + 1).apply();
                                }
                            }
                        }
                        View failText = gifFactoryActivity.progressText;
                        if (failText == null) {
                            k5.g.g("progressText");
                            throw null;
                        }
                        // 0 is View.VISIBLE. The status line shows genResult.i as the error text,
                        // or gf_fail_generic when it is null, and the toast below uses the same
                        // text.
                        failText.setVisibility(0);
                        TextView failTextView = gifFactoryActivity.progressText;
                        if (failTextView == null) {
                            k5.g.g("progressText");
                            throw null;
                        }
                        String errorMsg = (String) genResult.i;
                        failTextView.setText(errorMsg == null ? gifFactoryActivity.getString(R.string.gf_fail_generic) : errorMsg);
                        String failTip = (String) genResult.i;
                        if (failTip == null) {
                            failTip = gifFactoryActivity.getString(R.string.gf_fail_generic);
                            k5.g.d("getString(...)", failTip);
                        }
                        gifFactoryActivity.showToast(failTip);
                    }
                } else {
                    // 页面已销毁：贴纸结果只写入历史记录
                    if (k5.g.a(gifFactoryActivity.mode, "stickers") && genResult.h) {
                        byte[] zipBytes = (byte[]) genResult.j;
                        if (zipBytes != null) {
                            Map<String, byte[]> gifs = GifFactoryActivity.unzipGifs(zipBytes);
                            if (gifs != null && !gifs.isEmpty()) {
                                k5.g.d("getString(...)", gifFactoryActivity.getString(R.string.gf_default_title));
                                // History entries saved here use the same gifworks/<millis> folder
                                // layout as the live sticker path, and the same entriesInside
                                // filtering.
                                File historyDir = new File(new File(gifFactoryActivity.getFilesDir(), "gifworks"), String.valueOf(System.currentTimeMillis()));
                                historyDir.mkdirs();
                                gifs = entriesInside(historyDir, gifs);
                                for (Map.Entry<String, byte[]> item : gifs.entrySet()) {
                                    String name = item.getKey();
                                    byte[] data = item.getValue();
                                    k5.g.e("name", name);
                                    k5.g.e("bytes", data);
                                    h5.k_2.p0(new File(historyDir, name), data);
                                }
                                String defaultTitle = gifFactoryActivity.getString(R.string.gf_default_title);
                                k5.g.d("getString(...)", defaultTitle);
                                Set<String> keys = gifs.keySet();
                                k5.g.d("<get-keys>(...)", keys);
                                // Stored under gf_default_title rather than resultTitle. The
                                // result is also logged with the number of GIFs kept after
                                // filtering.
                                IntCompareUtils.saveHistory(historyDir, defaultTitle, y4.g.J0(keys));
                                AppLogger.logger.info("GifFactory", "session gone: " + gifs.size() + " gifs committed to history only");
                            }
                        }
                    }
                }
                return;
            case 13:
                String tag = (String) target;
                String msg = (String) payload;
                k5.g.e("$msg", msg);
                try {
                    // 1 is Toast.LENGTH_LONG. Any failure to show the toast, for example one
                    // caused by a missing app context, is ignored.
                    Toast.makeText(AppContextHolder.context, "[" + tag + "] " + msg, 1).show();
                } catch (Throwable e) {
                }
                return;
            default:
                WhiteboardResultDialogFragment whiteboardResultDialogFragment = (WhiteboardResultDialogFragment) target;
                String savedPath = (String) payload;
                k5.g.e("$path", savedPath);
                m0_2 act = whiteboardResultDialogFragment.getActivity();
                // When the dialog is no longer attached to an activity, nothing is logged,
                // counted, or shown.
                if (act != null) {
                    try {
                        File savedFile = new File(savedPath);
                        // 文件实际落地性校验:主文件不存在即视为失败,绝不报"保存成功"
                        if (!savedFile.exists()) {
                            List<String> events = AnalyticsEvents.events;
                            Analytics.track("export", -1, "fail");
                            // Both failure paths, a missing file and an exception, log an "export"
                            // "fail" event, call RewardUtils.incrementDailyCount, and show the
                            // same toast.
                            RewardUtils.incrementDailyCount(act);
                            Toast.makeText(act, R.string.dialog_save_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // The saved file is scanned with StorageUtils.scanMediaFile only after
                            // it is confirmed to exist.
                            StorageUtils.scanMediaFile(act, savedFile);
                            boolean livePhotoVideoLost = false;
                            // 实况模式额外校验同名 .mp4 存在
                            if (whiteboardResultDialogFragment.format == ExportFormat.LIVE_PHOTO) {
                                // The companion video path is PathUtils.stripExtension(savedPath)
                                // with ".mp4" appended, and it is checked only for LIVE_PHOTO
                                // exports.
                                File mp4 = new File(PathUtils.stripExtension(savedPath).concat(".mp4"));
                                if (mp4.exists()) {
                                    StorageUtils.scanMediaFile(act, mp4);
                                } else {
                                    livePhotoVideoLost = true;
                                }
                            }
                            // 实况视频缺失时仍按成功上报，并标记视频缺失
                            Analytics.track("export", -1, AnalyticsEvents.buildParams(true, livePhotoVideoLost));
                            // 主文件已存在，标记为已保存
                            whiteboardResultDialogFragment.saved = true;
                            whiteboardResultDialogFragment.finished = true;
                            // Both view updates are skipped when saveButton is null; the saved and
                            // finished flags are already set above.
                            View saveView = whiteboardResultDialogFragment.saveButton;
                            if (saveView != null) {
                                saveView.setEnabled(false);
                            }
                            TextView saveText = whiteboardResultDialogFragment.saveButton;
                            if (saveText != null) {
                                saveText.setText(R.string.whiteboard_result_saved);
                            }
                            // The success toast appends the full saved path to the
                            // dialog_save_succeed text.
                            Toast.makeText(act, whiteboardResultDialogFragment.getString(R.string.dialog_save_succeed) + savedPath, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable e) {
                        AppLogger.logger.error("WB_RESULT", "保存落地失败", e);
                        List<String> events = AnalyticsEvents.events;
                        Analytics.track("export", -1, "fail");
                        RewardUtils.incrementDailyCount(act);
                        Toast.makeText(act, R.string.dialog_save_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
        }
    }

    /**
     * Returns a new map, in the original order, holding only the entries whose names resolve
     * inside dir. Null names are dropped. For example, with dir /f/gifworks/1, "a.gif" is kept,
     * but "../2/a.gif" resolves to /f/gifworks/2/a.gif and is removed.
     */
    private static Map<String, byte[]> entriesInside(File dir, Map<String, byte[]> entries) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        try {
            // Appending File.separator keeps a sibling folder such as /f/gifworks/12 from passing
            // as inside /f/gifworks/1.
            String base = dir.getCanonicalPath() + File.separator;
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                String name = item.getKey();
                if (name != null && new File(dir, name).getCanonicalPath().startsWith(base)) {
                    result.put(name, item.getValue());
                }
            }
        } catch (IOException e) {
            // If any canonical path cannot be resolved, every entry is dropped. Callers then write
            // no files and save a history entry with no names.
            result.clear();
        }
        return result;
    }
}

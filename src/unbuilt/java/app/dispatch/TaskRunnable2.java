package app.dispatch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.r_2;
import androidx.emoji2.text.u_2;
import androidx.lifecycle.h0_2;
import androidx.lifecycle.v_2;

import com.google.android.gms.internal.ads.gs;
import com.google.android.gms.internal.ads.s3_2;
import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.home.HomeActivity;
import com.brarorio.nortemex.home.MotionStudioActivity;
import com.brarorio.nortemex.widget.ObjectAnimateMenu;
import com.brarorio.nortemex.widget.dialog.CropOverlayView;
import com.brarorio.nortemex.widget.dialog.HeicPreviewDialogFragment;

import activityutil.ActivityRestarter;
import activityutil.RecreateCallbacks;
import analytics.Analytics;
import analytics.AnalyticsEvents;
import app.ads.ipc.DeviceInfo;
import app.publish.BoardSync;
import app.publish.ResultCallback;
import fontcompat.TypefaceLoader;
import fontprovider.FontEntry;
import oscompat.TraceSupport;
import runtime.Intrinsics;
import tasks.SnapshotTask;
import util.Closeables;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.List;

/**
 * Runs one of several unrelated deferred actions chosen by action. The target is cast to the type
 * that action expects, so a mismatched pair fails with ClassCastException.
 */
public final class TaskRunnable2 implements Runnable {
    public final int action;
    public final Object target;

    public TaskRunnable2(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.action) {
            case 0:
                // only checks the target for null
                ((s3_2) obj).getClass();
                return;
            case 1:
                androidx.activity.m_2 holder = (androidx.activity.m_2) obj;
                // The stored runnable runs at most once here: the field is cleared after it
                // returns. If it throws, the field keeps its value.
                Runnable runnable = holder.i;
                if (runnable != null) {
                    runnable.run();
                    holder.i = null;
                    return;
                }
                return;
            case 2:
                r_2.a((r_2) obj);
                return;
            case 3:
                u_2 loader = (u_2) obj;
                Object lock = loader.k;
                // If o is already null under the lock, nothing is fetched or built.
                synchronized (lock) {
                    if (loader.o == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    FontEntry fontInfo = loader.c();
                    int status = fontInfo.resultCode;
                    if (status == 2) {
                        // only synchronizes with the loader lock
                        synchronized (lock) {
                        }
                    }
                    // Any nonzero status aborts, and the failure reaches onFailed through the
                    // catch below.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    gs metadata;
                    try {
                        int level = TraceSupport.level;
                        // Each finally closes the section opened just before its try, so trace
                        // sections stay balanced when a step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.h;
                        FontEntry[] fonts = {fontInfo};
                        DeviceInfo deviceInfo = TypefaceLoader.impl;
                        DeviceInfo.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceLoader.impl.createTypeface(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = Closeables.mapFile(loader.h, fontInfo.uri);
                        // A null from either the mapping or the typeface is reported as a failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new gs(typeface, DeviceInfo.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, so a callback cleared while the
                    // font was being built is skipped.
                    synchronized (lock) {
                        Closeables callback = loader.o;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    // b() runs after a success and also after a failure.
                    loader.b();
                    return;
                } catch (Throwable error) {
                    failure = error;
                }
                synchronized (lock) {
                    Closeables callback = loader.o;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                loader.b();
                return;
            case 4:
                h0_2 processOwner = (h0_2) obj;
                v_2 registry = processOwner.m;
                // ON_STOP requires j, which this same run may set, so when both counters are zero
                // ON_PAUSE is sent before ON_STOP.
                if (processOwner.i == 0) {
                    processOwner.j = true;
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (processOwner.h == 0 && processOwner.j) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.k = true;
                    return;
                }
                return;
            case 5:
                HomeActivity.removeSplashHost((FrameLayout) obj);
                return;
            case 6:
                MotionStudioActivity.onWatchdogTimeout((MotionStudioActivity) obj);
                return;
            case 7:
                int defaultMode = ObjectAnimateMenu.defaultMode;
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(((ObjectAnimateMenu) obj).getContext(), R.string.generate_png_tips_no_actions, 0).show();
                return;
            case 8:
                BoardSync boardSync = (BoardSync) obj;
                Intrinsics.checkParameter("this$0", boardSync);
                boardSync.busy = false;
                return;
            case 9:
                ResultCallback resultCallback = (ResultCallback) obj;
                Intrinsics.checkParameter("$callback", resultCallback);
                // Reports failure with no payload and the reason "disabled".
                resultCallback.onResult(false, null, "disabled");
                return;
            case 10:
                CropOverlayView.runPendingUpdate((CropOverlayView) obj);
                return;
            case 11:
                HeicPreviewDialogFragment heicPreviewDialogFragment = (HeicPreviewDialogFragment) obj;
                Intrinsics.areEqual(heicPreviewDialogFragment.dismissed, Boolean.TRUE);
                List events = AnalyticsEvents.events;
                // The failed export is reported every time this runs, before the exit guard.
                Analytics.report("export", -1, "fail");
                // A null exitCalled counts as not yet called, so the native exit runs at most once
                // per fragment while dismiss still runs every time.
                if (!Intrinsics.areEqual(heicPreviewDialogFragment.exitCalled, Boolean.TRUE)) {
                    heicPreviewDialogFragment.exitCalled = Boolean.TRUE;
                    NorteMexNative.exitHeicProcess();
                }
                heicPreviewDialogFragment.dismiss();
                return;
            default:
                Activity activity = (Activity) obj;
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRestarter.mainHandler;
                    Method method = ActivityRestarter.relaunchMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    // On 28 and above, and wherever the reflected relaunch pieces are missing, a
                    // plain recreate is used.
                    if (sdk >= 28) {
                        activity.recreate();
                    } else if ((sdk == 26 || sdk == 27) && method == null) {
                        activity.recreate();
                    } else if (ActivityRestarter.performStopMethod == null && ActivityRestarter.performStopFallbackMethod == null) {
                        activity.recreate();
                    } else {
                        try {
                            // A missing token or thread also falls back to recreate.
                            Object token = ActivityRestarter.tokenField.get(activity);
                            if (token == null) {
                                activity.recreate();
                                return;
                            }
                            Object thread = ActivityRestarter.threadField.get(activity);
                            if (thread == null) {
                                activity.recreate();
                                return;
                            }
                            Application application = activity.getApplication();
                            RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                            // Callbacks are registered before the relaunch so they see the
                            // lifecycle events it causes.
                            application.registerActivityLifecycleCallbacks(callbacks);
                            handler.post(new SnapshotTask(26, callbacks, token));
                            try {
                                if (sdk == 26 || sdk == 27) {
                                    // The reflected relaunch is used only on 26 and 27. Other
                                    // versions that reach this point still call recreate, with the
                                    // callbacks registered.
                                    method.invoke(thread, new Object[]{token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE});
                                } else {
                                    activity.recreate();
                                }
                            } catch (Throwable relaunchError) {
                                // The 27 task is posted on both paths, so the registered callbacks
                                // are always followed by it. The rethrown error ends in the outer
                                // recreate.
                                handler.post(new SnapshotTask(27, application, callbacks));
                                throw relaunchError;
                            }
                            handler.post(new SnapshotTask(27, application, callbacks));
                        } catch (Throwable error) {
                            activity.recreate();
                        }
                    }
                }
                return;
        }
    }
}

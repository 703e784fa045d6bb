/*
 * Refreshes board widgets with the stored context and then always schedules the next refresh,
 * whether or not this refresh threw. The switch has only a default branch, so the action value
 * does not change what runs.
 */
package app.loader;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;


import app.core.DebugLogger;
import app.widget.BoardWidgetUpdater;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ContextTask implements Runnable {

    public final int action;

    public final Context context;

    public ContextTask(Context context, int i) {

        this.action = i;
        this.context = context;
    }
    @Override
    public final void run() {
        int i = this.action;
        Context appContext = this.context;
        switch (i) {
            default:
                ExecutorService executorService = BoardWidgetUpdater.executor;
                try {
                    // A null context fails here and is caught below, after which the second check
                    // in finally throws out of run.
                    Intrinsics.checkNotNull(appContext);
                    BoardWidgetUpdater.refreshWidgets(appContext);
                    break;
                } catch (Exception e) {
                    // Refresh failures are logged with their message and swallowed, so run still
                    // reaches the reschedule.
                    DebugLogger.writeLog("BoardWidget", "刷新异常，保留末帧: " + e.getMessage());
                } finally {
                    Intrinsics.checkNotNull(appContext);
                    // Running in finally keeps the refresh chain going after a failed refresh.
                    BoardWidgetUpdater.scheduleRefresh(appContext);
                }
                return;
        }
    }
}

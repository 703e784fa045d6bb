/*
 * Writes an uncaught exception's stack trace, thread name and local timestamp to logcat and to
 * DebugLogger, then passes the exception on to the handler it wraps.
 */
package app.core;

import android.util.Log;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure while logging is swallowed so that the wrapped handler below still runs.
        try {
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
            String stack = sw.toString();
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date());
            String line = "==== 未捕获崩溃 thread=" + t.getName() + " time=" + ts + " ====\n" + stack;
            Log.println(Log.ASSERT, "MP-CRASH", line);
            DebugLogger.writeLog("CRASH", line);
            // writeLog above always runs, but recordCrash runs only when DebugLogger reports
            // agreement.
            if (DebugLogger.isAgreed()) {
                DebugLogger.recordCrash(line);
            }
        } catch (Throwable ignored) {
        }
        // When the wrapped handler is null, nothing runs after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}

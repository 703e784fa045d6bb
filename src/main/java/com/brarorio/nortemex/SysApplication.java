/*
 * Sets up process-wide state at app start: a crash handler wrapping whatever default handler was
 * already set, the global application reference, a startup log line carrying the version name,
 * and, if the user has agreed, a log export on a new thread.
 */
package com.brarorio.nortemex;

import app.core.CrashHandler;
import app.core.DebugLogger;
import app.core.LogExportTask;

import android.app.Application;

import com.brarorio.nortemex.data.AppGlobals;

public class SysApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        DebugLogger logger = DebugLogger.INSTANCE;

        // 安装崩溃捕获
        Thread.UncaughtExceptionHandler originHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(originHandler));

        AppGlobals.app = this;

        // 记录启动日志
        try {
            // Reading the version and writing the log share one try, so a failure in either also
            // skips the export check below.
            String version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            logger.writeLog("APP", "==== 应用启动，版本: " + version + " ====");

            // 如果用户已同意，导出日志
            if (DebugLogger.isAgreed()) {
                new Thread(new LogExportTask(0)).start();
            }
        } catch (Throwable ignored) {
            // 启动阶段写日志失败不影响 App 运行
        }
    }

}

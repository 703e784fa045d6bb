/*
 * Background Runnable that chooses its work by action: 0 exports the debug log and records where
 * it went, and any other value triggers an analytics report.
 */
package app.core;

import java.io.File;

import analytics.Analytics;

/**
 * 后台任务：action 为 0 时导出历史日志，否则调用 Analytics。
 * 日志导出在 run() 内自行捕获所有异常。
 */
public final class LogExportTask implements Runnable {
   private final int action;

   public LogExportTask(int action) {
      this.action = action;
   }

   @Override
   public final void run() {
      switch(this.action) {
         case 0:
            try {
               DebugLogger logger = DebugLogger.INSTANCE;
               File logFile = DebugLogger.getLogFile();
               // The export runs only when a non-empty log file exists, so a missing or empty log
               // produces no export and no log entry.
               if (logFile != null && logFile.exists() && logFile.length() > 0L) {
                  String outputPath = logger.exportDebugLog();
                  if (outputPath != null) {
                     logger.writeLog("LOG", "历史日志已自动导出到: " + outputPath);
                  }
               }
            } catch (Throwable ignored) {
            }
            return;
         default:
            // Unlike the export branch, failures from the report propagate out of run.
            Analytics.report();
            return;
      }
   }
}

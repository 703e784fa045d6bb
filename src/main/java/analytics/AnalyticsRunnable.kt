package analytics

/** The background job NorteMexActivity starts at launch: LogExportTask with a non-zero kind uploads the queued events (Analytics.report). */
typealias AnalyticsRunnable = app.core.LogExportTask

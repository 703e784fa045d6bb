/*
 * DebugLogger is a process-wide debug log that writes to disk only after the user has agreed to
 * the app's terms; the agreement is read from shared preferences and cached in agreedToTerms.
 * writeLog puts a timestamp on each line and appends it to mp_debug.log, which getLogFile resolves
 * lazily in the external files directory, or internal storage if that is missing, and then caches.
 * Before agreement, lines go into a bounded in-memory buffer instead. showLog and logException
 * build on writeLog, and both export methods copy the current log into Downloads/NorteMex.
 * recordCrash keeps a separate latest-crash marker and an appended crash history.
 */
package app.core

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.brarorio.nortemex.BuildConfig
import com.brarorio.nortemex.data.AppGlobals
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DebugLogger {

    /**
     * Set once after the first successful lookup, so the size check and rotation in getLogFile run
     * only once per process.
     */
    @Volatile private var logFile: File? = null
    /**
     * isAgreed re-reads preferences only while this is false, so once it is true it stays cached.
     */
    @Volatile var agreedToTerms: Boolean = false
    /**
     * Shared formatter, used only inside the lock in writeLog.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lines written before agreement, oldest first, capped at 400 by writeLog.
     */
    @JvmField val pendingLogs = ArrayList<String>()

    @JvmStatic
    fun getLogFile(): File? {
        // Without agreement nothing touches the disk, and callers get null.
        if (!isAgreed()) return null
        logFile?.let { return it }
        return try {
            val ctx = AppGlobals.getAppContext()
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val f = File(dir, "mp_debug.log")
            // Rotate once the log grows past 2 MB
            if (f.length() > 2_097_152) {
                // f keeps naming mp_debug.log, so after a rename the appends start a fresh file at
                // the same path.
                f.renameTo(File(dir, "mp_debug.log.old"))
            }
            logFile = f
            f
        } catch (_: Throwable) {
            // A failure, such as no app context yet, leaves logFile unset, so the next call tries
            // again.
            null
        }
    }

    @JvmStatic
    fun writeLog(tag: String, msg: String) {
        // Holding the object's lock keeps appends and the pending buffer in order, so lines from
        // different threads don't interleave. Any error is swallowed, so logging never throws to
        // the caller.
        synchronized(DebugLogger) {
            try {
                val line = "${timeFormat.format(Date())} [$tag] $msg\n"
                val f = getLogFile()
                if (f != null) {
                    f.appendText(line)
                } else if (!isAgreed()) {
                    // Keep at most 400 lines in memory until a log file is available
                    synchronized(DebugLogger) {
                        // The oldest line is dropped first. With 400 buffered, the next line
                        // removes index 0 and is then added, which leaves 400.
                        if (pendingLogs.size >= 400) pendingLogs.removeAt(0)
                        pendingLogs.add(line)
                    }
                }
            } catch (_: Throwable) { }
        }
    }

    @JvmStatic
    fun showLog(tag: String, msg: String) {
        writeLog(tag, msg)
        // Posting to the main looper lets showLog be called from any thread. The toast appears
        // only in debug builds, and messages starting with FPS are written to the log but never
        // shown.
        mainHandler.post {
            if (BuildConfig.DEBUG && !msg.startsWith("FPS")) {
                ToastUtil.shortDebug("$tag: $msg")
            }
        }
    }

    @JvmStatic
    fun logException(tag: String, msg: String, e: Throwable) {
        // Produces two entries, each with its own timestamp: a one-line summary, then the stack
        // trace cut to its first 2000 characters.
        writeLog(tag, "$msg -> ${e.javaClass.simpleName}: ${e.message}")
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.flush()
        writeLog(tag, sw.toString().take(2000))
    }

    @JvmStatic
    fun isAgreed(): Boolean {
        // A cached true returns at once. False, or a missing context, re-reads the preference on
        // every call, so agreement given later is picked up without a restart.
        if (agreedToTerms) return true
        return try {
            val ctx: Context? = AppGlobals.getAppContext()
            if (ctx == null) return false
            val prefs = ctx.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE)
            val value = prefs.getBoolean("app_agreement", false)
            agreedToTerms = value
            value
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun exportDebugLog(): String? {
        if (!isAgreed()) return null
        return try {
            val f = getLogFile()
            // Null means there is nothing to export: no agreement, no file yet, or an empty file.
            if (f == null || !f.exists() || f.length() == 0L) return null

            val ctx = AppGlobals.getAppContext()
            // The name uses a month-day_hour-minute-second stamp, so two exports in the same
            // second share a name.
            val fileName = "mp_debug_${SimpleDateFormat("MMdd_HHmmss", Locale.US).format(Date())}.log"

            // API 29 and later write through MediaStore into Downloads/NorteMex. Older versions
            // copy straight into the public Downloads folder.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NorteMex")
                }
                val uri = ctx.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                ) ?: return null
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    f.inputStream().use { it.copyTo(out) }
                }
                // Returns a path relative to shared storage, while the older branch returns an
                // absolute path.
                return "Download/NorteMex/$fileName"
            } else {
                val destDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "NorteMex"
                )
                if (!destDir.exists()) destDir.mkdirs()
                val dest = File(destDir, fileName)
                // Without overwrite, copyTo throws if the name already exists; the catch below
                // logs that and returns null.
                f.copyTo(dest)
                return dest.absolutePath
            }
        } catch (e: Throwable) {
            // The failure is recorded in the same log that was being exported.
            writeLog("LOG", "导出日志失败: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun recordCrash(content: String) {
        try {
            val ctx = AppGlobals.getAppContext()
            // No agreement check is made here. Without an external files directory nothing is
            // recorded, since there is no internal-storage fallback.
            val dir = ctx.getExternalFilesDir(null) ?: return
            val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            // The marker is overwritten on every crash and keeps only the latest one, while
            // crash_history.txt keeps adding sections.
            File(dir, "crash_marker.txt").writeText(
                "最近崩溃时间: $now\n$content"
            )
            File(dir, "crash_history.txt").appendText(
                "\n---- $now ----\n$content"
            )
        } catch (_: Throwable) { }
    }

    /**
     * Copies the debug log under two names: a fixed latest name that replaces any earlier copy,
     * and a timestamped one. It returns nothing and ignores every failure.
     */
    fun exportCrashLogs() {
        try {
            val f = getLogFile()
            if (f == null || !f.exists()) return
            val ctx = AppGlobals.getAppContext()
            val namePrefix = "崩溃日志_"
            val timestamp = SimpleDateFormat("MMdd_HHmmss", Locale.US).format(Date())

            val names = arrayOf(
                "${namePrefix}最新.log",
                "crash_$timestamp.log"
            )

            names.forEach { fileName ->
                // A failed copy does not stop the next one
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        // Remove earlier entries with the same name before writing it again
                        if (fileName.startsWith("崩溃日志")) {
                            // Only the fixed name is cleared first; the timestamped name changes
                            // every second, so it rarely collides.
                            val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
                            val selectionArgs = arrayOf(fileName, Environment.DIRECTORY_DOWNLOADS + "/NorteMex/")
                            ctx.contentResolver.query(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                null, selection, selectionArgs, null
                            )?.use { cursor ->
                                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                                while (cursor.moveToNext()) {
                                    val existingUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn))
                                    ctx.contentResolver.delete(existingUri, null, null)
                                }
                            }
                        }

                        val values = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NorteMex")
                        }
                        val uri = ctx.contentResolver.insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                        ) ?: return@forEach
                        ctx.contentResolver.openOutputStream(uri)?.use { out ->
                            f.inputStream().use { it.copyTo(out) }
                        }
                    } else {
                        val destDir = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "NorteMex"
                        )
                        if (!destDir.exists()) destDir.mkdirs()
                        val dest = File(destDir, fileName)
                        // overwrite = true lets the fixed-name copy replace the earlier one on
                        // older versions, where no MediaStore delete runs.
                        f.copyTo(dest, overwrite = true)
                    }
                } catch (_: Throwable) { }
            }
        } catch (_: Throwable) { }
    }

}

/*
 * Refreshes the board home-screen widget by finding its placed instances, loading up to eight
 * pinned, published boards from local JSON files, downloading a snapshot frame for each into
 * private storage, and then pushing one RemoteViews layout to every instance. The layout shows
 * either an empty-state prompt or a flipper bound to a remote adapter service. refreshWidgets does
 * its network and disk work on the calling thread, while refreshWidgetsAsync queues work on a
 * single worker thread. scheduleRefresh arms a one-shot alarm that broadcasts a refresh action to
 * the provider a minute later, so each later refresh must be scheduled again.
 */
package app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.PaintOnlineActivity
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity
import com.brarorio.nortemex.data.PaintFileFilter
import com.brarorio.nortemex.data.FileOrBytesComparator
import com.brarorio.nortemex.data.PaintOnlineInfo
import com.brarorio.nortemex.data.PaintOnlineManager
import com.google.gson.Gson
import com.brarorio.nortemex.BuildConfig
import com.brarorio.nortemex.widget.board.BoardWidgetProvider
import com.brarorio.nortemex.widget.board.BoardWidgetService
import app.loader.ContextTask
import app.core.DebugLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 桌面 Widget 刷新：读取本地钉选的画板，拉取快照落盘后更新 RemoteViews。
 */
object BoardWidgetUpdater {

    /**
     * A single worker thread, so tasks queued here run one after another, never concurrently with
     * each other.
     */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 全量刷新：读取钉选画板 → 逐个拉快照 → 更新 widget
     */
    @JvmStatic fun refreshWidgets(context: Context) {
        val mgr = AppWidgetManager.getInstance(context) ?: return
        // With no placed instances it returns before any file reading or network traffic.
        val ids = mgr.getAppWidgetIds(ComponentName(context, BoardWidgetProvider::class.java))
        if (ids == null || ids.isEmpty()) {
            DebugLogger.writeLog("BoardWidget", "refresh 跳过：无 widget 实例")
            return
        }
        val boards = getPinnedBoards(context)
        DebugLogger.writeLog("BoardWidget", "refresh：widget=${ids.size} 钉选=${boards.size}")

        // Only boards that passed getPinnedBoards reach here, so meta is non-null. For example, a
        // message whose path is "/board/abc123" yields the token "abc123", while a path ending in
        // "/" yields an empty string, which is mapped to null and skipped.
        for (item in boards) {
            // token 取 URL path 的最后一段
            val token = try {
                val path = Uri.parse(item.meta.message.trim()).path
                path?.substring(path.lastIndexOf('/') + 1)?.ifEmpty { null }
            } catch (ex: Exception) {
                null
            } ?: continue
            // The Boolean result is ignored, and a failed fetch leaves any previously saved frame
            // file untouched.
            fetchSnapFrame(context, token)
        }
        val pkg = context.packageName
        val views = RemoteViews(pkg, R.layout.board_widget)
        views.setTextViewText(R.id.board_widget_header, context.getString(R.string.board_widget_title))

        // This branch runs only when no board survived filtering, and tapping the empty view opens
        // PaintOnlineActivity in a new task.
        if (boards.isEmpty()) {
            views.setViewVisibility(R.id.board_widget_flipper, View.GONE)
            views.setViewVisibility(R.id.board_widget_empty, View.VISIBLE)
            views.setOnClickPendingIntent(
                R.id.board_widget_empty,
                PendingIntent.getActivity(
                    context, 1,
                    Intent(context, PaintOnlineActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            views.setViewVisibility(R.id.board_widget_empty, View.GONE)
            views.setViewVisibility(R.id.board_widget_flipper, View.VISIBLE)
            // 必须用 setRemoteAdapter 跨进程绑 Service，RemoteViewsFactory 才会真正被实例化
            views.setRemoteAdapter(
                R.id.board_widget_flipper,
                Intent(context, BoardWidgetService::class.java)
            )
            // The template is mutable so that the fill-in intent each flipper item supplies can be
            // merged into it when the item is tapped.
            views.setPendingIntentTemplate(
                R.id.board_widget_flipper,
                PendingIntent.getActivity(
                    context, 2,
                    Intent(context, PaintOnlineWebviewActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // The header gets the refresh time, for example "Title · 14:05"; the empty branch
            // keeps the plain title set above.
            val ts = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            views.setTextViewText(
                R.id.board_widget_header,
                context.getString(R.string.board_widget_title) + " · " + ts
            )
        }
        // The same views go to every instance id, and the data-changed call that follows makes the
        // flipper's factory reload.
        mgr.updateAppWidget(ids, views)
        // 通知 flipper 数据集已变化，让 RemoteViewsFactory 重新加载
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.board_widget_flipper)
    }

    /**
     * 拉单个 token 的快照并落盘到 snap_widget/<token>。
     * 失败保持旧 frame，不破坏已落盘的图。
     */
    private fun fetchSnapFrame(context: Context, token: String): Boolean {
        // Holds one ETag per token under the key "etag_<token>".
        val prefs = context.getSharedPreferences("board_widget", Context.MODE_PRIVATE)
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(BuildConfig.MP_COMMUNITY_BASE + "/snap/$token")
            val connection = url.openConnection() as HttpURLConnection
            conn = connection
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            // With a stored ETag, the request is conditional, so a not-modified reply takes the
            // non-200 branch, returns false and keeps the existing file.
            prefs.getString("etag_$token", null)?.let { connection.setRequestProperty("If-None-Match", it) }
            val code = connection.responseCode
            if (code != 200) {
                // Only the first eight characters of the token are logged.
                DebugLogger.writeLog("BoardWidget", "fetch token=${token.take(8)}… code=$code")
                return false
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            // Rejects empty bodies and bodies larger than 512 KiB (524,288 bytes); the whole body
            // is already in memory at this point.
            if (bytes.isEmpty() || bytes.size > 512 * 1024) return false
            val frameDir = File(context.filesDir, "snap_widget")
            val frameFile = File(frameDir, token)
            frameFile.parentFile?.mkdirs()
            // The frame is written to "<token>.tmp" and then renamed, so the final file is
            // replaced in one step rather than rewritten in place. If the rename fails, the old
            // frame is deleted and the rename tried once more.
            val tmp = File(frameFile.parentFile, "$token.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(frameFile)) {
                frameFile.delete()
                tmp.renameTo(frameFile)
            }
            // The ETag is stored only after the frame is on disk, so a write that throws leaves no
            // ETag behind to suppress the next download.
            val etag = connection.getHeaderField("ETag")
            if (etag != null) prefs.edit().putString("etag_$token", etag).apply()
            DebugLogger.writeLog("BoardWidget", "fetch token=${token.take(8)}… 新帧 ${bytes.size}B 已落盘")
            true
        } catch (ex: Exception) {
            DebugLogger.writeLog("BoardWidget", "拉快照失败 token=${token.take(8)}…: ${ex.message}")
            false
        } finally {
            // Runs on every path, including the early returns, and swallows errors from
            // disconnect.
            try { conn?.disconnect() } catch (ignored: Exception) {}
        }
    }

    /**
     * 读本地钉选的画板（filesDir/unknown），按 id 去重，最多 8 个。
     */
    private fun getPinnedBoards(context: Context): List<PaintOnlineInfo> {
        val out = ArrayList<PaintOnlineInfo>()
        val unknown = File("${context.filesDir}${File.separator}unknown")
        // A missing or unreadable directory makes listFiles return null, which yields an empty
        // list.
        val files = unknown.listFiles(PaintFileFilter(1))?.toMutableList() ?: return out
        files.sortWith(FileOrBytesComparator(0))
        val seen = HashSet<Long>()
        for (f in files) {
            try {
                // Reads the whole file in 2048-byte chunks, and the loop ends when read returns 0
                // or -1.
                val b = FileInputStream(f).use { inp ->
                    ByteArrayOutputStream().also { bos ->
                        val buf = ByteArray(2048)
                        var n: Int
                        while (inp.read(buf).also { n = it } > 0) bos.write(buf, 0, n)
                    }
                }
                // Malformed JSON throws and is caught below, skipping just that file, and a null
                // parse result is skipped too.
                val item = Gson().fromJson(b.toString("UTF-8"), PaintOnlineInfo::class.java) ?: continue
                if (!item.published) continue
                val info = item.meta ?: continue
                val url = info.message
                // An id enters the seen set only once its board is accepted, so a rejected copy
                // does not block a later valid copy with the same id.
                if (seen.contains(item.id)) continue
                if (!PaintOnlineManager.isOnlineBoardUrl(url) || PaintOnlineManager.isAnonymousBoardUrl(url)) continue
                seen.add(item.id)
                out.add(item)
                // Stops at eight boards, so the sort order decides which ones are shown.
                if (out.size >= 8) break
            } catch (ex: Exception) { ex.printStackTrace() }
        }
        return out
    }

    /** Runs refreshWidgets (then scheduleRefresh) on the executor with the application context. */
    @JvmStatic fun refreshWidgetsAsync(context: Context) {
        // Passing the application context keeps the queued task from holding on to a short-lived
        // context.
        executor.execute(ContextTask(context.applicationContext, 3))
    }

    /**
     * 安排 60s 后的下一次全量刷新
     */
    @JvmStatic fun scheduleRefresh(context: Context) {
        // Returns without scheduling if the alarm service is unavailable.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Elapsed-realtime time counts through sleep, and because the alarm type is non-wakeup, an
        // alarm due while asleep fires when the device next wakes.
        val next = SystemClock.elapsedRealtime() + 60 * 1000L
        val intent = Intent(context, BoardWidgetProvider::class.java)
            .setAction("com.brarorio.nortemex.action.BOARD_WIDGET_REFRESH")
        // The same request code and intent each time produce a matching PendingIntent, so a new
        // alarm replaces any pending one instead of adding another.
        val pi = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        am.set(AlarmManager.ELAPSED_REALTIME, next, pi)
    }
}

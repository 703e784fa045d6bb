/*
 * A single Runnable type carries many small jobs, so callers can post any of them to a Handler or
 * an executor. The integer _kind picks the job, and _primary and _secondary hold its two
 * arguments, cast to the types that branch expects. A wrong pairing of kind and argument types
 * fails with a ClassCastException when run() is called. Some branches create further DispatchTask
 * objects: kind 15 posts kind 16 to the entitlement handler. Kinds 13 and 14 serialize their work
 * on the analytics queue through the shared Analytics.queueLock. Any kind without its own branch,
 * including 2 and 9, is treated as an update APK install.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.data.AdRewardHelper
import com.brarorio.nortemex.data.AppGlobals
import com.brarorio.nortemex.gif.GifFactoryActivity
import com.brarorio.nortemex.home.DiscoverFragment
import com.brarorio.nortemex.home.ExecuteRandomApplyCallback
import com.brarorio.nortemex.home.MotionStudioActivity
import com.brarorio.nortemex.home.StylePanelController
import com.brarorio.nortemex.home.StyleWorkshopActivity
import com.brarorio.nortemex.processor.ProcessResult
import com.brarorio.nortemex.widget.dialog.WhiteboardResultDialogFragment
import analytics.Analytics
import analytics.AnalyticsFilter
import app.ad.RewardedAdGateway
import app.callback.EncoderFormatProvider
import app.callback.UnaryCallback
import app.livephoto.MotionPhotoBuilder
import app.livephoto.SaveResultClick
import app.reward.Entitlement
import app.reward.ImageFormat
import app.reward.RewardGate
import update.UpdateNotifier
import app.core.DebugLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * 按 kind 分派的多用途 Runnable。
 */
class DispatchTask(
    @JvmField val _kind: Int,
    @JvmField val _primary: Any?,
    @JvmField val _secondary: Any?
) : Runnable {

    /**
     * The argument order differs from the primary constructor: text becomes _primary and target
     * becomes _secondary.
     */
    constructor(target: Any?, text: String?, kind: Int) : this(kind, text, target)

    /**
     * Both paths are resolved canonically, so ".." segments and symlinks are followed before the
     * prefix test. For example, an entry named "../evil.gif" resolves to a path outside dir and
     * yields false. Appending the separator stops a sibling such as "gifworks123" from matching
     * "gifworks12".
     */
    private fun isInsideDir(dir: File, name: String): Boolean {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Each branch reads its arguments only by casting the two fields, so the poster must supply
     * them in the order that branch expects.
     */
    override fun run() {
        when (_kind) {
            0 -> {
                // The tag may be null, in which case it is shown as "[null]". Any failure to show
                // the toast, such as a null application, is swallowed.
                val tag = this._primary as String?
                val msg = this._secondary as String
                try {
                    Toast.makeText(AppGlobals.app, "[$tag] $msg", Toast.LENGTH_LONG).show()
                } catch (e: Throwable) {
                }
            }
            1 -> {
                (_primary as ResourcesCompat.FontCallback).onFontRetrieved(_secondary as Typeface)
            }
            // Kinds 3 through 7 only unpack their arguments and hand them to a static helper on
            // the owning screen class.
            3 -> {
                val me = this._primary as DiscoverFragment.MpBridge
                val target = this._secondary as Class<*>
                DiscoverFragment.MpBridge.launchTarget(me, target)
            }
            4 -> {
                MotionStudioActivity.onOutputReady(_secondary as MotionStudioActivity, _primary as String)
            }
            5 -> {
                val self = this._primary as MotionStudioActivity
                MotionStudioActivity.prepareModels(self, this._secondary as EncoderFormatProvider)
            }

            6 -> {
                val me = this._primary as StylePanelController
                val thisTab = this._secondary as View
                StylePanelController.scrollTabIntoView(me, thisTab)
            }
            7 -> {
                val me = this._primary as StyleWorkshopActivity
                val selfKindProvider = this._secondary as EncoderFormatProvider
                StyleWorkshopActivity.ensureModels(
                    me,
                    selfKindProvider
                )
            }
            8 -> {
                val me = this._primary as ExecuteRandomApplyCallback
                val errors = this._secondary as IntArray
                // Reports progress 0 out of the array's length, so an empty array reports a total
                // of 0.
                me.onProgress(0, errors.size)
            }
            10 -> {
                val str = this._primary as String
                val violation = this._secondary as Violation
                // The violation is rethrown after logging, so it propagates out of run() on
                // whichever thread executes this task.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $str", violation); throw violation
            }
            11 -> {
                val fragment = this._secondary as WhiteboardResultDialogFragment
                val savedPath = this._primary as String
                // If the fragment is no longer attached to an activity, the result is dropped
                // without any analytics or toast.
                val ctx = fragment.getActivity() ?: return
                try {
                    val saved = File(savedPath)
                    // A missing output file counts as a failure, and it still calls
                    // RewardGate.countDailyExport, just like the exception path below.
                    if (!saved.exists()) {
                        Analytics.track(-1, "export", "fail")
                        RewardGate.countDailyExport(ctx)
                        Toast.makeText(ctx, R.string.dialog_save_failed, Toast.LENGTH_SHORT).show()
                        return
                    }
                    StorageUtil.scanFile(ctx, saved)
                    // LIVE_PHOTO：同时处理配套的 .mp4
                    var videoMissing = false
                    if (fragment.format == ImageFormat.LIVE_PHOTO) {
                        // The companion video shares the image's base name. For example,
                        // "/p/a.jpg" becomes "/p/a.mp4". A path with no dot simply gets ".mp4"
                        // appended.
                        val video = File(savedPath.substringBeforeLast('.') + ".mp4")
                        videoMissing = !video.exists()
                        if (!videoMissing) StorageUtil.scanFile(ctx, video)
                    }
                    Analytics.track(-1, "export", AnalyticsFilter.statusOf(true, videoMissing))
                    // 标记已保存，底部按钮改成「已保存」
                    fragment.deleted = true
                    fragment.busy = true
                    fragment.saveButton?.isEnabled = false
                    fragment.saveButton?.setText(R.string.whiteboard_result_saved)
                    Toast.makeText(ctx, fragment.getString(R.string.dialog_save_succeed) + savedPath, Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                    DebugLogger.logException("WB_RESULT", "保存落地失败", e)
                    Analytics.track(-1, "export", "fail")
                    RewardGate.countDailyExport(ctx)
                    Toast.makeText(ctx, R.string.dialog_save_failed, Toast.LENGTH_SHORT).show()
                }
            }
            12 -> {
                // Failures while adding the processed image are printed and go no further, so the
                // caller never sees them.
                try {
                    (_secondary as NorteMexActivity).addProcessedImage(_primary as String)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            13 -> {
                val ctx = this._primary as Context
                val line = this._secondary as JSONObject
                val lock = Analytics.queueLock
                val app = AppGlobals.app ?: return
                try {
                    val agreed = app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE)
                        .getBoolean("app_agreement", false)
                    if (!agreed) return // 隐私未同意前绝不写队列
                    // This access sits inside the try block, so if it throws, the event is
                    // silently dropped, the same as when consent is missing.
                    RewardedAdGateway.instance
                } catch (e: Throwable) {
                    return
                }

                try {
                    // 入队与收缩整体放进互斥锁，防并发丢事件
                    lock.lock()
                    try {
                        val prefs = ctx.getSharedPreferences("analytics_queue", Context.MODE_PRIVATE)
                        // A missing key parses as an empty array. A corrupt stored string throws
                        // and lands in the outer catch, so the event is lost.
                        val arr = JSONArray(prefs.getString("q", "[]") ?: "[]")
                        arr.put(line)
                        val lines = ArrayList<String>()
                        for (i in 0 until arr.length()) {
                            lines.add(arr.getString(i))
                        }
                        // 只保留最新的 500 条
                        val capped = ArrayList(lines)
                        // Entries are dropped from the front, so the oldest go first. For example,
                        // 502 stored lines lose indices 0 and 1 and end with 500.
                        while (capped.size > 500) {
                            capped.removeAt(0)
                        }
                        // After the size cap, entries are further filtered against the current
                        // time in epoch seconds, which can shrink the queue below 500.
                        val kept = AnalyticsFilter.retainRecent(capped, System.currentTimeMillis() / 1000L)
                        val out = JSONArray()
                        for (item in kept) {
                            out.put(item as String)
                        }
                        prefs.edit().putString("q", out.toString()).apply()
                        // A flush is triggered only once at least 30 entries remain after
                        // trimming. It is called while the lock is still held.
                        if (out.length() >= 30) {
                            Analytics.flush()
                        }
                    } finally {
                        lock.unlock()
                    }
                } catch (t: Throwable) {
                    // Any failure in enqueuing is only logged, so analytics never interrupts the
                    // caller.
                    Log.w("Analytics", "入队失败（不影响功能）：$t")
                }
            }
            14 -> {
                val ctx = _primary as Context
                val box = _secondary as kotlin.jvm.internal.Ref.IntRef
                val lock = Analytics.queueLock
                try {
                    lock.lock()
                    try {
                        // The shrink runs under the same lock as enqueuing, so it cannot overlap a
                        // kind 13 write.
                        Analytics.shrinkQueue(ctx, box.element)
                    } finally{
                        lock.unlock()
                    }
                } catch (t: Throwable) { Log.w("Analytics", "队列收缩失败：$t") }
                // The export task is queued even when the shrink failed, because the exception is
                // caught above.
                Analytics.executor.execute(LogExportTask(1))
            }
            15 -> {
                val ctx = this._primary as Context
                val resp = this._secondary as ApiResult
                val data = resp.body as JSONObject
                // Missing fields fall back to defaults: tier "free", an empty flags array, expiry
                // 0, and the device clock in seconds for server time. The elapsedRealtime reading
                // is stored next to the server time.
                ctx.getSharedPreferences("app_entitlement_Preferences", 0).edit()
                    .putString("tier", data.optString("tier", "free"))
                    .putString("flags", data.optJSONArray("flags")?.toString() ?: JSONArray().toString())
                    .putLong("expires_at", data.optLong("expires_at", 0))
                    .putLong("server_ts", data.optLong("server_time", System.currentTimeMillis() / 1000))
                    .putLong("elapsed_ms", SystemClock.elapsedRealtime())
                    .apply()
                // 取监听者快照，经 Handler 派发通知
                val snapshot = Entitlement.listeners.toList()
                // Listeners are copied into a list first, so changes to Entitlement.listeners
                // during delivery do not affect this round. Kind 16 receives the list as _primary
                // and the context as _secondary.
                Entitlement.mainHandler.post(DispatchTask(16, snapshot, ctx))
            }
            16 -> {
                @Suppress("UNCHECKED_CAST")
                val list = this._primary as List<UnaryCallback>
                val ctx = this._secondary as Context
                for (oneClosure in list) {
                    // Every callback receives the application context rather than the context that
                    // was posted.
                    oneClosure.invoke(ctx.applicationContext)
                }
            }
            17 -> {
                val result = this._primary as ProcessResult
                val self = this._secondary as GifFactoryActivity
                // Success requires both the ready flag and non-null data. The second status
                // argument is always false here.
                Analytics.track(-1, "gif_generate", AnalyticsFilter.statusOf(result.ready && result.data != null, false))


                // When the screen is gone, no views are touched. Only sticker results that are
                // ready with data are persisted. Every other result is discarded.
                if (self.destroyed) {
                    // 页面已销毁：贴纸结果只落盘写入历史
                    if (self.galleryMode == "stickers" && result.ready) {
                        val rawZip = result.data
                        if (null != rawZip) {
                            // Each result gets its own folder named by the current millisecond
                            // timestamp under filesDir/gifworks.
                            val workDir = File(File(self.filesDir, "gifworks"), System.currentTimeMillis().toString())
                            val names = GifFactoryActivity.extractGifEntries(rawZip)
                                ?.filterKeys { isInsideDir(workDir, it) }
                            if (!names.isNullOrEmpty()) {
                                workDir.mkdirs()
                                for ((nm, bytes) in names) {
                                    File(workDir, nm).writeBytes(bytes)
                                }
                                val cap = self.getString(R.string.gf_default_title)
                                MotionPhotoBuilder.saveStickerMeta(workDir, cap, names.keys.toList())
                                DebugLogger.writeLog("GifFactory", "session gone: ${names.size} gifs committed to history only")
                            }
                        }
                    }

                }

                else {
                    // UI state is reset first, so the submit button works again whether generation
                    // succeeded or failed.
                    self.running = false
                    self.submitBtn.isEnabled = true
                    self.progress.visibility = View.GONE
                    if (!result.ready || result.data == null) {

                        // The refund applies only when generated is false. On the same day, the
                        // stored count is clamped to 0 or more and then raised by one up to the
                        // quota. For example, with a quota of 5, a stored 3 becomes 4. On a new
                        // day, the count is reset to the full quota, so no refund is added.
                        if (!self.generated) {
                            // 生成失败：返还一次当日次数（不超过上限）
                            val prefs = self.getSharedPreferences("app_ad_Preferences", Context.MODE_PRIVATE)
                            // The read-modify-write happens under AdRewardHelper.lock so that it
                            // does not race with other updates to these counters.
                            synchronized(AdRewardHelper.lock) {
                                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    .format(Date(System.currentTimeMillis()))
                                var count: Int
                                if (today == prefs.getString("gif_gen_day", "")) {
                                    count = Math.max(prefs.getInt("gif_gen_count", 0), 0)
                                } else {
                                    val editor = prefs.edit().putString("gif_gen_day", today)
                                    count = AppGlobals.gifDailyQuota
                                    editor.putInt("gif_gen_count", count).apply()
                                }
                                if (count < AppGlobals.gifDailyQuota) {
                                    count++
                                    prefs.edit().putInt("gif_gen_count", count).apply()
                                }
                            }
                        }

                        self.progressText.visibility = View.VISIBLE
                        // The server message is shown when present. Otherwise a generic failure
                        // string is used, and the same text goes to both the label and the toast.
                        self.progressText.text = result.message ?: self.getString(R.string.gf_fail_generic)

                        self.showToast(result.message ?: self.getString(R.string.gf_fail_generic))
                    } else {
                        self.progressText.visibility = View.GONE
                        if (self.galleryMode == "stickers") {
                            val workDir = File(File(self.filesDir, "gifworks"), System.currentTimeMillis().toString())
                            // Result data was checked for null above, so the non-null assertion
                            // holds in this branch.
                            val names = GifFactoryActivity.extractGifEntries(result.data!!)
                                ?.filterKeys { isInsideDir(workDir, it) }
                            if (names.isNullOrEmpty()) {
                                self.showToast(self.getString(R.string.gf_unzip_fail))
                            } else {
                                // 贴纸逐张落盘，并以两列网格预览
                                workDir.mkdirs()
                                for ((nm, bytes) in names) { File(workDir, nm).writeBytes(bytes) }
                                // 标题与贴纸名单一并写入目录
                                MotionPhotoBuilder.saveStickerMeta(workDir, self.gifTitle, names.keys.toList())
                                var idx = 0
                                val stk = names.keys.toList()
                                // Two stickers are placed per row. For example, 3 stickers give
                                // two rows, and the second row has one filled cell plus one empty
                                // cell that keeps the column widths equal.
                                while (idx < stk.size) {
                                    val row = LinearLayout(self).apply {
                                        orientation = LinearLayout.HORIZONTAL
                                        layoutParams = LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                        ).apply { bottomMargin = self.dp(10) }
                                    }
                                    for (col in 0 until 2) {
                                        val cell = FrameLayout(self).apply {
                                            layoutParams = LinearLayout.LayoutParams(0, self.dp(150), 1f).apply {
                                                if (col == 1) leftMargin = self.dp(10)
                                            }
                                        }
                                        // This is the absolute index of the sticker for this
                                        // column. Cells past the end of the list stay empty.
                                        val cursor = idx + col
                                        if (cursor < stk.size) {
                                            val iv = GifImageView(self)
                                            try {
                                                val perFile = File(workDir, stk[cursor])
                                                iv.setOnClickListener(SaveResultClick(self, perFile, 1))
                                                // A decoding failure leaves the cell blank but keeps
                                                // its click listener for saving.
                                                names[stk[cursor]]?.let { iv.setImageDrawable(GifDrawable(it)) }
                                            } catch (e: Throwable) {
                                                DebugLogger.logException("GifFactory", "贴纸预览解码失败", e)
                                            }
                                            cell.addView(iv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                                        }
                                        row.addView(cell)
                                    }
                                    self.resultBox.addView(row)
                                    idx += 2
                                }
                                // The history row lists the written files in the map's iteration
                                // order.
                                val clips = names.keys.map { File(workDir, it) }
                                self.addResultRow(self.gifTitle, clips)
                                val tip = self.getString(R.string.gf_done_hint)
                                self.showToast(tip)
                            }
                        } else if (self.galleryMode == "video") {
                            // 视频模式：字节落盘后用系统播放器播放
                            val videoBytes = result.data!!
                            // Video output goes to cacheDir with a timestamped name, unlike
                            // stickers, which go to filesDir.
                            val out = File(self.cacheDir, "gf_video_" + System.currentTimeMillis() + ".mp4")
                            out.writeBytes(videoBytes)
                            val videoView = VideoView(self).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, self.dp(240)
                                )
                                setVideoPath(out.absolutePath)
                                setMediaController(MediaController(self))
                            }
                            self.resultBox.addView(videoView)
                            videoView.start()
                            // 视频下方单独放一个保存按钮
                            self.resultBox.addView(TextView(self).apply {
                                text = self.getString(R.string.gf_save)
                                gravity = Gravity.CENTER
                                setTextColor(self.getColor(R.color.mp_accent))
                                setBackgroundResource(R.drawable.bg_gf_save_secondary)
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, self.dp(40)
                                ).apply { topMargin = self.dp(8) }
                                // The save button's listener gets the cached file together with
                                // mode 0, while sticker cells use 1.
                                setOnClickListener(SaveResultClick(self, out, 0))
                            })
                            // An empty title falls back to the default title string.
                            self.addResultRow(self.gifTitle.ifEmpty { self.getString(R.string.gf_default_title) }, listOf(out))
                        } else {
                            // 解码预览 + 落盘
                            val gifBytes = result.data!!
                            val out = File(self.cacheDir, "gf_card_" + System.currentTimeMillis() + ".gif")
                            out.writeBytes(gifBytes)
                            val gifView = GifImageView(self).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, self.dp(280)
                                )
                            }
                            // A decoding failure only shows a toast. The empty view and the
                            // history row are still added.
                            runCatching { gifView.setImageDrawable(GifDrawable(out)) }
                                .onFailure { self.showToast(self.getString(R.string.gf_decode_fail)) }
                            self.resultBox.addView(gifView)
                            self.addResultRow(self.gifTitle.ifEmpty { self.getString(R.string.gf_default_title) }, listOf(out))
                        }

                    }

                }
            }
            else -> {
                // This branch handles every kind not matched above. It expects a context and a
                // downloaded APK file.
                val ctx = _primary as Context
                val apk = _secondary as File

                // 下载失败或文件为空
                if (!apk.exists() || apk.length() <= 0L) {
                    // A missing file or a zero-length file is treated as a failed download. Both
                    // the notification and a toast report it.
                    UpdateNotifier.showNotification(
                        ctx, ctx.getString(R.string.update_notify_failed), false, 100)
                    Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_SHORT).show()
                    return
                }

                UpdateNotifier.showNotification(
                    ctx, ctx.getString(R.string.update_notify_done), false, 100)

                // The authority must match a FileProvider declared by the app. Otherwise
                // getUriForFile throws and the fallback below runs.
                val authority = "${ctx.packageName}.update.provider"
                try {
                    val uri = FileProvider.getUriForFile(ctx, authority, apk)  // 需 FileProvider
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK lets a non-activity context start the installer, and the read
                        // grant lets it open the content URI.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    ctx.startActivity(intent)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // Any failure to build or start the install intent is reported as a permission
                    // problem. The app then tries to open the unknown-sources settings for this
                    // package. If that also fails, the failure is ignored.
                    Toast.makeText(ctx, R.string.update_need_install_perm, Toast.LENGTH_LONG).show()
                    runCatching {
                        ctx.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        }
    }
}

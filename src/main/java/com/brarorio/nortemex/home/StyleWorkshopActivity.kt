/*
 * Runs a style workshop screen. The picked image is decoded with power-of-two sampling into
 * sourceBitmap and then shrunk into processBitmap, which is the input for every styling and export
 * job. Single-style jobs and batch exports follow the same flow: set busy, show the loading layer
 * with a watchdog, check the models on a background thread, hand processBitmap to a worker
 * executor, then return to the UI thread to clear busy and cancel the watchdog. A single-style
 * result becomes effectBitmap, which the stage shows and which press-and-hold compares with the
 * original. Exports open a preview dialog, and saving from it passes RewardGate before the file is
 * moved into the DCIM path and scanned.
 */
package com.brarorio.nortemex.home

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.BaseActivity
import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.processor.BatchEffectTask
import com.brarorio.nortemex.processor.EffectProgressListener
import com.brarorio.nortemex.processor.ExportFormat
import com.brarorio.nortemex.processor.ImageStyleEffector
import com.brarorio.nortemex.processor.RandomStyleExporter
import com.brarorio.nortemex.processor.StyleEffectEngine
import com.brarorio.nortemex.widget.dialog.GifSettingsDialogFragment
import com.brarorio.nortemex.widget.dialog.RandomPreviewDialogFragment

import app.core.ActionHolder
import app.core.ConfirmDialog
import app.core.DebugLogger
import app.core.EntityCallback
import app.core.StorageUtil
import app.nortemex.handler.BackgroundTask
import app.nortemex.handler.ConfirmDialogClickListener
import app.ad.RewardedAdGateway
import app.reward.Entitlement
import app.reward.ImageFormat
import app.reward.RewardGate
import analytics.Analytics
import app.util.AppHelper
import app.ui.dialogs.FormatSelectedListener

import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 风格工坊：大图舞台 + 底部风格面板。可对选中的图片套用单个风格或随机风格，
 * 并导出为图片、GIF、Live Photo 或 MP4。
 */
class StyleWorkshopActivity : BaseActivity(), EntityCallback {

    /**
     * Static bridges let outside dispatchers reach the activity's private ensureModelsThen and
     * onExportOptionPicked without making those methods public.
     */
    companion object {
        /** DispatchTask kind 7: make sure the model files are in place, then run the action. */
        @JvmStatic
        fun ensureModels(activity: StyleWorkshopActivity, then: app.callback.EncoderFormatProvider) {
            // The provider is invoked on the UI thread, and only once the models are ready. If the
            // model check fails, it is never invoked.
            activity.ensureModelsThen { then.invoke() }
        }

        /** CallbackDispatcher: an export format picked in the export sheet. */
        @JvmStatic
        fun onFormatSelected(activity: StyleWorkshopActivity, action: Int) {
            // Has the same effect as picking this action in the export sheet, so the action codes
            // mapped in onExportOptionPicked apply here as well.
            activity.onExportOptionPicked(action)
        }

        /**
         * Request code that onActivityResult matches before it treats the returned data Uri as a
         * picked image.
         */
        private const val REQ_PICK_IMAGE = 1001
        const val EXTRA_RESULT_PATH = "extra_result_path"
        const val EXTRA_STYLE_NAME = "extra_style_name"

        /**
         * processMaxEdge chooses between this value and the HD value on every call, so a change in
         * entitlement affects the next image that is picked.
         */
        private const val STYLE_PROCESS_MAX_EDGE = 1280     // 套风格时工作图的最长边

        private const val STYLE_PROCESS_MAX_EDGE_HD = 2048   // 有 HD 权益时工作图的最长边
        /**
         * Decoding limit without the HD entitlement. Sampling only halves the image, so the
         * decoded edge can end up well below this value.
         */
        private const val DECODE_MAX_EDGE = 2000

        private const val DECODE_MAX_EDGE_HD = 4096          // 有 HD 权益时选图解码的最长边

        /**
         * Delay before the watchdog runs. showLoading posts it, and each completion or failure
         * path removes it.
         */
        private const val WATCHDOG_MS = 120_000L
    }

    // 视图
    private lateinit var fullImage: ImageView
    /**
     * Floating entry to the animation editor. syncAnimateEntryPosition keeps it just above the
     * bottom panel.
     */
    private lateinit var animateEntry: View
    /**
     * Placeholder for the empty stage. It is hidden once the first image has been applied and is
     * never shown again.
     */
    private lateinit var emptyView: View
    /**
     * Shows the original or the current style name. updateStageOverlay sets it from
     * panel.selectedStyleIdx.
     */
    private lateinit var nowCapsule: TextView
    /**
     * Visible only while effectBitmap exists, which is the same condition the press-and-hold
     * comparison needs.
     */
    private lateinit var compareHint: TextView
    /**
     * Loading overlay. The watchdog checks whether it is visible to decide if a job is still
     * pending.
     */
    private lateinit var loadingView: View
    private lateinit var loadingText: TextView

    /**
     * Main-looper handler that schedules the watchdog and delivers progress updates from worker
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 载入超时：到时仍在载入则收起载入层并提示失败
    internal val watchdog = Runnable {
        // A completed job hides this view first, so a late watchdog finds it GONE and does
        // nothing.
        if (loadingView.visibility == View.VISIBLE) {
            writeDiag("watchdog fired (no callback in ${WATCHDOG_MS}ms)")
            loadingView.visibility = View.GONE
            // Clearing busy here unlocks picking, styling and exporting again, even if no callback
            // has arrived.
            busy = false
            Toast.makeText(this@StyleWorkshopActivity, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // 图片
    private var sourceBitmap: Bitmap? = null    // 原图
    /**
     * Kept alongside the bitmap but not read again in this class. Images loaded from a file path
     * set it to null.
     */
    private var sourceUri: Uri? = null          // 选图 Uri
    /**
     * This may be the same object as sourceBitmap when the image is already small enough, which is
     * why onDestroy checks identity before recycling.
     */
    private var processBitmap: Bitmap? = null   // 工作图：按最长边缩小后的原图，套风格以此为输入
    /**
     * Null means no style is applied, and the stage then shows the original. Every replacement
     * recycles the previous bitmap first.
     */
    private var effectBitmap: Bitmap? = null    // 目前风格化结果

    // 面板
    private lateinit var panel: StylePanelController
    /**
     * Holds the inflated permission tips layout so onRequestPermissionsResult can remove it again.
     */
    private var permissionTipsView: View? = null
    /**
     * Single-job lock. pickImage, onStylePicked, the export sheet, the video effect and the random
     * style all return early while it is true. applyStyle and executeRandomApply set it, and their
     * callbacks, the model-check failure and the watchdog clear it.
     */
    internal var busy: Boolean = false

    // region 创建界面

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_style_workshop)
        Analytics.trackPage("workshop")
        // 顶栏 banner：远程开关关闭时跳过
        val bannerHost = findViewById<LinearLayout>(R.id.workshop_top_banner_host)
        // The task is built even when ads are off, but it is only handed to runWhenReady when the
        // remote switch allows it.
        val loadBanner = BackgroundTask(RewardedAdGateway.instance, this, bannerHost, 1)
        if (!AppHelper.adOtherEnabled) {
            Log.d("RewardedAdGateway", "\u9875\u9762 banner \u8df3\u8fc7\uff1a\u8fdc\u7a0b\u5f00\u5173\u5173\u95ed")
        } else {
            RewardedAdGateway.instance.runWhenReady(loadBanner, 12)
        }
        NorteMexNative.nativeSetAppPkgName(packageName)
        // Starts copying the models early. ensureModelsThen still checks and repairs them before
        // each job.
        NorteMexNative.copyModelsAsync(this)

        fullImage = findViewById(R.id.workshop_full_image)
        emptyView = findViewById(R.id.workshop_empty)
        nowCapsule = findViewById(R.id.workshop_now)
        compareHint = findViewById(R.id.workshop_compare_hint)
        loadingView = findViewById(R.id.workshop_loading)
        loadingText = findViewById(R.id.workshop_loading_text)
        animateEntry = findViewById(R.id.workshop_animate_entry)

        findViewById<View>(R.id.workshop_back).setOnClickListener { onBackPressed() }
        fullImage.setOnClickListener { pickImage() }
        findViewById<View>(R.id.workshop_pick_album).setOnClickListener { pickImage() }
        // Registered after the click listener on fullImage. The touch listener returns false when
        // it is not comparing, so ordinary taps still reach that click listener.
        setupCompareGesture()
        findViewById<View>(R.id.workshop_save_effect).setOnClickListener { showExportSheet() }
        animateEntry.setOnClickListener { enterAnimateEdit() }

        val root = findViewById<View>(android.R.id.content)
        // The panel reports a picked style index, or -1 for the original, and calls back when its
        // sheet height changes so the animation entry can follow it.
        panel = StylePanelController(
            this@StyleWorkshopActivity, root, { onStylePicked(it) }, { syncAnimateEntryPosition() })
        panel.init()

        // Posted so the first sync runs after layout, when sheetHeight can be positive.
        animateEntry.post { syncAnimateEntryPosition() }

        findViewById<View>(R.id.workshop_random_style).setOnClickListener { applyRandomSingleStyle() }
        findViewById<View>(R.id.workshop_video_effect).setOnClickListener { applyVideoEffect() }
    }

    // 按住大图对比原图，松手恢复风格图；短按仍当作点击
    @SuppressLint("ClickableViewAccessibility")
    private fun setupCompareGesture() {
        // Captured by the listener lambda, so these values persist across the events of one
        // gesture.
        var downAt = 0L
        var comparing = false
        fullImage.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downAt = SystemClock.uptimeMillis()
                    val source = sourceBitmap
                    val effect = effectBitmap
                    // Comparison needs both an original and a result and must not happen during a
                    // job. Otherwise the listener returns false and the view handles the touch
                    // normally.
                    if (source != null && effect != null && !busy) {
                        comparing = true
                        fullImage.setImageBitmap(source)
                        // Returning true on DOWN is what makes the view receive the matching UP or
                        // CANCEL.
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (comparing) {
                        comparing = false
                        effectBitmap?.let { fullImage.setImageBitmap(it) }
                        // A release shorter than the long-press timeout still counts as a tap.
                        // Because the DOWN was consumed, performClick is called by hand, which
                        // reaches pickImage.
                        if (event.actionMasked == MotionEvent.ACTION_UP &&
                            SystemClock.uptimeMillis() - downAt < ViewConfiguration.getLongPressTimeout()) {
                            view.performClick()
                        }
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    // endregion

    // region 选图 / 按最长边采样解码

    private fun pickImage() {
        if (busy) return
        // If read permission is missing, a confirm dialog is shown first, and the real request is
        // left to its listener.
        if (checkSelfPermission(StorageUtil.getReadImagePermission()) ==
            PackageManager.PERMISSION_GRANTED) openImagePicker()
        else {
            ConfirmDialog.showConfirm(
                this@StyleWorkshopActivity,
                getString(R.string.dialog_before_request_external_persmission),
                ConfirmDialogClickListener(3, ActionHolder(0, this)))
        }
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // A chooser with a null title lets the user pick any app that returns an openable image
        // Uri.
        startActivityForResult(Intent.createChooser(intent, null), REQ_PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without a data Uri are ignored without any message.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data?.data != null) {
            loadSourceImage(data.data!!)
        }
    }

    private fun loadSourceImage(uri: Uri) {
        try {
            // First pass decodes only the bounds. The stream is consumed, so a second stream is
            // opened for the real decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            // A width of zero or less means the content could not be read as an image. The method
            // returns without a toast.
            if (options.outWidth <= 0) return
            var inSize = 1
            // Integer division doubles the sample size until the long edge fits. For example,
            // 6000x4000 with a 2000 limit gives 6000/1, then 6000/2=3000, both over the limit,
            // then 6000/4=1500, so inSize=4 and the result is about 1500x1000.
            while (max(options.outWidth, options.outHeight) / inSize > decodeMaxEdge()) inSize *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = inSize }
            val raw = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, decodeOpts)
            }
            if (raw != null) applySourceBitmap(raw, uri)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same two-pass sampling as loadSourceImage, reading from a file path instead of a content
     * Uri.
     */
    private fun loadSourceImageFromPath(path: String) {
        try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            if (options.outWidth <= 0) return
            var inSize = 1
            while (max(options.outWidth, options.outHeight) / inSize > decodeMaxEdge()) inSize *= 2
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = inSize }
            val raw = BitmapFactory.decodeFile(path, decodeOpts)
            if (raw != null) applySourceBitmap(raw, null)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun applySourceBitmap(raw: Bitmap, uri: Uri?) {
        // All three bitmaps are recycled before they are replaced. When processBitmap is the same
        // object as sourceBitmap, it gets a second recycle call.
        sourceBitmap?.recycle(); processBitmap?.recycle(); effectBitmap?.recycle()
        effectBitmap = null
        sourceBitmap = raw; sourceUri = uri
        // A new image has no style yet, so the panel selection is reset to the original.
        panel.selectedStyleIdx = -1
        panel.updateSelection()
        // Scales so the long edge equals processMaxEdge. For example, 1500x1000 with a 1280 limit
        // gives 0.853, and the working image becomes 1280x853. A scale of 1 or more reuses raw
        // itself.
        val scale = processMaxEdge().toFloat() / max(raw.width, raw.height)
        processBitmap = if (scale < 1f)
            Bitmap.createScaledBitmap(raw, (raw.width * scale).toInt(), (raw.height * scale).toInt(), true)
        else raw
        fullImage.setImageBitmap(raw)
        emptyView.visibility = View.GONE
        updateStageOverlay()
    }

    // endregion

    // region 套风格：单个风格、随机风格、恢复原图

    private fun onStylePicked(style: Int) {
        if (busy) return
        // The panel reports -1 for the original; any other value is a style index.
        if (style == -1) restoreOriginal() else applyStyle(style)
    }

    /**
     * Callers check busy before calling, because this method does not. It shows a toast and does
     * nothing when no image has been picked.
     */
    private fun applyStyle(style: Int, fromRandom: Boolean = false) {
        val process = processBitmap ?: run {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        // Also starts the watchdog. The callback below and the failure path of ensureModelsThen
        // both cancel it.
        showLoading(R.string.workshop_processing)
        // 风格类型号 = 风格下标 + 100
        val styleType = style + 100
        // The captured working image goes to the engine only after the model check, and the engine
        // call runs on StyleEffectEngine.executor, not on the UI thread.
        ensureModelsThen {
            val callback = object : ImageStyleEffector.IStyleImageCallback {
                override fun onImageStyle(resultPath: String?) {
                    // The engine reports on a worker thread, so all view and state changes are
                    // moved to the UI thread.
                    runOnUiThread {
                        mainHandler.removeCallbacks(watchdog)
                        loadingView.visibility = View.GONE
                        busy = false
                        // A null or empty path is the engine's only failure signal here. It is
                        // logged to the diagnostic file and shown as a toast.
                        if (resultPath.isNullOrEmpty()) {
                            writeDiag("style $styleType returned empty")
                            Toast.makeText(this@StyleWorkshopActivity,
                                R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        // The panel counts its entries with the original at 0, so style n is entry
                        // n+1. updateStageOverlay and showResultPreview subtract 1 again.
                        panel.selectedStyleIdx = style + 1
                        panel.scrollToStyle(style, fromRandom)
                        showStylePreviewInPlace(resultPath, StyleEffectEngine.getStyleName(style))
                    }
                }
            }
            StyleEffectEngine.executor.execute {
                ImageStyleEffector.getInstance().generateImageStyle(process, styleType, callback)
            }
        }
    }

    /** 随机风格：从可用风格中随机挑一个套到工作图 */
    private fun applyRandomSingleStyle() {
        if (busy) return
        // Scans indices 0 to 348 and keeps only those the engine reports as available. If none are
        // available, nothing happens.
        val available = (0 until 349)
            .filter { StyleEffectEngine.isStyleAvailable(it) }
        if (available.isEmpty()) return
        applyStyle(available.random(), fromRandom = true)
    }

    /** 把风格化结果显示到大图上 */
    private fun showStylePreviewInPlace(resultPath: String?, styleName: String) {
        try {
            // The result file is decoded at full size. A null decode is treated as a failed style.
            val result = BitmapFactory.decodeFile(resultPath)
            if (result == null) {
                Toast.makeText(this, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
                return
            }
            // The old result is recycled only after the new one decoded successfully, so a failed
            // decode leaves the previous result on screen.
            effectBitmap?.recycle()
            effectBitmap = result
            fullImage.setImageBitmap(result)
            panel.updateSelection()
            updateStageOverlay()
        } catch (t: Throwable) {
            t.printStackTrace()
            Toast.makeText(this, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun restoreOriginal() {
        // Without an original there is nothing to restore, and the panel selection is left
        // unchanged.
        val source = sourceBitmap ?: return
        effectBitmap?.recycle()
        effectBitmap = null
        fullImage.setImageBitmap(source)
        panel.selectedStyleIdx = -1
        panel.updateSelection()
        updateStageOverlay()
    }

    // endregion

    // region 大图上的当前风格说明 + 对比提示

    private fun updateStageOverlay() {
        val hasSource = sourceBitmap != null
        nowCapsule.visibility = if (hasSource) View.VISIBLE else View.GONE
        if (hasSource) {
            val idx = panel.selectedStyleIdx
            // An index of 0 or less, which covers both -1 and 0, shows the original label.
            // Otherwise the name of style idx-1 fills the prefix string.
            nowCapsule.text = if (idx <= 0) getString(R.string.workshop_now_original)
            else getString(R.string.workshop_now_prefix, StyleEffectEngine.getStyleName(idx - 1))
        }
        compareHint.visibility = if (effectBitmap != null) View.VISIBLE else View.GONE
    }

    // endregion

    // region 导出：生成目标格式 → 结果预览 → 存相册（带奖励门槛）

    private fun showExportSheet() {
        // The image check comes before the busy check, so a missing image gets a toast while a
        // running job is ignored without one.
        if (processBitmap == null) {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show()
            return
        }
        if (busy) return
        GifSettingsDialogFragment().apply {
            // The sheet is used only to pick a format, and the choice comes back through
            // onExportOptionPicked.
            hideAdvanced = true
            callback = FormatSelectedListener { action -> onExportOptionPicked(action) }
        }.show(supportFragmentManager, "WorkshopExportSheet")
    }

    private fun onExportOptionPicked(action: Int) {
        when (action) {
            2 -> executeRandomApply(ExportFormat.GIF)        // 导出 GIF
            5 -> executeRandomApply(ExportFormat.MP4)        // 导出 MP4
            4 -> executeRandomApply(ExportFormat.LIVE_PHOTO) // 导出 Live Photo
            else -> saveEffectImage()                         // 导出单张图片
        }
    }

    /** 导出单图：把风格化结果加水印存为 JPEG，再进入结果预览 */
    private fun saveEffectImage() {
        // A single image can only be exported after a style has been applied. Having an original
        // alone shows the failure toast.
        val effect = effectBitmap ?: run {
            Toast.makeText(this, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The JPEG goes to cacheDir with a millisecond timestamp. writeToGallery later moves
            // it into the gallery.
            val outFile = File(cacheDir, "styled_${System.currentTimeMillis()}.jpg")
            val output = stampWatermark(effect)
            FileOutputStream(outFile).use { output.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // stampWatermark returns the input itself when it skips the watermark, so only a
            // separate copy is recycled here.
            if (output !== effect) output.recycle()
            showResultPreview(outFile.absolutePath, ExportFormat.IMAGE)
        } catch (t: Throwable) {
            t.printStackTrace()
            Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // endregion

    // region 视频效果

    private fun applyVideoEffect() {
        if (processBitmap == null) {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show()
            return
        }
        if (busy) return
        // Uses the same batch path as the MP4 export, so the result goes through the same preview
        // and save gate.
        executeRandomApply(ExportFormat.MP4)
    }

    // endregion

    // region 随机风格批量生成（GIF/MP4/Live Photo）

    private fun executeRandomApply(format: ExportFormat) {
        // Returns without a toast when there is no working image. Callers show that message
        // themselves.
        val process = processBitmap ?: return
        busy = true
        showLoading(R.string.workshop_processing)
        loadingText.text = getString(R.string.workshop_random_progress, 0, 30)
        val gifSpeed = getSharedPreferences("app_runtime_Preferences", MODE_PRIVATE)
            .getInt("gif_speed", 91)
        // The preference value is mapped to a per-frame delay and clamped. For example, the
        // default 91 gives (200-182)*10 = 180 ms, 100 gives 0 and is raised to 10 ms, and 0 gives
        // 2000 ms.
        val frameDelayMs = ((200L - gifSpeed * 2L) * 10L).coerceIn(10L, 2000L)
        DebugLogger.writeLog("RANDOM", "executeRandomApply format=$format speed=$gifSpeed frameDelayMs=$frameDelayMs")
        ensureModelsThen {
            // The batch task runs on the exporter's executor and receives the same working image
            // that single styles use.
            RandomStyleExporter.executor.execute(
                BatchEffectTask(
                    this@StyleWorkshopActivity, process, format, frameDelayMs,
                    object : EffectProgressListener {
                        override fun onProgress(current: Int, total: Int) {
                            // Progress comes from the worker thread and is posted to the main
                            // handler, so only the UI thread touches the label.
                            mainHandler.post { loadingText.text = getString(R.string.workshop_random_progress, current, total) }
                        }
                        override fun onComplete(result: String?, frameCount: Int) {
                            runOnUiThread { onApplyComplete(result, format) }
                        }
                    }
                )
            )
        }
    }

    /**
     * Always runs on the UI thread. It releases the loading layer, the watchdog and busy before it
     * checks the result.
     */
    private fun onApplyComplete(resultPath: String?, format: ExportFormat) {
        mainHandler.removeCallbacks(watchdog)
        loadingView.visibility = View.GONE
        busy = false
        if (resultPath.isNullOrEmpty()) {
            Toast.makeText(this, R.string.workshop_random_failed, Toast.LENGTH_SHORT).show()
            return
        }
        showResultPreview(resultPath, format)
    }

    /** 结果预览：保存时走奖励门槛；预览打不开则直接保存 */
    private fun showResultPreview(path: String, format: ExportFormat) {
        // Showing a fragment on a finishing or destroyed activity is skipped, and then nothing is
        // saved.
        if (isFinishing || isDestroyed) return
        try {
            val dialog = RandomPreviewDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("arg_path", path)
                    putString("arg_format", format.name)
                }
                // The dialog saves through the gate, and it toggles the screen's publish progress
                // view through the two hooks below.
                callbackRef = { path, fmt -> saveOutputToGallery(path, fmt) }
                previewRef = { findViewById<View>(R.id.workshop_publish_progress).visibility = View.VISIBLE }
                previewHolder = { findViewById<View>(R.id.workshop_publish_progress).visibility = View.GONE }
                // Only single image exports with an applied style get a style-name label. Batch
                // formats mix styles, so they have none.
                if (format == ExportFormat.IMAGE && panel.selectedStyleIdx > 0) {
                    label = StyleEffectEngine.getStyleName(panel.selectedStyleIdx - 1)
                }
            }
            dialog.show(supportFragmentManager, "result_preview")
        } catch (t: Throwable) {
            t.printStackTrace()
            saveOutputToGallery(path, format)
        }
    }

    // 过奖励门槛后写入相册；写入失败时通知门槛
    private fun saveOutputToGallery(path: String, format: ExportFormat) {
        // The write block runs only when RewardGate allows the export kind that gateKind maps.
        RewardGate.runIfRewarded(
            this, gateKind(format)
        ) {
            if (!writeToGallery(path, format)) {
                RewardGate.countDailyExport(this)
            }
        }
    }

    /**
     * Maps each export format one-to-one to a gate kind. The when is exhaustive, so a new
     * ExportFormat will not compile until it is mapped here.
     */
    private fun gateKind(format: ExportFormat): ImageFormat = when (format) {
        ExportFormat.IMAGE -> ImageFormat.STILL_IMAGE
        ExportFormat.GIF -> ImageFormat.GIF
        ExportFormat.LIVE_PHOTO -> ImageFormat.LIVE_PHOTO
        ExportFormat.MP4 -> ImageFormat.MP4
    }

    /** 移动到相册目录并触发媒体扫描，提示并返回是否成功 */
    private fun writeToGallery(path: String, format: ExportFormat): Boolean {
        // Each branch copies the source file into the DCIM path, deletes the source, and asks the
        // media scanner to index the copy.
        return try {
            val dateDir = StorageUtil.getDcimPath(this)
            val ts = System.currentTimeMillis()
            when (format) {
                ExportFormat.GIF -> {
                    val gifSrc = File(path)
                    if (!gifSrc.exists()) { showToast(false); return false }
                    val gifDest = File(dateDir, "RandomStyles_$ts.gif")
                    // copyTo does not overwrite, so an existing destination throws, and the catch
                    // below reports the failure.
                    gifSrc.copyTo(gifDest); gifSrc.delete()
                    StorageUtil.scanFile(this, gifDest)
                }
                ExportFormat.MP4 -> {
                    val mp4Src = File(path)
                    if (!mp4Src.exists()) { showToast(false); return false }
                    val mp4Dest = File(dateDir, "RandomStyles_$ts.mp4")
                    mp4Src.copyTo(mp4Dest); mp4Src.delete()
                    StorageUtil.scanFile(this, mp4Dest)
                }
                ExportFormat.LIVE_PHOTO -> {
                    // A Live Photo result is a base path with .jpg and .mp4 siblings. The JPEG is
                    // required, the video is optional, and both copies keep the base file name
                    // instead of a timestamp.
                    val jpgSrc = File("$path.jpg")
                    val videoSrc = File("$path.mp4")
                    if (!jpgSrc.exists()) { showToast(false); return false }
                    val name = File(path).name
                    val jpgDest = File(dateDir, "$name.jpg")
                    jpgSrc.copyTo(jpgDest); jpgSrc.delete()
                    StorageUtil.scanFile(this, jpgDest)
                    if (videoSrc.exists()) {
                        val videoDest = File(dateDir, "$name.mp4")
                        videoSrc.copyTo(videoDest); videoSrc.delete()
                        StorageUtil.scanFile(this, videoDest)
                    }
                }
                ExportFormat.IMAGE -> {
                    val imgSrc = File(path)
                    if (!imgSrc.exists()) { showToast(false); return false }
                    val imgDest = File(dateDir, "styled_$ts.jpg")
                    imgSrc.copyTo(imgDest); imgSrc.delete()
                    StorageUtil.scanFile(this, imgDest)
                }
            }
            // The success toast uses the same completion string for every format, including single
            // images.
            showToast(true)
            true
        } catch (e: Exception) {
            // Any IO failure is logged and turns into a failure toast and a false result.
            Log.e("StyleWorkshop", "saveOutputToGallery failed", e)
            showToast(false)
            false
        }
    }

    // endregion

    private fun processMaxEdge(): Int =
        if (Entitlement.hasHdExport(this)) STYLE_PROCESS_MAX_EDGE_HD else STYLE_PROCESS_MAX_EDGE

    /**
     * With the HD entitlement, both this limit and the working-image limit go up, so HD affects
     * decoding as well as styling.
     */
    private fun decodeMaxEdge(): Int =
        if (Entitlement.hasHdExport(this)) DECODE_MAX_EDGE_HD else DECODE_MAX_EDGE

    /** 水印：按图宽 1/4 缩放后画在右下角，约 70% 不透明；有 no_watermark 权益时原样返回 */
    private fun stampWatermark(src: Bitmap): Bitmap {
        // When the no_watermark entitlement is present, or the watermark resource does not decode,
        // the original bitmap is returned as is.
        if (Entitlement.hasEntitlement(this, "no_watermark")) return src
        return try {
            val wm = BitmapFactory.decodeResource(resources, R.drawable.water2) ?: return src
            val out = src.copy(Bitmap.Config.ARGB_8888, true)
            val wmW = max(out.width / 4, 8)
            // The watermark is a quarter of the image width and keeps its aspect ratio. The
            // multiplication uses Long to avoid overflow. For example, a 1000x800 image with a
            // 400x100 mark gives wmW=250 and wmH=62.
            val wmH = max((wm.height.toLong() * wmW / wm.width).toInt(), 4)
            val scaled = Bitmap.createScaledBitmap(wm, wmW, wmH, true)
            val canvas = Canvas(out)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 179 }
            val margin = wmW / 10                                        // 边距为水印宽度的 1/10
            // Placed at the bottom right with a margin of a tenth of the mark's width, and clamped
            // at 0 so it never starts off-canvas. In the 1000x800 example the margin is 25 and the
            // mark is drawn at (725, 713).
            canvas.drawBitmap(scaled, (out.width - wmW - margin).toFloat().coerceAtLeast(0f),
                (out.height - wmH - margin).toFloat().coerceAtLeast(0f), paint)
            if (scaled !== wm) scaled.recycle()
            wm.recycle()
            // out is a mutable ARGB_8888 copy that the caller owns and must recycle.
            out
        } catch (t: Throwable) {
            t.printStackTrace()
            src
        }
    }

    // region 模型检查 + 载入层

    private fun ensureModelsThen(action: () -> Unit) {
        // File checks and copying block, so they run on a plain thread, and the action is posted
        // back to the UI thread afterwards.
        Thread {
            val repaired = StorageUtil.deleteInvalidModels(filesDir)
            val appCtx = applicationContext
            // Copies the first four model files named in MODEL_FILE_NAMES from assets. writeDiag
            // reports the same four.
            for (i in 0 until 4)
                StorageUtil.copyAssetToModels(appCtx, StorageUtil.MODEL_FILE_NAMES[i])
            val ready = StorageUtil.waitForModels(filesDir)
            writeDiag("ensureModels repaired=$repaired ready=$ready")
            runOnUiThread {
                if (ready) action()
                else {
                    Analytics.trackEvent(-1, "style_generate", "fail")
                    mainHandler.removeCallbacks(watchdog)
                    loadingView.visibility = View.GONE
                    busy = false
                    Toast.makeText(
                        this@StyleWorkshopActivity,
                        R.string.workshop_diag_tips, Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun showLoading(textRes: Int) {
        loadingText.setText(textRes)
        loadingView.visibility = View.VISIBLE
        // Each call posts a new watchdog, and the completion paths remove every pending one with
        // removeCallbacks.
        mainHandler.postDelayed(watchdog, WATCHDOG_MS)
    }

    // endregion

    // region 诊断日志

    /** 追加一行诊断信息及各模型文件的实际大小/期望大小 */
    internal fun writeDiag(msg: String) {
        try {
            // Stored under app-specific external storage, in a diag folder created on first use.
            val diagDir = File(getExternalFilesDir(null), "diag")
            if (!diagDir.exists()) diagDir.mkdirs()
            val fileOut = File(diagDir, "workshop_diag.txt")
            // For each model, this produces actual/expected sizes, for example name=1024/2048,
            // with -1 for a missing file, joined with commas.
            val modelInfo = (0..3).joinToString { i ->
                val f = File(File(filesDir, "model"), StorageUtil.MODEL_FILE_NAMES[i])
                "${StorageUtil.MODEL_FILE_NAMES[i]}=${if (f.isFile) f.length() else -1L}/${StorageUtil.MODEL_FILE_SIZES[i]}"
            }
            fileOut.appendText(
                "${System.currentTimeMillis()} [$msg] models{$modelInfo}\n")
        } catch (t: Throwable) {
            // Logging failures are only printed, so diagnostics never interrupt a job.
            t.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The banner and the panel are released before super.onDestroy, and the watchdog is
        // cancelled so it cannot touch views after destruction.
        RewardedAdGateway.instance.releaseBanner(findViewById<LinearLayout>(R.id.workshop_top_banner_host))
        panel.release()
        mainHandler.removeCallbacks(watchdog)
        super.onDestroy()
        // A working image that is the same object as the original is left for the sourceBitmap
        // recycle below, so it is not recycled twice.
        if (processBitmap !== sourceBitmap) processBitmap?.recycle()
        effectBitmap?.recycle()
        sourceBitmap?.recycle()
    }

    // endregion

    override fun showPermissionInstructions(layoutResId: Int) {
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Inflated with the content view as parent, then added on top of the layout until the
        // permission result arrives.
        permissionTipsView = layoutInflater.inflate(layoutResId, content, false)
        content.addView(permissionTipsView)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The tips view is removed for any request code. Only request code 2 goes on to open the
        // picker or the settings screen.
        findViewById<ViewGroup>(android.R.id.content).removeView(permissionTipsView)
        permissionTipsView = null
        if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openImagePicker()
            else {
                Toast.makeText(this, R.string.permission_read_image_to_grant_tips,
                    Toast.LENGTH_LONG).show()
                // On denial, the long toast explains the need and app settings open so the user
                // can grant access there.
                StorageUtil.openAppSettings(this)
            }
        }
    }

    /** 动画编辑入口：先保存当前图（风格化结果或工作图），再带路径打开 NorteMexActivity */
    private fun enterAnimateEdit() {
        // Prefers the styled result and falls back to the working image, so the editor gets the
        // original when no style is applied.
        val toUse = effectBitmap ?: processBitmap
        DebugLogger.writeLog("ANIM", "workshop enterAnimateEdit: effectBitmap=${effectBitmap != null} bmp=${toUse?.width}x${toUse?.height}")
        toUse ?: run {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show()
            return
        }
        val path: String? = try {
            // One fixed cache file name is used, so each entry overwrites the previous source.
            val f = File(cacheDir, "workshop_stroke_src.jpg")
            f.outputStream().use { toUse.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            f.absolutePath
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
        DebugLogger.writeLog("ANIM", "workshop enterAnimateEdit: saved=$path")
        if (path == null) {
            Toast.makeText(this, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // The editor receives only a file path and an entry mode, not a bitmap.
        startActivity(Intent(this, NorteMexActivity::class.java).apply {
            putExtra("entry_mode", "animate")
            putExtra("process_image", path)
        })
    }

    private fun syncAnimateEntryPosition() {
        // Returns until the sheet has a height, which is why onCreate also posts a sync after
        // layout.
        val sh = panel.sheetHeight()
        if (sh <= 0) return
        // 动画入口放在面板上方 8dp，随面板高度移动
        animateEntry.translationY = -(sh + dp(8)).toFloat()
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 8 dp at density 2.0 gives 16
     * px, so a 300 px sheet puts the entry at translationY -316.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Uses the random-batch complete and failed strings for every export kind.
     */
    private fun showToast(b: Boolean) {
        Toast.makeText(
            this, if (b) getString(R.string.workshop_random_complete)
        else getString(R.string.workshop_random_failed), Toast.LENGTH_LONG
        ).show()
    }
}

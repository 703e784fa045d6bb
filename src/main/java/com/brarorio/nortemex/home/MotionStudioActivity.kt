/*
 * Lets the user fill up to six image slots, preview a style on the first filled slot, and turn the
 * filled slots into an MP4 saved to the gallery. Picks flow from the system chooser through
 * onActivityResult into cache copies held in sources, while style results go into previews.
 * Thumbnails prefer previews, but generation reads only sources. Style preview and generation both
 * set busy, show the loading overlay and arm the watchdog, then run through ensureModelsThen,
 * whose action runs on the UI thread after a background model check. Operations end by clearing
 * busy, hiding the overlay and removing the watchdog, through finishBusy or the same steps inline.
 */
package com.brarorio.nortemex.home

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import com.brarorio.nortemex.activity.BaseActivity
import com.brarorio.nortemex.data.MultiStepRunnable
import com.brarorio.nortemex.data.StyleFavorites
import com.brarorio.nortemex.processor.CompletionRunnable
import com.brarorio.nortemex.processor.EffectProgressListener
import com.brarorio.nortemex.processor.ImageStyleEffector
import com.brarorio.nortemex.processor.RandomStyleExporter
import com.brarorio.nortemex.processor.StyleEffectEngine
import com.brarorio.nortemex.widget.dialog.RandomPreviewDialogFragment

import app.util.AppHelper
import app.core.ActionHolder
import app.core.ConfirmDialog
import app.core.EntityCallback
import app.core.StorageUtil
import app.nortemex.handler.BackgroundTask
import app.nortemex.handler.ConfirmDialogClickListener
import app.ad.RewardedAdGateway
import app.reward.ImageFormat
import app.reward.RewardGate

import java.io.File
import java.io.FileOutputStream

/**
 * 运动工坊：最多选取 6 张图，可先对图套用风格预览，再合成为 MP4 动画并保存到图库。
 */
class MotionStudioActivity : BaseActivity(), EntityCallback {

    /**
     * Overlay inflated by showPermissionInstructions, kept so the permission result can remove it.
     */
    private var permissionTipsView: View? = null

    /**
     * Main-looper handler for the watchdog timer and for posting progress text from worker
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a style preview or generation runs; slot clicks, clearing, style picks and
     * generate all return early while it is true.
     */
    private var busy = false
    private lateinit var loadingText: TextView

    companion object {
        /** TaskRunnable2 kind 6: the busy watchdog (clears the loading state if it is still showing). */
        @JvmStatic
        fun onWatchdogTimeout(activity: MotionStudioActivity) {
            // The companion can reach the private watchdog because it is nested in the class;
            // running it acts only if the loading overlay is still visible.
            activity.watchdog.run()
        }

        /** DispatchTask kind 4: a finished output on the UI thread (end busy state, show the preview). */
        @JvmStatic
        fun onOutputReady(activity: MotionStudioActivity, outputPath: String) {
            activity.finishBusy()
            activity.showResultPreview(outputPath)
        }

        /** DispatchTask kind 5: make sure the model files are in place, then run the action. */
        @JvmStatic
        fun prepareModels(activity: MotionStudioActivity, then: app.callback.EncoderFormatProvider) {
            activity.ensureModelsThen { then.invoke() }
        }

        /**
         * 180000 ms gives a busy operation three minutes before the watchdog ends the busy state.
         */
        private const val BUSY_TIMEOUT_MS = 180000L
        private const val FRAME_DELAY_MS = 100L
        /**
         * Bounds sources, previews and the four view-id arrays below, which must all have this
         * many entries.
         */
        private const val MAX_SLOTS = 6
        /**
         * Longest-edge bound passed to decodeSampled for style input and animation frames.
         */
        private const val TARGET_EDGE = 768
        /**
         * Single-pick request codes are 5100 plus the slot index, so 5100 to 5105; the multi-pick
         * code 5200 lies outside that range.
         */
        private const val REQ_PICK_ONE = 5100
        private const val REQ_PICK_MULTI = 5200

    }


    // ===== 状态 =====
    private lateinit var countView: TextView
    private lateinit var loading: View
    private lateinit var panel: StylePanelController

    /**
     * Index i in slotIds, imgIds, plusIds and clearIds all belongs to the same slot i.
     */
    private val slotIds = intArrayOf(
        R.id.motion_slot_0, R.id.motion_slot_1, R.id.motion_slot_2,
        R.id.motion_slot_3, R.id.motion_slot_4, R.id.motion_slot_5
    )
    private val imgIds = intArrayOf(
        R.id.motion_img_0, R.id.motion_img_1, R.id.motion_img_2,
        R.id.motion_img_3, R.id.motion_img_4, R.id.motion_img_5
    )
    private val plusIds = intArrayOf(
        R.id.motion_plus_0, R.id.motion_plus_1, R.id.motion_plus_2,
        R.id.motion_plus_3, R.id.motion_plus_4, R.id.motion_plus_5
    )
    private val clearIds = intArrayOf(
        R.id.motion_clear_0, R.id.motion_clear_1, R.id.motion_clear_2,
        R.id.motion_clear_3, R.id.motion_clear_4, R.id.motion_clear_5
    )

    /**
     * Absolute paths of cache copies of the picked images, one per slot; null means empty. Entries
     * are deleted from disk when replaced or cleared.
     */
    private val sources = arrayOfNulls<String?>(MAX_SLOTS)
    /**
     * Slot whose pick is waiting on the read-image permission; -1 when none.
     */
    private var pendingPickSlot: Int = -1
    /**
     * Per-slot path of a styled preview image; shown only as a thumbnail and never read by
     * generate.
     */
    private val previews = arrayOfNulls<String?>(MAX_SLOTS)
 
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motion_studio)
        NorteMexNative.nativeSetAppPkgName(packageName)
        // Starts a model copy early; ensureModelsThen repeats the check before each operation
        // anyway.
        NorteMexNative.copyModelsAsync(this)
        loading = findViewById(R.id.motion_loading)
        loadingText = findViewById(R.id.motion_loading_text)
        countView = findViewById(R.id.motion_count)

        findViewById<View>(R.id.motion_back).setOnClickListener { onBackPressed() }
        // Each slot gets two listeners capturing its index: tapping the slot picks images, tapping
        // its clear button empties it.
        for (i in slotIds.indices) {
            findViewById<View>(slotIds[i]).setOnClickListener {
                onSlotClicked(i)
            }
            findViewById<View>(clearIds[i]).setOnClickListener {
                clearSlot(i)
            }
        }

        // 复用风格面板控制器。
        panel = StylePanelController(this, findViewById(android.R.id.content), { pick ->
            onStylePicked(pick)
        }, expandedAtStart = true)
        panel.init()

        // A null style makes applyRandomStyle choose a random available one.
        findViewById<View>(R.id.motion_random_style).setOnClickListener {
            applyRandomStyle(null)
        }

        findViewById<View>(R.id.motion_generate).setOnClickListener {
            generate()
        }

        // 顶部横幅：远程开关关闭时跳过。
        val gateway = RewardedAdGateway.instance
        val bannerHost = findViewById<LinearLayout>(R.id.workshop_top_banner_host)
        val bannerTask = BackgroundTask(gateway, this, bannerHost, 1)
        // The banner loads only when the ad flag is on; otherwise the page just logs.
        if (!AppHelper.adOtherEnabled) {
            Log.d("RewardedAdGateway", "\u9875\u9762 banner \u8df3\u8fc7\uff1a\u8fdc\u7a0b\u5f00\u5173\u5173\u95ed")
        } else {
            gateway.runWhenReady(bannerTask, 12)
        }
        // The first pass shows the plus marker in every empty slot and sets the count text.
        refreshSlots()

    }

    override fun onDestroy() {
        RewardedAdGateway.instance.releaseBanner(
            findViewById<LinearLayout>(R.id.workshop_top_banner_host)
        )
        panel.release()
        // Drops a pending watchdog so it cannot touch views after the activity is gone.
        mainHandler.removeCallbacks(watchdog)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The tips overlay is removed for any request code, before the code is checked.
        if (permissionTipsView != null) {
            val root = findViewById<android.view.ViewGroup>(android.R.id.content)
            root.removeView(permissionTipsView)
        }
        permissionTipsView = null
        // 2：读取图片权限的请求码
        if (requestCode != 2) return
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            Toast.makeText(this, R.string.permission_read_image_to_grant_tips, Toast.LENGTH_LONG).show()
            StorageUtil.openAppSettings(this)
            return
        }
        // Resumes the pick for the slot remembered in onSlotClicked, else the first empty slot;
        // when all six are full nextFreeSlot returns 0, so slot 0 gets a single pick that replaces
        // it.
        val slot = if (pendingPickSlot in 0 until MAX_SLOTS) pendingPickSlot else nextFreeSlot()
        pendingPickSlot = -1
        onSlotClicked(slot)
    }

    override fun showPermissionInstructions(layoutId: Int) {
        val root = findViewById<android.view.ViewGroup>(android.R.id.content)
        permissionTipsView = layoutInflater.inflate(layoutId, root, false)
        root.addView(permissionTipsView)
    }

    // ========================= 选图 ========================= //

    private fun onSlotClicked(idx: Int) {
        if (busy) return
        if (checkSelfPermission(StorageUtil.getReadImagePermission())
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Remembered so onRequestPermissionsResult can reopen the picker for this slot after
            // the grant.
            pendingPickSlot = idx
            val message = getString(R.string.dialog_before_request_external_persmission)
            ConfirmDialog.showConfirm(this, message, ConfirmDialogClickListener(3, ActionHolder(0, this)))
        } else {
            // Multi-select is offered only when the tapped slot is empty and more than one slot is
            // free. With five slots filled and slot 5 empty, remaining is 1, so a single pick with
            // code 5105 starts. A filled slot always gets a single pick that replaces it.
            val remaining = (0 until MAX_SLOTS).count { sources[it] == null }
            if (sources[idx] == null && remaining > 1) {
                val chooser = Intent.createChooser(
                    Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }, null
                )
                startActivityForResult(chooser, REQ_PICK_MULTI)
            } else {
                startActivityForResult(
                    Intent.createChooser(
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                            addCategory(Intent.CATEGORY_OPENABLE)
                        }, null
                    ), REQ_PICK_ONE + idx
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        when {
            // Recovers the slot from the request code: 5103 - 5100 gives slot 3.
            requestCode in REQ_PICK_ONE until REQ_PICK_ONE + MAX_SLOTS -> {
                val uri = data.data ?: return
                putSlot(requestCode - REQ_PICK_ONE, copyToCache(uri, "motion_src"))
            }
            requestCode == REQ_PICK_MULTI -> {
                val uris = ArrayList<Uri>()
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        clip.getItemAt(i).uri?.let { uris.add(it) }
                    }
                } else {
                    uris.add(data.data ?: return)
                }
                // Picked images fill empty slots from index 0 upward, not from the tapped slot. If
                // a copy fails, putSlot leaves the slot empty and the next image tries the same
                // slot; images beyond the free slots are dropped.
                var slot = 0
                for (uri in uris) {
                    while (slot < MAX_SLOTS && sources[slot] != null) slot++
                    if (slot >= MAX_SLOTS) break
                    putSlot(slot, copyToCache(uri, "motion_src"))
                }
            }
        }
        // Runs after either branch; the early returns above skip it when nothing was picked.
        refreshSlots()
    }

    private fun copyToCache(uri: Uri, prefix: String): String? {
        return try {
            // Each pick gets a new cache file named motion_src_, a random part and .img, so copies
            // never overwrite each other.
            val dest = File.createTempFile("${prefix}_", ".img", cacheDir)
            // The elvis fires only when the resolver gives no stream, since the copy block yields
            // a byte count; null then, or on any error, makes the caller skip the slot.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            } ?: return null
            dest.absolutePath
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    // ========================= 槽位 ========================= //

    private fun nextFreeSlot(): Int {
        // Used only by the permission callback.
        for (i in 0 until MAX_SLOTS) if (sources[i] == null) return i
        return 0
    }

    private fun putSlot(idx: Int, path: String?) {
        if (path == null) return
        // Replacing a slot deletes both its old preview and old source files, so a new image also
        // drops any style preview.
        deleteAt(previews, idx)
        deleteAt(sources, idx)
        sources[idx] = path
    }

    private fun clearSlot(idx: Int) {
        if (busy) return
        deleteAt(previews, idx)
        deleteAt(sources, idx)
        refreshSlots()
    }

    private fun deleteAt(arr: Array<String?>, idx: Int) {
        // Delete failures are ignored; the entry is nulled either way.
        arr[idx]?.let { path ->
            runCatching { File(path).delete() }
        }
        arr[idx] = null
    }

    private fun filledCount(): Int = sources.count { it != null }

    /**
     * Updates the count, shows the clear button only for filled slots and rebinds every thumbnail.
     */
    private fun refreshSlots() {
        countView.setText(getString(R.string.motion_count, filledCount(), MAX_SLOTS))
        for (i in 0 until MAX_SLOTS) {
            val hasAny = sources[i] != null
            findViewById<View>(clearIds[i]).visibility = if (hasAny) View.VISIBLE else View.GONE
            bindThumb(i)
        }
    }

    private fun bindThumb(idx: Int) {
        val iv = findViewById<ImageView>(imgIds[idx])
        // A style preview, if present, is shown instead of the source.
        val path = previews[idx] ?: sources[idx]
        if (path == null) {
            iv.setImageDrawable(null)
            iv.visibility = View.GONE
            findViewById<View>(plusIds[idx]).visibility = View.VISIBLE
            return
        }
        findViewById<View>(plusIds[idx]).visibility = View.GONE
        val bmp = decodeSampled(path, 256)
        // On a decode failure the preview is dropped, and the source too only if it also fails to
        // decode, without deleting its file. The recursive call then shows the remaining source or
        // the plus marker, and the count is redrawn because a source may have gone.
        if (bmp == null) {
            previews[idx] = null
            if (decodeSampled(sources[idx].orEmpty(), 256) == null) sources[idx] = null
            bindThumb(idx)
            refreshCountText()
            return
        }
        iv.setImageBitmap(bmp)
        iv.visibility = View.VISIBLE
    }

    private fun refreshCountText() {
        countView.setText(getString(R.string.motion_count, filledCount(), MAX_SLOTS))
    }

    private fun decodeSampled(path: String, maxEdge: Int): Bitmap? {
        if (path.isEmpty()) return null
        return try {
            // The first pass reads only dimensions; a missing or non-image file leaves them at
            // zero or below and returns null.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample until the long edge fits: a 3000x2000 image with maxEdge 768
            // tries 3000, 1500, then 750, so sample is 4 and the result is about 750x500. With 256
            // it stops at 16, about 187x125.
            while (maxOf(opts.outWidth, opts.outHeight) / sample > maxEdge) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    // ========================= 生成 ========================= //

    private val watchdog = Runnable {
        // Acts only while an operation still shows the overlay; it clears busy and reports failure
        // but does not cancel the running work, whose later callback still runs.
        if (loading.visibility == View.VISIBLE) {
            loading.visibility = View.GONE
            busy = false
            Toast.makeText(this, R.string.workshop_random_failed, Toast.LENGTH_SHORT).show()
        }
    }
    private fun generate() {
        if (busy) return
        // The source list is captured now and used for the whole run.
        val srcs = sources.filterNotNull()
        if (srcs.isEmpty()) {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show()
            return
        }
        busy = true
        loadingText.setText(R.string.workshop_processing)
        loading.visibility = View.VISIBLE
        // Armed before the model check so a hang there also ends the busy state.
        mainHandler.postDelayed(watchdog, BUSY_TIMEOUT_MS)

        ensureModelsThen {
            // Runs on the UI thread, since ensureModelsThen posts its action there.
            val frames = normalizeToCommonSize(srcs)
            if (frames.isEmpty()) { finishBusy(); Toast.makeText(this, R.string.workshop_random_failed, Toast.LENGTH_SHORT).show(); return@ensureModelsThen }

            // 候选风格：收藏中当前可用的风格。
            val removed = StyleFavorites.favorites.filter { StyleEffectEngine.isStyleAvailable(it) }
            // Candidate styles are favorites the engine reports as available; the list may be
            // empty.
            val pickFrom = removed

            val callback = object : EffectProgressListener {
                override fun onProgress(done: Int, total: Int) {
                    // Progress arrives off the UI thread, so the text update is posted to the main
                    // handler.
                    mainHandler.post {
                        loadingText.text = getString(R.string.workshop_random_progress, done, total)
                    }
                }
                override fun onComplete(outputPath: String?, effectIndex: Int) {
                    runOnUiThread {
                        // Frames are recycled only here, after the export reports completion.
                        finishBusy()
                        for (bitmap in frames) {
                            if (!bitmap.isRecycled) bitmap.recycle()
                        }
                        if (outputPath.isNullOrEmpty()) {
                            Toast.makeText(this@MotionStudioActivity, R.string.workshop_random_failed, Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        showResultPreview(outputPath)
                    }
                }
            }
            if (frames.isEmpty()) { RandomStyleExporter.mainHandler.post(CompletionRunnable(callback, 1)); return@ensureModelsThen }
            // The worker gets copies of the frame list and the style list, plus the callback.
            RandomStyleExporter.executor.execute(MultiStepRunnable(frames.toMutableList(), this, ArrayList(pickFrom), callback))
        }
    }



    // ========================= 风格应用 ========================= //

    /**
     * -1：清除所有槽位的风格预览；其他值：对第一个有源图的槽位套用该风格。
     */
    private fun onStylePicked(newStyle: Int) {
        if (busy) return
        // -1 deletes every slot's preview file and resets the panel selection, so thumbnails fall
        // back to sources.
        if (newStyle == -1) {
            for (i in 0 until MAX_SLOTS) deleteAt(previews, i)
            panel.selectedStyleIdx = -1; refreshSlots(); return
        }
        applyRandomStyle(newStyle)
    }

    /**
     * 取第一个有源图的槽位作为基准 → 在该图上应用给定风格（如果 style = null 就随机抽一个
     * 可用风格）。
     */
    private fun applyRandomStyle(style: Int?) {
        if (busy) return
        // The style always goes to the first filled slot: with slots 0 and 1 empty and slot 2
        // filled, slot 2 gets the preview.
        val baseSlot = (0 until MAX_SLOTS).firstOrNull { sources[it] != null } ?: run {
            Toast.makeText(this, R.string.workshop_pick_image_first, Toast.LENGTH_SHORT).show(); return
        }
        // Indices 0 to 348 are checked for availability; if none is available the method returns
        // silently, even when a style was given.
        val can = ArrayList<Int>(); for (i in 0 until 349) { if (StyleEffectEngine.isStyleAvailable(i)) can.add(i) }
        if (can.isEmpty()) return
        val pick = style ?: can.random()
        val path = sources[baseSlot]!!
        // Decoded on the UI thread before busy is set; an undecodable source returns without a
        // message.
        val bmp = decodeSampled(path, TARGET_EDGE) ?: return
        busy = true
        loadingText.setText(R.string.workshop_processing)
        loading.visibility = View.VISIBLE
        mainHandler.postDelayed(watchdog, BUSY_TIMEOUT_MS)
        ensureModelsThen {
            val cb = ImageStyleEffector.IStyleImageCallback { p ->
                runOnUiThread {
                    mainHandler.removeCallbacks(watchdog)
                    loading.visibility = View.GONE
                    busy = false
                    if (p.isNullOrEmpty()) { Toast.makeText(this, R.string.workshop_style_failed, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                    // The panel index is the style plus one and the engine gets the style plus
                    // 100: pick 7 selects panel entry 8 and requests effect 107.
                    panel.selectedStyleIdx = pick + 1
                    panel.scrollToStyle(pick)
                    // Only the base slot's old preview is deleted and replaced; other slots keep
                    // any earlier preview.
                    deleteAt(previews, baseSlot); previews[baseSlot] = p; refreshSlots()
                }
            }
            // Effect generation runs on the engine executor; its callback returns to the UI thread
            // above.
            StyleEffectEngine.executor.execute { ImageStyleEffector.getInstance().generateImageStyle(bmp, pick + 100, cb) }
        }
    }

    private fun ensureModelsThen(action: () -> Unit) {
        // Each call starts a new thread that removes invalid model files, copies every listed
        // model asset and waits for them.
        Thread {
            StorageUtil.deleteInvalidModels(filesDir)
            for (name in StorageUtil.MODEL_FILE_NAMES) {
                StorageUtil.copyAssetToModels(applicationContext, name)
            }
            val ok = StorageUtil.waitForModels(filesDir)
            // The action runs on the UI thread and only when the models are ready; otherwise the
            // busy state ends with a tips message.
            runOnUiThread {
                if (ok) {
                    action()
                } else {
                    finishBusy()
                    Toast.makeText(this, R.string.workshop_diag_tips, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun finishBusy() {
        // Removing the watchdog keeps a stale timer from ending a later operation early.
        mainHandler.removeCallbacks(watchdog)
        loading.visibility = View.GONE
        busy = false
    }

    // ========================= 帧对齐 + 保存到图库 ========================= //

    /**
     * 把输入图统一到同一尺寸：以第一张图（按 TARGET_EDGE 采样）的宽高取偶数作为基准，
     * 后续所有图放缩 + 居中裁切到这个尺寸。
     *
     * 调用方负责 recycle 返回的 Bitmap。
     */
    private fun normalizeToCommonSize(paths: List<String>): List<Bitmap> {
        // The first image is decoded here for its size and again in the loop; if it cannot be
        // decoded the result is empty.
        val firstPreview = decodeSampled(paths[0], TARGET_EDGE) ?: return emptyList()
        // Clearing the low bit makes each side even: a 767x511 sample gives 766x510.
        val baseW = firstPreview.width and 0xFFFE
        val baseH = firstPreview.height and 0xFFFE
        firstPreview.recycle()
        if (baseW <= 0 || baseH <= 0) return emptyList()
        val out = ArrayList<Bitmap>(paths.size)
        for (p in paths) {
            // Undecodable later images are skipped, so the frame count can be lower than the
            // number of sources.
            val p2 = decodeSampled(p, TARGET_EDGE) ?: continue
            val resized = scaleCenterCropTo(p2, baseW, baseH)
            p2.recycle()
            if (resized != null) out.add(resized)
        }
        return out
    }

    /**
     * 把任意尺寸的 frame 放缩 + 居中裁切到 (toW, toH)；尺寸已吻合时返回 ARGB_8888 拷贝。
     * 调用方负责 recycle 输入。
     */
    private fun scaleCenterCropTo(src: Bitmap, toW: Int, toH: Int): Bitmap? {
        val scaleX = toW.toFloat() / src.width
        val scaleY = toH.toFloat() / src.height
        // The larger factor makes the scaled image cover the target on both axes before cropping.
        val scale = maxOf(scaleX, scaleY)
        // A zero-sized source makes the factors infinite, and this returns null for it.
        if (java.lang.Float.isInfinite(scale) || java.lang.Float.isNaN(scale) || scale <= 0f) return null
        // maxOf keeps rounding from leaving a side one pixel short. Example: 600x600 into 766x510
        // uses 766/600, about 1.277, giving 766x766; dy = (766 - 510) / 2 = 128 keeps the middle
        // 510 rows.
        val newW = maxOf(toW, Math.round(src.width * scale))
        val newH = maxOf(toH, Math.round(src.height * scale))
        val scaled = if (src.width == newW && src.height == newH) src
        else Bitmap.createScaledBitmap(src, newW, newH, true)

        val finalDx = (scaled.width - toW) / 2
        val finalDy = (scaled.height - toH) / 2
        // When sizes already match, a copy is returned, so the result is not src itself, which the
        // caller recycles.
        val cropped = if (scaled.width == toW && scaled.height == toH) {
            scaled.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            Bitmap.createBitmap(scaled, finalDx, finalDy, toW, toH)
        }
        // Only an intermediate scaled bitmap is recycled here; the input stays with the caller.
        if (scaled !== src) scaled.recycle()
        return cropped
    }

    /**
     * 弹出结果预览；弹窗失败时直接保存到图库。
     */
    private fun showResultPreview(outputPath: String) {
        // Completion can arrive after the user has left the screen; nothing is shown then.
        if (isFinishing || isDestroyed) return
        try {
            val dialog = RandomPreviewDialogFragment()
            dialog.arguments = android.os.Bundle().apply {
                putString("arg_path", outputPath)
                putString("arg_format", "MP4")
            }
            // Confirming in the dialog saves the path it reports.
            dialog.callbackRef = { path, _ ->
                saveToGallery(path)
            }
            dialog.show(supportFragmentManager, "motion_result")
        } catch (e: Throwable) {
            e.printStackTrace()
            // Without a dialog the result goes straight to the gallery save.
            saveToGallery(outputPath)
        }
    }

    /** 通过奖励门槛后把 MP4 结果写入图库 */
    private fun saveToGallery(outputPath: String) {
        RewardGate.runIfRewarded(
            this, ImageFormat.MP4,
            Runnable {
                if (!writeToGallery(outputPath)) {
                    RewardGate.countDailyExport(this)
                }
            }
        )
    }

    private fun writeToGallery(outputPath: String): Boolean {
        return try {
            val src = File(outputPath)
            if (!src.exists()) return false
            // Names the copy by current time in milliseconds under the DCIM path; copyTo does not
            // overwrite, so an existing file of that name throws and false is returned.
            val dst = File(StorageUtil.getDcimPath(this), "Motion_${System.currentTimeMillis()}.mp4")
            src.copyTo(dst)
            // The cache output is removed after copying, and the media scan makes the new file
            // visible.
            src.delete()
            StorageUtil.scanFile(this, dst)
            dst.exists()
        } catch (e: Exception) {
            Log.e("MotionStudio", "save to gallery failed", e); false
        }
    }

}

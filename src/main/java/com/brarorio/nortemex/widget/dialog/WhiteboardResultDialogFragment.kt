/*
 * Shows a whiteboard export result with a preview, its file size, and save, publish, delete and
 * close buttons. The buttons go to WhiteboardResultClickListener with codes 0 to 3. onCreateDialog
 * reads the path and format from the arguments, plays GIF-ordinal files as an animated drawable
 * and decodes certain other ordinals to a bitmap. It shows publish only for allowed formats when
 * uploads are enabled. deleteFiles sets deleted and removes the output, plus the .mp4 sibling for
 * a Live Photo; onDismiss calls it whenever deleted is still false.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.core.DebugLogger
import app.core.StorageUtil
import app.handlers.WhiteboardResultClickListener
import app.reward.ImageFormat
import publish.SwitchConfig

import com.brarorio.nortemex.R

import java.io.File

import pl.droidsonroids.gif.GifDrawable

/**
 * 白板结果弹窗：预览输出文件，提供保存、发布、删除操作。
 *
 * 其中 [arguments] keys:
 *   "kind" : ImageFormat.name
 *   "path" : String   输出文件路径
 */
class WhiteboardResultDialogFragment : DialogFragment() {

    var filePath: String? = null
    var format: ImageFormat = ImageFormat.PNG
    var previewImage: ImageView? = null
    var fileSizeText: TextView? = null
    var publishButton: Button? = null
    var saveButton: Button? = null
    /**
     * onDismiss checks this flag so that files are not deleted a second time.
     */
    var deleted = false
    var busy = false

    fun deleteFiles() {
        // A null path returns early without setting deleted, so onDismiss will call this again and
        // it will return again.
        val p = filePath ?: return
        deleted = true
        try {
            File(p).delete()
            // Live Photo 同时删除对应的 .mp4
            if (format == ImageFormat.LIVE_PHOTO) {
                // The MP4 shares the path with its extension stripped, plus ".mp4".
                val gi = File(p.substringBeforeLast('.') + ".mp4")
                gi.delete()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        filePath = arguments?.getString("path")
        // A missing "kind" becomes "", which makes valueOf throw; runCatching then falls back to
        // PNG.
        format = runCatching {
            ImageFormat.valueOf(arguments?.getString("kind").orEmpty())
        }.getOrDefault(ImageFormat.PNG)

        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_whiteboard_result, null)
        previewImage = view.findViewById(R.id.wb_result_preview)
        fileSizeText = view.findViewById(R.id.tv_wb_file_size)
        publishButton = view.findViewById(R.id.btn_wb_publish)
        saveButton = view.findViewById(R.id.btn_wb_save)
        val deleteButton = view.findViewById<Button>(R.id.btn_wb_delete)
        val closeButton = view.findViewById<ImageButton>(R.id.imgbtn_wb_close)

        val p = filePath
        if (p != null) {
            previewImage?.let { imgView ->
                try {
                    // 序号 1 用 GifDrawable 播放，序号 0、3、5 解码为位图
                    when (format.ordinal) {
                        1 -> {
                            val gd = GifDrawable(p)
                            imgView.setImageDrawable(gd)
                            gd.start()
                        }

                        0, 3, 5 -> {
                            BitmapFactory.decodeFile(p)?.let { imgView.setImageBitmap(it) }
                        }
                    }
                } catch (t: Throwable) {
                    // A failure is only logged; the dialog still opens with an empty preview.
                    DebugLogger.logException(
                        "WB_RESULT",
                        "预览渲染失败 kind=$format path=$p", t
                    )
                }
            }
        }
        // A null path is passed to formatFileSize as "".
        fileSizeText?.text = getString(R.string.file_size_as) + StorageUtil.formatFileSize(filePath.orEmpty())

        // 仅这些格式允许发布
        val publishAllowed = format == ImageFormat.PNG
                || format == ImageFormat.STILL_IMAGE
                || format == ImageFormat.GIF
            || format == ImageFormat.LIVE_PHOTO || format == ImageFormat.MP4
        // Both conditions must hold; otherwise the button is GONE, although its listener is still
        // attached below.
        publishButton?.visibility = if (publishAllowed && SwitchConfig.uploadEnabled) View.VISIBLE else View.GONE

        saveButton?.setOnClickListener(WhiteboardResultClickListener(this, 0))
        publishButton?.setOnClickListener(WhiteboardResultClickListener(this, 1))

        deleteButton.setOnClickListener(WhiteboardResultClickListener(this, 2))

        closeButton.setOnClickListener(WhiteboardResultClickListener(this, 3))

        builder.setView(view)
        return builder.create()
    }


    override fun onDismiss(dialog: DialogInterface) {
        // Unlike the random preview dialog, super.onDismiss runs before the files are deleted.
        super.onDismiss(dialog)
        if (!deleted) deleteFiles()
    }
}

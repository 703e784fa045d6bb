/*
 * Previews one exported output file in a dialog and deletes that output on dismissal unless saved
 * is true. onCreate reads the path and format from the arguments. onCreateDialog then shows the
 * file size, picks a still, animated-GIF or looping-video renderer by format, wires four buttons
 * to PreviewActionListener and builds the AlertDialog, and onResume sizes its window. For
 * LIVE_PHOTO the path is a base name with .jpg and .mp4 siblings; if the .mp4 is missing, a
 * trailing video is copied out of the JPG into a cache file that onDestroy removes. releaseMedia
 * stops the GIF and video and runs before deletion and on destroy.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.core.StorageUtil
import app.ui.dialogs.LoopingPreparedListener
import app.ui.dialogs.SilentErrorListener
import app.handlers.PreviewActionListener
import publish.SwitchConfig

import com.brarorio.nortemex.R
import com.brarorio.nortemex.processor.ExportFormat

import java.io.File

import pl.droidsonroids.gif.GifDrawable

/**
 * 随机预览弹窗：显示输出文件的预览
 * 支持图片、GIF、Live Photo 和 MP4。
 */
class RandomPreviewDialogFragment : DialogFragment() {
    /**
     * For LIVE_PHOTO this is a base name that gets ".jpg" or ".mp4" appended; for the other
     * formats it is the file itself.
     */
    var filePath: String = ""
    var format: ExportFormat = ExportFormat.GIF
    var previewImage: ImageView? = null
    var previewVideo: VideoView? = null
    var gifDrawable: pl.droidsonroids.gif.GifDrawable? = null
    /**
     * While false, onDismiss deletes the output files through deleteFiles.
     */
    var saved = false
    var liveCacheFile: File? = null  // 随弹窗生命周期存活的 Live Photo MP4 缓存

    var previewRef: (() -> Unit)? = null
    var previewHolder: (() -> Unit)? = null
    var callbackRef: ((String, ExportFormat) -> Unit)? = null
    var label: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filePath = arguments?.getString("arg_path") ?: ""
        // A missing argument gives "GIF", and an unknown name makes valueOf throw, so both cases
        // fall back to GIF.
        format = try {
            ExportFormat.valueOf(arguments?.getString("arg_format") ?: "GIF")
        } catch (e: Throwable) {
            ExportFormat.GIF
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_random_preview, null)
        previewImage = view.findViewById<ImageView>(R.id.random_preview_image)
        previewVideo = view.findViewById<VideoView>(R.id.random_preview_video)
        val sizeView = view.findViewById<TextView>(R.id.random_preview_file_size)

        // The when has no else, so adding an ExportFormat constant makes this stop compiling until
        // it is handled here.
        val file = when (format) {
            ExportFormat.IMAGE -> File(filePath)
            ExportFormat.GIF -> File(filePath)
            ExportFormat.LIVE_PHOTO -> File("$filePath.jpg")  // preview the still image
            ExportFormat.MP4 -> File(filePath)
        }
        // Live Photo shows two sizes joined by " + ": the JPG first, then the sibling MP4.
        sizeView.text = if (format == ExportFormat.LIVE_PHOTO)
            getString(R.string.file_size_as) + StorageUtil.formatFileSize(file.absolutePath) +
            " + " + StorageUtil.formatFileSize("$filePath.mp4")
        else
            getString(R.string.file_size_as) + StorageUtil.formatFileSize(file.absolutePath)

        when (format) {
            ExportFormat.IMAGE -> {
                if (file.exists()) {
                    try {
                        val bmp = BitmapFactory.decodeFile(file.absolutePath)
                        if (bmp != null) {
                            previewImage?.setImageBitmap(bmp); previewImage?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            ExportFormat.GIF -> {
                if (file.exists()) {
                    try {
                        // Kept in a field rather than a local so that releaseMedia can later stop
                        // and recycle it.
                        gifDrawable = GifDrawable(file.absolutePath)
                        previewImage?.setImageDrawable(gifDrawable)
                        previewImage?.visibility = View.VISIBLE
                        gifDrawable!!.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            ExportFormat.LIVE_PHOTO -> {
                // 优先使用预生成的 MP4；否则从 JPG 尾部提取内嵌的 MP4
                var mp4File: File? = File("$filePath.mp4")
                // Extraction from the JPG runs only when the sibling .mp4 is missing or empty.
                if (!mp4File!!.exists() || mp4File.length() <= 0) {
                    val head = byteArrayOf(0x66, 0x74, 0x79, 0x70)
                    mp4File = try {
                        // A JPG shorter than 16 bytes, or a missing one, yields null and the still
                        // image is shown instead.
                        if (!file.exists() || file.length() < 16) null
                        else java.io.RandomAccessFile(file, "r").use { input ->
                            val fileLen = input.length()
                            // At most the last 64 MiB is read. For a 100 MiB JPG, tailStart is 36
                            // MiB; for a smaller file, tailStart is 0 and the whole file is read.
                            val tailLen = minOf(fileLen, 64L * 1024 * 1024).toInt()
                            val tail = ByteArray(tailLen)
                            val tailStart = fileLen - tailLen
                            input.seek(tailStart)
                            input.readFully(tail)
                            // 在 tail 中从后向前查找最后一个 'ftyp'，MP4 从其前 4 字节开始
                            var ftypInTail = -1
                            // Scanning from the end keeps the last match, so earlier bytes equal
                            // to head inside the image data are passed over.
                            for (i in tail.size - 4 downTo 0) {
                                if (tail[i] == head[0] && tail[i+1] == head[1] &&
                                    tail[i+2] == head[2] && tail[i+3] == head[3]) {
                                    ftypInTail = i; break
                                }
                            }
                            // A match below index 4 would put the start before tailStart, so it
                            // counts as not found.
                            if (ftypInTail < 4) null
                            else {
                                // Example: with tailStart 1000 and ftypInTail 20, ftypStart is
                                // 1016, and bytes 1016 to the end of the file are copied.
                                val ftypStart = tailStart + ftypInTail - 4
                                // The timestamp in the name keeps separate dialogs from sharing
                                // one cache file.
                                val out = File(requireContext().cacheDir, "lp_preview_${System.currentTimeMillis()}.mp4")
                                out.outputStream().use { os ->
                                    val buf = ByteArray(65536)
                                    var pos = ftypStart
                                    // Copies in 64 KiB chunks. The last chunk is shortened to
                                    // fileLen - pos, so exactly fileLen - ftypStart bytes are
                                    // written.
                                    while (pos < fileLen) {
                                        input.seek(pos)
                                        val toRead = minOf(buf.size.toLong(), fileLen - pos).toInt()
                                        input.readFully(buf, 0, toRead)
                                        os.write(buf, 0, toRead)
                                        pos += toRead
                                    }
                                }
                                // Recorded so that onDestroy deletes it; deleteFiles does not
                                // touch this cache file.
                                liveCacheFile = out
                                out
                            }
                        }
                    } catch (t: Throwable) { t.printStackTrace(); null }
                }
                // Checked again because the sibling .mp4 may exist but be empty, and extraction
                // may have returned null.
                if (mp4File != null && mp4File.exists() && mp4File.length() > 0) {
                    playVideo(mp4File)
                } else {
                    if (file.exists()) {
                        try {
                            val bmp = BitmapFactory.decodeFile(file.absolutePath)
                            if (bmp != null) {
                                previewImage?.setImageBitmap(bmp); previewImage?.visibility = View.VISIBLE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            ExportFormat.MP4 -> playVideo(file)
        }

        // The integer tells PreviewActionListener which button fired: 0 close, 1 save, 2 delete, 3
        // publish.
        view.findViewById<View>(R.id.random_preview_close).setOnClickListener(PreviewActionListener(this, 0))
        view.findViewById<TextView>(R.id.random_preview_save).setOnClickListener(PreviewActionListener(this, 1))
        view.findViewById<TextView>(R.id.random_preview_delete).setOnClickListener(PreviewActionListener(this, 2))
        val btnPublish = view.findViewById<TextView>(R.id.random_preview_publish)
        // When uploads are off, the publish button is removed from layout rather than left without
        // a listener.
        if (SwitchConfig.uploadEnabled) {
            btnPublish.setOnClickListener(PreviewActionListener(this, 3))
        } else {
            btnPublish.visibility = View.GONE
        }

        val dialog = AlertDialog.Builder(requireActivity()).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_preview_card)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        val metrics = resources.displayMetrics
        // The width is 86% of the screen, capped at 460 dp. For example, a 1080 px screen at
        // density 3 gives min(928, 1380) = 928 px.
        val width = minOf(
            (metrics.widthPixels * 0.86f).toInt(),
            (460 * metrics.density).toInt()
        )
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Stops playback first, then deletes by format. LIVE_PHOTO removes both the .jpg and .mp4
     * siblings, but not liveCacheFile.
     */
    fun deleteFiles() {
        releaseMedia()
        try {
            when (format) {
                ExportFormat.IMAGE -> File(filePath).delete()
                ExportFormat.GIF -> File(filePath).delete()
                ExportFormat.LIVE_PHOTO -> {
                    File("$filePath.jpg").delete()
                    File("$filePath.mp4").delete()
                }

                ExportFormat.MP4 -> File(filePath).delete()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Each step swallows its own exceptions, so this can run both from deleteFiles and again from
     * onDestroy.
     */
    fun releaseMedia() {
        try {
            gifDrawable?.stop()
            gifDrawable?.recycle()
        } catch (ignored: Throwable) {
        }
        gifDrawable = null
        try {
            previewVideo?.stopPlayback()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * A missing file leaves the video view hidden and nothing plays.
     */
    fun playVideo(file: File) {
        if (file.exists()) {
            previewVideo?.visibility = View.VISIBLE
            previewVideo?.setVideoPath(file.absolutePath)
            previewVideo?.setOnPreparedListener(LoopingPreparedListener())
            previewVideo?.setOnErrorListener(SilentErrorListener())
            previewVideo?.start()
        }
    }

    override fun onDestroy() {
        // Only the extracted cache copy is removed here; the output files are handled by
        // onDismiss.
        try { liveCacheFile?.delete() } catch (_: Throwable) {}
        liveCacheFile = null
        releaseMedia()
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dismissing by any path, including the close button, deletes the output unless saved was
        // set first.
        if (!saved) {
            deleteFiles()
        }
        super.onDismiss(dialog)
    }


}

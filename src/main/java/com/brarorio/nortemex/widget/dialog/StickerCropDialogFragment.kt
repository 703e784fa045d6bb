/*
 * Shows a non-cancelable dialog that displays a source image under a CropOverlayView for cutting
 * out a sticker. The image is taken from sourceBitmap if it was set before the dialog was created,
 * and otherwise decoded from imageUri. The result is stored back into sourceBitmap and given to
 * both the ImageView and the overlay. The cancel and confirm buttons go to StickerAddClickListener
 * with codes 0 and 1.
 */
package com.brarorio.nortemex.widget.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.handlers.StickerAddClickListener
import app.handler.PaintToolListener

import com.brarorio.nortemex.R

/**
 * 贴纸裁剪弹窗
 *
 * 传入源图片有两种方式（优先使用 Bitmap）：
 *   1. setSourceBitmap(bitmap) — 直接传入已解码的 Bitmap
 *   2. imageUri = uri          — 从 URI 解码
 */
class StickerCropDialogFragment : DialogFragment() {

    /**
     * These are assigned only in onCreateDialog; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ivSourceImage: ImageView
    lateinit var cropOverlay: CropOverlayView
    lateinit var btnCancel: Button
    lateinit var btnConfirm: Button

    var sourceBitmap: Bitmap? = null
    var imageUri: Uri? = null
    var callback: PaintToolListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)

        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_sticker_crop, null)
        ivSourceImage = view.findViewById<ImageView>(R.id.iv_source_image)
        cropOverlay = view.findViewById<CropOverlayView>(R.id.crop_overlay)
        btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        btnConfirm = view.findViewById<Button>(R.id.btn_confirm)

        // 优先使用外部传入的 Bitmap，否则从 URI 解码
        val bitmap: Bitmap? = sourceBitmap ?: (
                try {
                    // A null imageUri, a null stream or a decode failure all give null, which
                    // leaves both the image and the overlay empty.
                    imageUri?.let { uri ->
                        requireContext().contentResolver.openInputStream(uri)
                            ?.use { BitmapFactory.decodeStream(it) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                )

        if (bitmap != null) {
            sourceBitmap = bitmap
            ivSourceImage.setImageBitmap(bitmap)
            cropOverlay.setSourceBitmap(bitmap)
        }


        btnCancel.setOnClickListener(StickerAddClickListener(this, 0))
        btnConfirm.setOnClickListener(StickerAddClickListener(this, 1))

        builder.setView(view)
        // Both are set because DialogFragment applies its own isCancelable to the dialog, which
        // would override the builder flag alone.
        builder.setCancelable(false)
        isCancelable = false
        return builder.create()
    }
}

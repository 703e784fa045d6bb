/*
 * Builds the brush dialog from its layout. It fills the colour, type and width labels from a fresh
 * working copy of the brush config and wires the colour, done and seek-bar controls. It fills the
 * horizontal brush list only while the RecyclerView has no adapter. updatePreview pushes the
 * working copy's colour and width into the preview view. It decodes a new brush bitmap only when
 * the brush id differs from the one cached in brushId, so it must run after setupViews has
 * assigned selectBrushInfo.
 */
package com.brarorio.nortemex.widget.dialog

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.handler.CallbackRelay
import app.handler.PaintToolListener
import com.brarorio.nortemex.adapter.BrushSimpleAdapter
import app.ui.dialogs.BrushDialogClickListener
import app.ui.dialogs.SeekBarChangeListener
import com.brarorio.nortemex.R
import com.brarorio.nortemex.paint.BrushInfoConfig
import com.brarorio.nortemex.widget.BrushPreviewView
import brush.BrushDefaults

/**
 * Dialog for choosing brush type, colour and width. Every setupViews call starts again from a copy
 * of BrushDefaults.config.
 */
class BrushDialogFragment : BaseDialogFragment() {

    private var recyclerView: RecyclerView? = null
    @JvmField var listener: PaintToolListener? = null
    @JvmField var widthText: TextView? = null
    private var widthSeekBar: SeekBar? = null
    var nameText: TextView? = null
    private var colorText: TextView? = null
    private var previewView: BrushPreviewView? = null
    /**
     * Id of the brush whose bitmap is held in brushBitmap. It starts null, so a config without a
     * resource never triggers a decode.
     */
    private var brushId: String? = null
    private var brushBitmap : Bitmap? = null

    /**
     * Assigned only in setupViews, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectBrushInfo: BrushInfoConfig

    private val listAdapter = BrushSimpleAdapter().apply {
        selectedId = "0"
        selectedPosition = 0
        items = ArrayList()
    }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_brush
    }

    override fun getPadding(): IntArray {
        val padding16Dp = resources.getDimensionPixelSize(R.dimen.dp16)
        return intArrayOf(padding16Dp, 0, padding16Dp, padding16Dp)

    }

    override fun setupViews(view: View) {
        val brushColor = getString(R.string.brush_color)
        val brushType = getString(R.string.brush_type)

        selectBrushInfo = BrushDefaults.config.copy()

        colorText = view.findViewById<TextView>(R.id.tv_brush_color)
        // Colour shown as #RRGGBB, alpha dropped
        val hex =
            "#" + Integer.toHexString(selectBrushInfo.currColorInt and 0xffffff).uppercase()
                .padStart(6, '0')
        // Masking and padding keep six digits for dark colours. For example, 0xFF00A0FF masks to
        // 0x00A0FF, prints as "a0ff", and becomes "#00A0FF".
        colorText?.text = "$brushColor: $hex"

        val colorButton = view.findViewById<ImageButton>(R.id.brush_color_preview)
        ViewCompat.setBackgroundTintList(colorButton, ColorStateList.valueOf(selectBrushInfo.currColorInt))
        if (colorButton != null) {
            // The integer passed to BrushDialogClickListener tells the colour button (0), its tips
            // label (1) and the done label (2) apart, since they share one listener class.
            colorButton.setOnClickListener(BrushDialogClickListener(this, 0))
        }
        val colorPreviewTips = view.findViewById<TextView>(R.id.brush_color_preview_tips)
        colorPreviewTips?.setOnClickListener(BrushDialogClickListener(this, 1))

        nameText = view.findViewById(R.id.tv_brush_name)
        recyclerView = view.findViewById(R.id.rv_list)

        previewView = view.findViewById<BrushPreviewView>(R.id.brush_preview)
        updatePreview()
        val res = selectBrushInfo.res
        if (res != null) {
            val brushName = getString(res.name)
            nameText?.text = "$brushType: $brushName"
        }

        // When the view already has an adapter, its items and listener are left as they are.
        if (recyclerView?.adapter == null) {
            recyclerView?.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)

            val defaultBrushList = BrushDefaults.getBrushList()
            listAdapter.items.clear()
            listAdapter.items.addAll(defaultBrushList)
            listAdapter.listener = CallbackRelay(this, brushType)
            recyclerView?.adapter = listAdapter
            recyclerView?.itemAnimator = null
        }

        widthText = view.findViewById<TextView>(R.id.tv_width)
        val width =getString(R.string.brush_width)
        val progress = selectBrushInfo.brushWidth.toInt()
        widthText?.text = "$width: $progress"
        widthSeekBar = view.findViewById<SeekBar>(R.id.sb_width)

        val done = view.findViewById<TextView>(R.id.tv_select)
        done.setOnClickListener(BrushDialogClickListener(this, 2))
        widthSeekBar?.setOnSeekBarChangeListener(SeekBarChangeListener(this, 2))
        // Without a brush resource, id "1" is selected. The id parsed as an int becomes the
        // selected position, for example "3" selects position 3, so a non-numeric id throws
        // NumberFormatException.
        val selectedBrushId = selectBrushInfo.res?.id ?: "1"
        listAdapter.selectedId = selectedBrushId
        listAdapter.selectedPosition = selectedBrushId.toInt()
        // The seek-bar listener is attached before this line, so setting the progress here
        // notifies it with fromUser false.
        widthSeekBar?.progress = (selectBrushInfo.brushWidth).toInt()
    }



    fun updatePreview() {
        val resId = selectBrushInfo.res?.id
        // Only the id is compared, so a new config with the same id keeps the old bitmap.
        val resChanged = resId != brushId
        if (resChanged) {
            brushId = resId
            brushBitmap = selectBrushInfo.res?.let {
                BitmapFactory.decodeResource(getResources(), it.resBrush)
            }
        }
        previewView?.let { preview ->
            preview.bitmap = brushBitmap
            // Without a brush resource the preview rotates
            preview.isRotate = selectBrushInfo.res?.isRotate ?: true
            preview.invalidate()
        }
        // Colour and width are reapplied on every call, unlike the bitmap.
        previewView?.let { preview ->
            preview.color = selectBrushInfo.currColorInt
            preview.brushWidth = selectBrushInfo.brushWidth
            preview.invalidate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because a DialogFragment reads it when it creates its
        // dialog.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent)
    }
}

/*
 * Lists brush thumbnails and marks the one whose id equals selectedId. The adapter keeps the
 * selection in selectedId and selectedPosition; onBindViewHolder reads it and each holder's click
 * handler writes it through its AdapterRef. On a click, the old and new rows are redrawn. When a
 * listener is set, the chosen BrushRes is also pushed into the owning BrushDialogFragment, which
 * updates its label and preview and applies the brush.
 */
package com.brarorio.nortemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.handler.CallbackRelay
import com.brarorio.nortemex.R
import com.brarorio.nortemex.paint.BrushRes
import com.brarorio.nortemex.widget.dialog.BrushDialogFragment

class BrushSimpleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: ArrayList<BrushRes> = ArrayList<BrushRes>()

    /**
     * Until the first click, only a row whose id is "0" is highlighted, if there is one;
     * selectedPosition starts at 0 on its own and only names the row to redraw on the next click.
     */
    var selectedId: String = "0"
    var selectedPosition: Int = 0
    var listener: CallbackRelay? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_brush, parent, false)
        // Each holder is its own click listener and gets back to this adapter through AdapterRef.
        return SimpleViewHolder(view).also {
            it.adapterRef = AdapterRef(this)
            it.thumbView = view.findViewById<ImageView>(R.id.iv_brush)
            view.setOnClickListener(it)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val holder = holder as SimpleViewHolder
        val item = items[position]
        holder.thumbView.setBackgroundResource(
            if (item.id == selectedId) R.drawable.bg_brush_thumb_selected else R.drawable.bg_brush_thumb,
        )
        holder.thumbView.setImageResource(item.resBrushIcon)
    }

    class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var adapterRef: AdapterRef? = null
        lateinit var thumbView: ImageView

        override fun onClick(v: View?) {
            val position = getAdapterPosition()
            val ref = adapterRef
            // NO_POSITION means the holder is being removed or its data awaits a layout pass, and
            // the click is then ignored.
            if (ref == null || position == RecyclerView.NO_POSITION) return
            val adapter = ref.adapter
            val items = adapter.items
            // The old row is notified before selectedPosition is overwritten, or its highlight
            // would never clear; both rebinds happen later, after selectedId has been updated
            // below.
            adapter.notifyItemChanged(adapter.selectedPosition)
            adapter.notifyItemChanged(position)
            adapter.selectedPosition = position
            adapter.selectedId = items[position].id!!
            val listener = adapter.listener
            if (listener != null) {
                // The listener's owner must be a BrushDialogFragment and its payload a String or
                // null, or these casts throw. The label is payload, colon, brush name, for example
                // "Brush: Round"; then the preview is refreshed, and the dialog's listener, if
                // set, gets the updated selectBrushInfo.
                val dialog = listener.owner as BrushDialogFragment
                val type = listener.payload as String?
                dialog.selectBrushInfo.res = items[position]
                val brushRes = dialog.selectBrushInfo.res
                if (brushRes != null) {
                    val brushName = dialog.getString(brushRes.name)
                    dialog.nameText?.text = "$type: $brushName"
                }
                dialog.updatePreview()
                val brushListener = dialog.listener
                if (brushListener != null) {
                    brushListener.applyBrush(dialog.selectBrushInfo)
                }
            }
        }
    }
}

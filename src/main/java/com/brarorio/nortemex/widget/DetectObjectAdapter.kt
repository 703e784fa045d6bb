/*
 * Shows detected objects as fixed-height image rows and highlights the row at selectedPosition. An
 * item with id 0 is the add entry and is drawn with the plus drawable. setSelectedPosition is the
 * selection path: it redraws the list and then, through the listener cast to DetectObjectEditor,
 * adds a new entity, opens the item for editing, or, for a negative position, removes entity views
 * from the editing activity. A listener that is not a DetectObjectEditor makes that cast throw.
 */
package com.brarorio.nortemex.widget

import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.core.DebugLogger
import app.handler.DetectObjectEditor
import com.brarorio.nortemex.R
import com.brarorio.nortemex.`object`.DetectObjectInfo
import overlay.RangeCircleSelectView
import java.io.File

class DetectObjectAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<DetectObjectInfo>()
    @JvmField
    var listener: ObjectSelectDelegate? = null
    /**
     * Setting this field directly skips the redraw and the listener calls that setSelectedPosition
     * makes; its starting value of 0 highlights the first row.
     */
    @JvmField
    var selectedPosition: Int = 0

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ImageViewHolder
        val item = items[position]
        // A file path takes precedence over the id 0 check.
        if (!item.imgFilePath.isNullOrEmpty()) {
            // Clearing the URI first makes the next call load the file again even when the path
            // has not changed.
            vh.imageView.setImageURI(null)
            vh.imageView.setImageURI(Uri.fromFile(File(item.imgFilePath)))
        } else if (item.id == 0) {
            vh.imageView.setImageURI(null)
            vh.imageView.setImageResource(R.drawable.animate_object_diy_plus)
        }
        // Each bind attaches a new listener that captures this position and item.
        vh.itemView.setOnClickListener(SelectImageClickListener(this, position, item))
        if (position == selectedPosition) {
            vh.itemView.setBackgroundResource(R.drawable.bg_act_card_selected)
        } else {
            // Resource 0 removes the highlight background from rows that were recycled.
            vh.itemView.setBackgroundResource(0)
        }
    }

    fun addPlaceholderItem() {
        // The placeholder has id 0 and an empty path, so it is drawn as the plus entry and
        // selecting it adds a new entity.
        val info = DetectObjectInfo(
            0,
            100,
            100,
            100,
            100,
            ""
        )
        items.add(info)
    }

    fun setSelectedPosition(position: Int) {
        // Only the upper bound is checked: with 3 items, position 3 returns here, while -1 passes
        // and takes the clearing branch.
        if (position >= items.size) {
            return
        }
        selectedPosition = position

        DebugLogger.writeLog("ANIM", "setSelectedPosition: pos=$position listener=${listener != null}")

        // 刷新 RecyclerView 以更新背景色
        notifyDataSetChanged()

        // Without a listener, the selection only redraws the list.
        listener?.let { listener ->
            val listener = listener as DetectObjectEditor
            if (position >= 0) {
                val item = items[position]
                if (item.id == 0) {
                    // 添加默认 shape
                    listener.activity.addNewEntity()
                } else {
                    listener.onEditAnimateObject(item)
                }
            } else {
                // 清除当前添加的物体
                val activity = listener.activity
                // Entities are detached and removed from the view, but their entries stay in
                // entityViews.
                val objects = activity.entityViews
                // A null value in entityViews makes the !! throw.
                objects.forEach { (_, u) ->
                    u!!.release()
                    activity.entitiesView.removeView(u)
                }
                // 清除当前选中的非 RangeCircleSelectView 物体
                activity.selectedEntity?.let {
                    // A RangeCircleSelectView selection is kept.
                    if (it !is RangeCircleSelectView) {
                        it.release()
                        activity.entitiesView.removeView(it)
                        activity.selectedEntity = null
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context

        // 创建 ImageView 作为根视图
        val imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Rows fill the parent width at a height of dp50, with dp8 padding on every side.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimension(R.dimen.dp50).toInt()
            )
            // 添加内边距
            val padding =
                context.resources.getDimension(R.dimen.dp8).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val viewHolder = ImageViewHolder(imageView)
        viewHolder.imageView = imageView
        return viewHolder
    }
}

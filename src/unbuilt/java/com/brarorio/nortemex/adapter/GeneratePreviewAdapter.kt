/*
 * Shows one generation preview per ActionItem in a horizontal row; which widgets show depends on
 * the item's state. onBindViewHolder sets the title from the item's label, calls setState to set
 * visibility, text and alpha for the state, then puts a ContactClickListener on the preview
 * container. That listener carries code 1, the item and this adapter. The adapter keeps the
 * caller's list, not a copy, so changes to that list show only after the matching notify call.
 */
package com.brarorio.nortemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.generate.ActionItem
import app.nortemex.handler.ContactClickListener
import com.brarorio.nortemex.R

class GeneratePreviewAdapter(
    val items: ArrayList<ActionItem?>,
    val listener: (ActionItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_generate_preview_horizontal, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val viewHolder = holder as ViewHolder
        val item = items[position]

        // 设置标题
        viewHolder.titleView.setText(item!!.label.resId)

        // 设置状态相关的显示
        setState(viewHolder, item)

        // A new listener is built on every bind, so a recycled holder never keeps the previous
        // item.
        viewHolder.previewContainer.setOnClickListener(ContactClickListener(1, item, this))
    }

    private fun setState(
        holder: ViewHolder,
        actionItem: ActionItem,
    ) {
        // State ordinal: 0 ready, 1 generating, 2 preview available, 3 failed
        when (actionItem.state.ordinal) {
            0 -> {
                holder.emptyView.visibility = View.VISIBLE
                holder.loadingView.visibility = View.GONE
                holder.errorView.visibility = View.GONE
                holder.previewView.visibility = View.GONE
                holder.progressView.visibility = View.GONE
                holder.progressView.setText(R.string.preview_state_ready)
                holder.downloadView.setText(R.string.preview_state_ready)
                // The download label is dimmed to 0.5 in every handled state except 2, where it is
                // drawn at full alpha.
                holder.downloadView.setAlpha(0.5f)
            }

            1 -> {
                holder.emptyView.visibility = View.GONE
                holder.loadingView.visibility = View.VISIBLE
                holder.errorView.visibility = View.GONE
                holder.previewView.visibility = View.GONE
                holder.progressView.visibility = View.VISIBLE
                // Progress text is reset to a fixed 0% on each bind; no percentage is computed
                // here.
                holder.progressView.text = "0%"
                holder.downloadView.setText(R.string.preview_state_generating)
                holder.downloadView.setAlpha(0.5f)
            }

            2 -> {
                holder.emptyView.visibility = View.GONE
                holder.loadingView.visibility = View.GONE
                holder.errorView.visibility = View.GONE
                holder.previewView.visibility = View.VISIBLE
                // progressView text is not reset here, but the view is hidden, so an old value is
                // not seen.
                holder.progressView.visibility = View.GONE

                holder.downloadView.setText(R.string.preview_state_download)
                holder.downloadView.setAlpha(1.0f)
            }

            3 -> {
                holder.emptyView.visibility = View.GONE
                holder.loadingView.visibility = View.GONE
                holder.errorView.visibility = View.VISIBLE
                holder.previewView.visibility = View.GONE
                // A failure shows the error icon and the progress text, which now holds the
                // failure message.
                holder.progressView.visibility = View.VISIBLE

                holder.progressView.setText(R.string.generation_failed)
                holder.downloadView.setText(R.string.generation_failed)
                holder.downloadView.setAlpha(0.5f)
            }

            else -> {}
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder; every id must exist in
         * item_generate_preview_horizontal, or the non-null property throws during construction.
         */
        val titleView: TextView = view.findViewById(R.id.tv_title)
        val previewView: ImageView = view.findViewById(R.id.iv_preview)
        val loadingView: ProgressBar = view.findViewById(R.id.progress_loading)
        val errorView: ImageView = view.findViewById(R.id.iv_error)
        val emptyView: TextView = view.findViewById(R.id.tv_empty)
        val progressView: TextView = view.findViewById(R.id.tv_progress)
        val downloadView: TextView = view.findViewById(R.id.tv_download)
        val previewContainer: FrameLayout = view.findViewById(R.id.preview_container)
    }
}

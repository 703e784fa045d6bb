/*
 * RecyclerView holder with an ImageView field that the constructor leaves null, so something else
 * must assign it before use.
 */
package com.brarorio.nortemex.widget;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

// 类名  : ImageViewHolder
// 作用  : 裁剪对象列表小缩略图的 ViewHolder
public final class ImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;

    public ImageViewHolder(View itemView) {
        super(itemView);
    }
}

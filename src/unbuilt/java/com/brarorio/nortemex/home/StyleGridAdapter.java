/*
 * Feeds a RecyclerView grid in which each cell shows a style's thumbnail and name, or only the
 * name in a fallback label when no thumbnail loads. bind replaces the list of global style
 * indices; ORIGINAL stands for the unstyled image, labelled with the bound original name.
 * setSelected redraws every cell, while refreshFavorite redraws one. Thumbnails are read from webp
 * assets and memoized in a cache and a miss set that all adapter instances share. Clicks and long
 * presses report the cell's global index to the supplied callbacks.
 */
package com.brarorio.nortemex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;

import j5.l_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 风格宫格：每格 = 风格小成片（assets 内嵌）+ 名称。ORIGINAL(-1) 表示原图。
 */
public final class StyleGridAdapter extends RecyclerView.Adapter<StyleGridAdapter.GridHolder> {

    public static final int ORIGINAL = -1;

    // 小成片缓存，按位图字节数计，上限 6MB。
    private static final LruCache<Integer, Bitmap> thumbCache =
            new LruCache<Integer, Bitmap>(6 * 1024 * 1024) {
                // For example, a 200×200 ARGB_8888 bitmap counts 160,000 bytes, so about 39 such
                // thumbnails fit before the least recently used are evicted.
                @Override protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Holds indices whose asset failed to open or decode. Nothing removes entries, so a missing
     * thumbnail is not retried for the life of the process and its cell stays on the text
     * fallback.
     */
    private static final Set<Integer> thumbMissing = new LinkedHashSet<>();
    private static final String THUMB_DIR = "style_thumbs";

    private final l_2 onItemClick;
    private final l_2 onItemLongClick;
    private final l_2 isFavorite;

    private final List<Integer> items = new ArrayList<>();
    private String originalName = "";
    /**
     * Starts as ORIGINAL, but a cell shows as selected only for a non-negative index, so the
     * original cell never gets the ring.
     */
    private int selectedGlobal = ORIGINAL;

    /** 按位掩码取默认回调：2 = 长按不做事，4 = 一律未收藏。 */
    public StyleGridAdapter(l_2 onItemClick, l_2 onItemLongClick, l_2 isFavorite, int defaultsMask,
            k5.e_2 marker) {
        // Mask 6 swaps in both NoOpItemAction and FalseFavoriteProvider, mask 2 swaps only the
        // long-press callback, and mask 0 keeps all three passed callbacks. Bit 1 has no effect.
        this(onItemClick,
                (defaultsMask & 2) != 0 ? NoOpItemAction.INSTANCE : onItemLongClick,
                (defaultsMask & 4) != 0 ? FalseFavoriteProvider.INSTANCE : isFavorite);
    }

    public StyleGridAdapter(l_2 onItemClick, l_2 onItemLongClick, l_2 isFavorite) {
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
        this.isFavorite = isFavorite;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the grid. It then
     * redraws every cell, since any position may have changed.
     */
    public void bind(List<Integer> newItems, String original) {
        items.clear();
        items.addAll(newItems);
        originalName = original;
        notifyDataSetChanged();
    }

    /** 序号为负、内嵌 webp 缺失/损坏时为 null。 */
    private Bitmap loadThumb(Context context, int globalIndex) {
        if (globalIndex < 0) return null;
        // The checks run in order: cache, then miss set, then assets. An index is read from assets
        // again only after its bitmap is evicted.
        Bitmap cached = thumbCache.get(globalIndex);
        if (cached != null) return cached;
        if (thumbMissing.contains(globalIndex)) return null;
        Bitmap bmp = null;
        // For index 12 this opens style_thumbs/12.webp. A missing file throws and a corrupt one
        // decodes to null; both cases end up in thumbMissing.
        try (InputStream is = context.getAssets().open(THUMB_DIR + "/" + globalIndex + ".webp")) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (Throwable ignored) {
        }
        if (bmp != null) {
            thumbCache.put(globalIndex, bmp);
        } else {
            thumbMissing.add(globalIndex);
        }
        return bmp;
    }

    public void refreshFavorite(int globalIndex) {
        // The int is boxed to Integer, so indexOf matches by value and finds the first cell
        // showing that style. An index not in the list changes nothing.
        int pos = items.indexOf(globalIndex);
        if (pos >= 0) notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelected(int globalIndex) {
        // Returning early on an unchanged index avoids a full redraw. Otherwise every cell is
        // rebound, because both the old and the new selected positions must repaint.
        if (selectedGlobal == globalIndex) return;
        selectedGlobal = globalIndex;
        notifyDataSetChanged();
    }

    /**
     * Looks up each cell's child views once per inflated view, so binding does not search the view
     * hierarchy again.
     */
    public static final class GridHolder extends RecyclerView.ViewHolder {
        private final FrameLayout box;
        private final ImageView thumb;
        private final TextView fallback;
        private final TextView name;
        private final TextView check;
        private final TextView fav;

        public GridHolder(View view) {
            super(view);
            box = view.findViewById(R.id.item_style_thumb_box);
            thumb = view.findViewById(R.id.item_style_thumb);
            fallback = view.findViewById(R.id.item_style_fallback);
            name = view.findViewById(R.id.item_style_name);
            check = view.findViewById(R.id.item_style_check);
            fav = view.findViewById(R.id.item_style_fav);
        }

        public FrameLayout getBox() {
            return box;
        }

        public TextView getCheck() {
            return check;
        }

        public TextView getFallback() {
            return fallback;
        }

        public TextView getFav() {
            return fav;
        }

        public TextView getName() {
            return name;
        }

        public ImageView getThumb() {
            return thumb;
        }
    }

    @NonNull
    @Override
    public GridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_style_grid, parent, false);
        return new GridHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull GridHolder holder, int position) {
        int g = items.get(position);
        Context context = holder.itemView.getContext();

        // ORIGINAL uses the name passed to bind. Every other index, including any other negative
        // value, takes its name from StyleEffects.getStyleName.
        String name = g == ORIGINAL ? originalName
                : com.brarorio.nortemex.processor.StyleEffects.getStyleName(g);

        Bitmap bmp = loadThumb(context, g);
        // ORIGINAL and any other negative index always land here, because loadThumb returns null
        // for them.
        if (bmp == null) {
            // 无图兜底：清空图片，用占位文字显示名称。
            holder.thumb.setImageDrawable(null);
            holder.fallback.setText(name);
            holder.fallback.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.GONE);
        } else {
            holder.thumb.setImageBitmap(bmp);
            holder.fallback.setVisibility(View.GONE);
            // 有图：显示名称小字。
            holder.name.setText(name);
            holder.name.setVisibility(View.VISIBLE);
        }

        // 选中：外环 + 对勾 + 名称加粗变色。
        boolean selected = g >= 0 && g == selectedGlobal;
        // Every branch sets the ring, check mark, typeface, color and favorite mark explicitly,
        // because recycled holders keep the previous cell's state. isFavorite is consulted only
        // for non-negative indices.
        holder.box.setForeground(selected
                ? context.getDrawable(R.drawable.bg_style_cell_ring) : null);
        holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.name.setTextColor(context.getColor(selected ? R.color.mp_ink : R.color.mp_muted));
        // 已收藏：显示收藏标记。
        holder.fav.setVisibility(g >= 0 && (Boolean) isFavorite.invoke(g) ? View.VISIBLE : View.GONE);

        // Listeners are reattached on every bind so they capture this cell's g. A click on the
        // original cell reports ORIGINAL, while a long press on it returns false, so the event is
        // not consumed.
        holder.itemView.setOnClickListener(v -> onItemClick.invoke(g));
        holder.itemView.setOnLongClickListener(v -> {
            if (g < 0) return false; // 原图无扩展操作
            onItemLongClick.invoke(g);
            return true;
        });
    }
}

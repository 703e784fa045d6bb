/*
 * Dialog that lists output formats for a preview. onCreateDialog sets a drawable window
 * background, and onCreateView inflates the layout without attaching it. onViewCreated fills the
 * item lists and binds each to its RecyclerView through a DraftAdapter and a
 * GeneratePreviewItemLambda numbered 0, 1 or 2. It also wires the close button and creates a
 * folder under the app cache directory. tempDir holds the current folder from onViewCreated until
 * onDestroy.
 */
package com.brarorio.nortemex.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;

import h5.k_2;

import java.io.File;
import java.util.ArrayList;

import app.ui.DraftAdapter;
import app.ui.ActionClickListener;

import app.preview.PreviewItem;
import app.preview.PreviewType;

import app.ui.dialogs.GeneratePreviewItemLambda;

import v0.a_2;

/**
 * Shows three horizontal lists of preview types. Each created view makes a cache folder, which is
 * passed to k_2.m0 when a newer folder replaces it or on destroy.
 */
public final class GeneratePreviewDialogFragment extends DialogFragment {
    public final ArrayList staticImageItems;
    public final ArrayList dynamicImageItems;
    public final ArrayList mp4Items;
    public File tempDir;
    public RecyclerView staticImagesRecycler;
    public RecyclerView dynamicImagesRecycler;
    public RecyclerView mp4Recycler;

    public GeneratePreviewDialogFragment() {
        ArrayList staticImageItems = new ArrayList();
        this.staticImageItems = staticImageItems;
        ArrayList dynamicImageItems = new ArrayList();
        this.dynamicImageItems = dynamicImageItems;
        ArrayList mp4Items = new ArrayList();
        this.mp4Items = mp4Items;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the default DialogFragment dialog and only swaps its window background; a null
        // window leaves the default background.
        Dialog super_dialog = super.onCreateDialog(savedInstanceState);
        Window window = super_dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.dialog_background);
        }
        return super_dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false skips attaching to container; the fragment adds the returned view itself.
        View inflate = inflater.inflate(R.layout.dialog_generate_preview, container, false);
        return inflate;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Skipped when no folder was ever created or the folder is already gone.
        if (tempDir != null) {
            File folder = tempDir;

            if (!folder.exists())
                return;

            k_2.m0(folder);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lists are final and reused, so they are cleared first; a recreated view then starts
        // again from the same five items.
        staticImageItems.clear();
        staticImageItems.add(new PreviewItem(PreviewType.IMAGE_WITH_BG));
        staticImageItems.add(new PreviewItem(PreviewType.IMAGE_DRAW_ONLY));
        dynamicImageItems.clear();
        dynamicImageItems.add(new PreviewItem(PreviewType.DRAW_GIF));
        dynamicImageItems.add(new PreviewItem(PreviewType.IMAGE_HEIC));
        mp4Items.clear();
        mp4Items.add(new PreviewItem(PreviewType.VIDEO_MP4));
        View findViewById = view.findViewById(R.id.recycler_static_images);
        staticImagesRecycler = (RecyclerView) findViewById;
        RecyclerView recyclerView = staticImagesRecycler;

        Context context = getContext();

        // Orientation 0 is horizontal, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));

        // Each list gets its own GeneratePreviewItemLambda: 0 here, 1 for dynamic images and 2 for
        // MP4.
        recyclerView.setAdapter(new DraftAdapter(
                staticImageItems,
                new GeneratePreviewItemLambda(this, 0)));

        View findViewById_dynamic = view.findViewById(R.id.recycler_dynamic_images);
        dynamicImagesRecycler = (RecyclerView) findViewById_dynamic;
        recyclerView = dynamicImagesRecycler;

        context = getContext();

        recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));

        recyclerView.setAdapter(new DraftAdapter(
                dynamicImageItems,
                new GeneratePreviewItemLambda(this, 1)));

        View findViewById_mp4 = view.findViewById(R.id.recycler_mp4);
        mp4Recycler = (RecyclerView) findViewById_mp4;
        recyclerView = mp4Recycler;

        context = getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));

        recyclerView.setAdapter(new DraftAdapter(
                mp4Items,
                new GeneratePreviewItemLambda(this, 2)));

        View btn_close = view.findViewById(R.id.btn_close);
        ActionClickListener clickListener = new ActionClickListener(4, this);
        btn_close.setOnClickListener(clickListener);
        File cache = requireContext().getCacheDir();
        File temp_file = new File(cache, a_2.k(
                "preview_temp_",
                System.currentTimeMillis()));
        // mkdirs is false if the folder could not be made or already exists; tempDir then keeps
        // its old folder and nothing is passed to k_2.m0.
        boolean success = temp_file.mkdirs();
        if (success) {
            // The old folder goes to k_2.m0 only after the new one exists, so tempDir is only ever
            // set to a folder this fragment created.
            if (tempDir != null && tempDir.exists()) {
                k_2.m0(tempDir);
            }
            tempDir = temp_file;
        }
    }
}

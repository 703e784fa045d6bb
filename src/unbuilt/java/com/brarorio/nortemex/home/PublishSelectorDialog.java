/*
 * Builds a bottom-sheet dialog in code with a title and four full-width coloured cards, each of
 * which dismisses the dialog and starts an activity. The cards come from label and mode pairs
 * matched by index to background drawables; a non-null mode is passed to NorteMexActivity as the
 * entry_mode extra, and the null-mode card starts StyleWorkshopActivity instead. Window width,
 * gravity and a transparent background are applied to the dialog's window, and onStart applies the
 * width again.
 */
package com.brarorio.nortemex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;

import tuple.Pair;

/**
 * Bottom dialog with four create-new-work cards. Each card opens NorteMexActivity
 * with its entry mode; the imageproc card, which has no mode, opens StyleWorkshopActivity.
 */
public final class PublishSelectorDialog extends DialogFragment {

    /**
     * Builds the whole view tree in code; no layout resource is inflated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The dialog already exists at this point; its window size is applied again in onStart,
        // after the content view is installed. Full width
        // with bottom gravity makes it sit as a sheet along the bottom edge.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
        }
        Context ctx = requireContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // View padding and the sizes below are raw pixels, so the sheet's spacing varies with
        // screen density.
        root.setPadding(32, 40, 32, 48);
        // Opaque white panel; with the window background made transparent in onStart, only this
        // panel is painted.
        root.setBackgroundColor(0xFFFFFFFF);

        // Title
        TextView title = new TextView(ctx);
        title.setText(getString(R.string.nav_publish));
        title.setTextSize(17f);
        title.setTextColor(0xFF111111);
        title.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin = 36;
        root.addView(title, tlp);

        // 4 full-width colored action cards: label and entry mode
        Pair[] cards = {
            new Pair(getString(R.string.home_card_paint),     "paint"),
            new Pair(getString(R.string.home_card_imageproc), null),
            new Pair(getString(R.string.home_card_gif),       "gif"),
            new Pair(getString(R.string.home_card_animate),   "animate"),
        };
        // Parallel to cards: colorIdx advances once per card, so the i-th card takes the i-th
        // drawable, and both arrays must keep the same length or indexing runs past the end.
        int[] colorBgs = {
            R.drawable.bg_card_pink,
            R.drawable.bg_card_purple,
            R.drawable.bg_card_blue,
            R.drawable.bg_card_orange,
        };
        int colorIdx = 0;
        for (Pair card : cards) {
            // The first element of each pair is the display label and the second the entry mode;
            // both are cast from the raw Pair.
            String label = (String) card.first;
            // A null mode marks the imageproc card, which opens StyleWorkshopActivity instead of
            // NorteMexActivity.
            String mode  = (String) card.second;
            TextView btn = new TextView(ctx);
            btn.setText(label);
            btn.setTextSize(15f);
            btn.setTextColor(0xFFFFFFFF);
            btn.setGravity(android.view.Gravity.CENTER);
            btn.setBackgroundResource(colorBgs[colorIdx++]);
            // dismissAllowingStateLoss does not throw if the host state is already saved, and ctx,
            // captured when the view was built, is the context used for the new activity.
            btn.setOnClickListener(v -> {
                dismissAllowingStateLoss();
                if (mode == null) {
                    startActivity(new Intent(ctx, StyleWorkshopActivity.class));
                } else {
                    Intent intent = new Intent(ctx, NorteMexActivity.class);
                    // Example: the gif card sends entry_mode gif, while the imageproc card never
                    // reaches this branch.
                    intent.putExtra("entry_mode", mode);
                    startActivity(intent);
                }
            });
            // Fixed 120 px card height with a 20 px gap below each card.
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 120);
            blp.bottomMargin = 20;
            root.addView(btn, blp);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A transparent window background removes the default dialog frame, and MATCH_PARENT
            // width lets the white root span the screen.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

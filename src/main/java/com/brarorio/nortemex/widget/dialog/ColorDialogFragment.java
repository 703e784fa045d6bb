/*
 * Bottom-anchored colour picker dialog whose caller fills the public fields before show.
 * setupViews pushes the start colour, selection handler, title, and the visibility of the
 * apply-all switch and whiteboard background image into the ColorPickerView, and fills up to three
 * history swatches. The history list is looked up in colorHistory by the tag passed to show, so
 * the tag decides which colours appear. Gravity and padding come from fields here instead of the
 * base class defaults, and a cancel is forwarded to cancelListener.
 */
package com.brarorio.nortemex.widget.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.home.CallbackDispatcher;
import com.brarorio.nortemex.widget.ColorPickerView;
import com.brarorio.nortemex.widget.ColorView;
import com.brarorio.nortemex.widget.ColorSwatchClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import app.handler.CanvasActionHandler;
import app.handler.CancelRestoreListener;

import com.brarorio.nortemex.home.ClickDispatcher;

import app.ui.dialogs.ColorCheckedListener;

public final class ColorDialogFragment extends BaseDialogFragment {
    public String title = "";
    public CanvasActionHandler colorSelect;
    public CanvasActionHandler colorValue;
    public CanvasActionHandler colorPreview;
    public boolean applyAllVisible;
    public boolean whiteboardBgVisible;
    public int defaultColor = Color.BLACK;
    /**
     * Maps a show tag to a list of colour numbers; setupViews shows the end of each list first.
     */
    public final HashMap colorHistory = new HashMap(2);
    public ColorPickerView colorPicker;
    public int selectedIndex;
    public boolean applyAllChecked;
    public String tag;
    public CancelRestoreListener cancelListener;
    public int gravity = Gravity.BOTTOM;
    /**
     * getPadding returns this array itself, so edits to it before the view is created change the
     * decor padding; unlike the base class, it is all zero by default.
     */
    public final int[] padding = {0, 0, 0, 0};

    @Override
    public final int getLayoutResId() {
        return R.layout.dialog_color;
    }

    @Override
    public final int getGravity() {
        return gravity;
    }

    @Override
    public final int[] getPadding() {
        return padding;
    }

    @Override
    public final void setupViews(View view) {
        colorPicker = view.findViewById(R.id.color_pick);
        if (colorPicker != null) {
            colorPicker.setInitialColor(defaultColor);
        }
        if (colorPicker != null) {
            colorPicker.setColorSelect(colorSelect);
        }
        if (colorPicker != null) {
            colorPicker.setColorPreview(new CallbackDispatcher(7, this));
        }

        // The ColorCheckedListener is attached only when the switch is shown; when hidden, GONE
        // makes it take no space.
        if (applyAllVisible) {
            if (colorPicker != null) {
                View isApplyAll = colorPicker.getIsApplyAll();
                if (isApplyAll != null) {
                    isApplyAll.setVisibility(View.VISIBLE);
                }
            }
            if (colorPicker != null) {
                CompoundButton isApplyAll2 = colorPicker.getIsApplyAll();
                if (isApplyAll2 != null) {
                    isApplyAll2.setOnCheckedChangeListener(new ColorCheckedListener(this));
                }
            }
        } else {
            if (colorPicker != null) {
                View isApplyAll = colorPicker.getIsApplyAll();
                if (isApplyAll != null) {
                    isApplyAll.setVisibility(View.GONE);
                }
            }
        }
        if (whiteboardBgVisible) {
            if (colorPicker != null) {
                View whiteboardBgImage2 = colorPicker.getWhiteboardBgImage();
                if (whiteboardBgImage2 != null) {
                    whiteboardBgImage2.setVisibility(View.VISIBLE);
                }
            }
            if (colorPicker != null) {
                View whiteboardBgImage2 = colorPicker.getWhiteboardBgImage();
                if (whiteboardBgImage2 != null) {
                    whiteboardBgImage2.setOnClickListener(new ClickDispatcher(1, this));
                }
            }
        } else {
            if (colorPicker != null) {
                View whiteboardBgImage2 = colorPicker.getWhiteboardBgImage();
                if (whiteboardBgImage2 != null) {
                    whiteboardBgImage2.setVisibility(View.GONE);
                }
            }
        }

        // If there is no entry for the tag, or the list is empty, the swatches keep their layout
        // defaults.
        ArrayList colorHistoryList = colorHistory != null ? (ArrayList) colorHistory.get(tag) : null;
        if (colorHistoryList != null && !colorHistoryList.isEmpty()) {
            // Copy the stored history in reverse order
            ArrayList reversedHistory = new ArrayList(3);
            for (int i = 0; i < colorHistoryList.size(); i++) {
                // Reads from the end, so a stored list [A, B, C, D] becomes [D, C, B, A].
                Object color = colorHistoryList.get(colorHistoryList.size() - 1 - i);
                reversedHistory.add(((Number) color).intValue());
            }

            ColorPickerView picker = colorPicker;
            if (picker != null && reversedHistory.size() != 0) {
                ColorView[] historyViews = new ColorView[]{
                        picker.findViewById(R.id.id_settings_dialog_color_history_1),
                        picker.findViewById(R.id.id_settings_dialog_color_history_2),
                        picker.findViewById(R.id.id_settings_dialog_color_history_3)
                };

                // Only three swatch views exist; in the example they get D, C and B, and with two
                // stored colours the third swatch stays as laid out.
                int n = Math.min(reversedHistory.size(), 3);

                for (int i = 0; i < n; i++) {
                    historyViews[i].setColor((Integer)reversedHistory.get(i));
                    // Each filled swatch gets a ColorSwatchClickListener bound to the picker;
                    // unfilled swatches get no listener here.
                    historyViews[i].setOnClickListener(new ColorSwatchClickListener(picker, 0));
                }
            }
        }

        if (colorPicker != null) {
            colorPicker.setTitle(title);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the framework's cancel handling; nothing further happens if no listener was
        // set.
        CancelRestoreListener dialogCancelListener = cancelListener;
        if (dialogCancelListener != null) {
            dialogCancelListener.onCancel(dialog);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is DialogFragment.STYLE_NO_TITLE; the translucent theme lets the base class's
        // transparent window show what is behind it.
        setStyle(1, android.R.style.Theme_Translucent);
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // A null tag keeps any tag set earlier, so the history lookup still uses that earlier tag.
        if (tag != null) {
            this.tag = tag;
        }
        super.show(manager, tag);
    }
}

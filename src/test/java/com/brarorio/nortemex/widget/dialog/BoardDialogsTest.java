/*
 * Opens the board activity's brush and colour dialogs by clicking toolbar icons, changes values in
 * them and checks what reaches activity.brushConfig, activity.backgroundConfig and
 * ShadowNorteMexNative. A colour dialog's tag tells pen colour from background colour. Background
 * changes preview on the native side at once, stick only on confirm and are rolled back on cancel.
 * Each click is followed by an idle so fragment transactions and posted work finish before
 * anything is read.
 */
package com.brarorio.nortemex.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.activity.NorteMexActivity;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;
import com.brarorio.nortemex.widget.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The board's brush dialog and colour dialog (pen colour and background colour). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardDialogsTest {
    private NorteMexActivity activity;

    @Before
    public void setUp() {
        ShadowNorteMexNative.reset();
        activity = Robolectric.buildActivity(NorteMexActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking the pen icon adds a BrushDialogFragment, and the idle lets that transaction finish.
     * get() throws if no such fragment was added.
     */
    private BrushDialogFragment openBrushDialog() {
        activity.findViewById(R.id.iv_pen).performClick();
        ShadowLooper.idleMainLooper();
        return (BrushDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BrushDialogFragment).findFirst().get();
    }

    /**
     * Looks up the picker in whichever colour dialog the activity currently holds, so each reopen
     * needs a fresh call.
     */
    private ColorPickerView picker() {
        return activity.colorDialog().getView().findViewById(R.id.color_pick);
    }

    @Test
    public void brushChoiceAndWidthReachTheBoard() {
        BrushDialogFragment dialog = openBrushDialog();
        View root = dialog.getView();
        RecyclerView list = root.findViewById(R.id.rv_list);
        // The list is measured and laid out by hand so its rows are bound as child views;
        // getChildAt(2) then finds the third row, whose brush id is "2".
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 200);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(2).performClick();
        assertEquals("2", activity.brushConfig.res.getId());
        ((SeekBar) root.findViewById(R.id.sb_width)).setProgress(30);
        assertEquals(activity.getString(R.string.brush_width) + ": 30",
                ((TextView) root.findViewById(R.id.tv_width)).getText().toString());
        root.findViewById(R.id.tv_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(30f, activity.brushConfig.brushWidth, 0f);
        assertEquals(30f, ShadowNorteMexNative.brushWidth, 0f);
    }

    @Test
    public void paintColourConfirmSetsTheBrushColour() {
        openBrushDialog().getView().findViewById(R.id.brush_color_preview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("color_paint", activity.colorDialog().tag);
        ColorPickerView picker = picker();
        // The picker starts from opaque red, so only the touch on the alpha strip changes alpha.
        picker.selectedColor = 0xFFFF0000;
        // The alpha strip, touched halfway down, makes the colour about half opaque.
        long now = SystemClock.uptimeMillis();
        MotionEvent half = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, picker.alphaView.getHeight() / 2f, 0);
        picker.alphaView.dispatchTouchEvent(half);
        picker.findViewById(R.id.color_picker_confirm).performClick();
        ShadowLooper.idleMainLooper();
        int colour = activity.brushConfig.currColorInt;
        // The RGB part stays pure red, and alpha lands near half of 255, between 100 and 160.
        assertEquals(0xFF0000, colour & 0xFFFFFF);
        assertTrue(Color.alpha(colour) > 100 && Color.alpha(colour) < 160);
        assertEquals(colour, ShadowNorteMexNative.paintColor);
    }

    @Test
    public void backgroundColourConfirmAndCancel() {
        activity.findViewById(R.id.iv_bg_color).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("color_bg", activity.colorDialog().tag);
        ColorPickerView picker = picker();
        picker.outputColor = 0xFF00FF00;
        // notifyColorChanged previews the colour on the native background immediately, before any
        // confirm.
        picker.notifyColorChanged(0xFF00FF00);
        assertEquals(0xFF00FF00, ShadowNorteMexNative.backgroundColor);
        picker.findViewById(R.id.color_picker_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF00FF00, activity.backgroundConfig.getCurrColorInt());

        // A preview that is cancelled goes back to the confirmed colour.
        activity.findViewById(R.id.iv_bg_color).performClick();
        ShadowLooper.idleMainLooper();
        ColorPickerView again = picker();
        again.notifyColorChanged(0xFF0000FF);
        assertEquals(0xFF0000FF, ShadowNorteMexNative.backgroundColor);
        // Cancelling restores the native background to the confirmed green and leaves the config
        // unchanged. The history keeps an entry under color_bg.
        activity.colorDialog().getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF00FF00, ShadowNorteMexNative.backgroundColor);
        assertEquals(0xFF00FF00, activity.backgroundConfig.getCurrColorInt());
        assertTrue(activity.colorDialog().colorHistory.containsKey("color_bg"));

        // Tapping the history swatch after picking another colour confirms the swatch's colour.
        activity.findViewById(R.id.iv_bg_color).performClick();
        ShadowLooper.idleMainLooper();
        ColorPickerView third = picker();
        third.outputColor = 0xFF0000FF;
        // The history swatch holds the confirmed green, so tapping it overrides the blue output
        // and the confirm stores green.
        third.findViewById(R.id.id_settings_dialog_color_history_1).performClick();
        third.findViewById(R.id.color_picker_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF00FF00, activity.backgroundConfig.getCurrColorInt());
    }
}

/*
 * Opens NorteMexActivity with an entry_mode extra and drives each board control through clicks and
 * synthetic touches. Results are read from activity fields, from the whiteboard's pen list and
 * from values recorded by ShadowNorteMexNative. launch writes the agreement flag into
 * app_sys_Preferences before the activity is built, because that flag decides whether the privacy
 * dialog appears. Confirmation dialogs are answered through ShadowDialog.getLatestDialog. Started
 * activities and their request codes are read back from the activity's shadow. Several tests call
 * handler classes such as PaintToolListener and CancelRestoreListener directly with the activity,
 * which reaches the same state that their dialogs would.
 */
package com.brarorio.nortemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brarorio.nortemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing board launched as HomeFragment launches it (entry_mode extra), driven through its own buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardActivityTest {

    /**
     * Robolectric's main looper runs posted work only when told to, so this runs everything queued
     * so far.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The flag must be stored before buildActivity. With false, the privacy dialog is expected to
     * be showing straight after setup.
     */
    private static NorteMexActivity launch(boolean agreed) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("app_sys_Preferences", 0).edit().putBoolean("app_agreement", agreed).commit();
        Intent intent = new Intent(ctx, NorteMexActivity.class).putExtra("entry_mode", "paint");
        ActivityController<NorteMexActivity> c = Robolectric.buildActivity(NorteMexActivity.class, intent).setup().visible();
        // Runs work that the launch posted, such as dialogs, before the caller starts asserting.
        idle();
        return c.get();
    }

    @Test
    public void privacyGateShowsBeforeAgreement() {
        NorteMexActivity a = launch(false);
        assertNotNull(a.getPrivacyDialog());
        assertTrue(a.getPrivacyDialog().isShowing());
    }

    @Test
    public void strokeUndoRedoAndClearAll() {
        NorteMexActivity a = launch(true);
        View touch = a.touchView;
        // One down, six moves 20 px apart and one up form a single stroke, so the pen list holds
        // exactly one entry.
        send(touch, MotionEvent.ACTION_DOWN, 50, 60);
        for (int k = 1; k <= 6; k++) {
            send(touch, MotionEvent.ACTION_MOVE, 50 + k * 20, 60 + k * 20);
        }
        send(touch, MotionEvent.ACTION_UP, 200, 200);
        assertEquals(1, a.whiteboardView.getPenList().size());
        assertEquals(R.drawable.svg_undo, a.undoIconRes);

        // Undo and redo work on the same pen list: undo takes it from 1 to 0 and redo brings it
        // back to 1.
        a.findViewById(R.id.iv_undo).performClick();
        assertEquals(0, a.whiteboardView.getPenList().size());
        assertEquals(R.drawable.svg_redo, a.redoIconRes);
        a.findViewById(R.id.iv_redo).performClick();
        assertEquals(1, a.whiteboardView.getPenList().size());

        // Clear-all asks first. The pen list is emptied only after the positive button is clicked
        // and the looper has run.
        a.findViewById(R.id.iv_reset).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, a.whiteboardView.getPenList().size());
    }

    @Test
    public void eraserOffLeavesBackgroundErasing() {
        NorteMexActivity a = launch(true);
        View eraser = a.findViewById(R.id.iv_eraser);
        // One click turns erasing on in three places (the activity flag, the whiteboard's
        // background eraser and brush outType 1). A second click sets all three back, with outType
        // 0.
        eraser.performClick();
        assertTrue(a.getEraserActive());
        assertTrue(a.whiteboardView.getBgEraserActive());
        assertEquals(1, a.brushConfig.outType);
        eraser.performClick();
        assertFalse(a.getEraserActive());
        assertFalse(a.whiteboardView.getBgEraserActive());
        assertEquals(0, a.brushConfig.outType);
    }

    @Test
    public void toolButtonsOpenTheirDialogsAndModes() {
        NorteMexActivity a = launch(true);
        // The background colour button opens the shared colour dialog tagged color_bg. The paint
        // picker later in this class reuses it under the tag color_paint.
        a.findViewById(R.id.iv_bg_color).performClick();
        idle();
        assertTrue(a.colorDialog().isAdded());
        assertEquals("color_bg", a.colorDialog().getTag());

        a.findViewById(R.id.iv_animate_object).performClick();
        idle();
        assertTrue(a.animateModeActive);
        // In animate mode, back leaves the mode and does not close the activity.
        a.onBackPressed();
        assertFalse(a.animateModeActive);
    }

    @Test
    public void backWithStrokesAsksToSaveDraft() {
        NorteMexActivity a = launch(true);
        View touch = a.touchView;
        // One short stroke is enough to make back ask about saving a draft.
        send(touch, MotionEvent.ACTION_DOWN, 40, 40);
        send(touch, MotionEvent.ACTION_MOVE, 120, 140);
        send(touch, MotionEvent.ACTION_UP, 160, 180);
        a.findViewById(R.id.iv_wb_back).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative answer and an idle, the activity is expected to be finishing.
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rangeCircleTogglesAndPaintColourPickerOpens() {
        NorteMexActivity a = launch(true);
        // Each click toggles the range circle. Turning it on creates pendingEntity and makes it
        // the selected entity.
        a.findViewById(R.id.select_range_view).performClick();
        assertTrue(a.colorRangeSelected);
        assertNotNull(a.pendingEntity);
        assertEquals(a.pendingEntity, a.selectedEntity);
        a.findViewById(R.id.select_range_view).performClick();
        assertFalse(a.colorRangeSelected);
        // Turned on again, the kept circle is back on the overlay.
        a.findViewById(R.id.select_range_view).performClick();
        // The same pendingEntity object is checked again, so it is kept and reattached to
        // entitiesView rather than rebuilt.
        assertEquals(a.entitiesView, a.pendingEntity.getParent());
        a.findViewById(R.id.select_range_view).performClick();

        // A fresh PaintToolListener reopens the colour dialog under the color_paint tag.
        // CancelRestoreListener's onCancel then gets a null dialog, so it must not depend on its
        // argument.
        new app.handler.PaintToolListener(a).showColorPicker();
        idle();
        assertEquals("color_paint", a.colorDialog().getTag());
        new app.handler.CancelRestoreListener(a).onCancel(null);
    }

    @Test
    public void pickedBackgroundImageIsCopiedToBgImages() throws Exception {
        NorteMexActivity a = launch(true);
        // Granting read-image permission first makes the button go straight to the picker instead
        // of asking.
        Shadows.shadowOf(a.getApplication()).grantPermissions(app.core.StorageUtil.getReadImagePermission());
        a.findViewById(R.id.iv_bg_image).performClick();
        // The picker intent is taken from the shadow and answered with receiveResult, as if the
        // user had chosen the file.
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());

        java.io.File src = new java.io.File(a.getCacheDir(), "pick.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        // A 40x30 single-colour bitmap lets the test check both the width and the pixel at (20,
        // 15) of what the renderer received.
        bmp.eraseColor(0xFF1E88E5);
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(src)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        Intent data = new Intent().setData(android.net.Uri.fromFile(src));
        Shadows.shadowOf(a).receiveResult(started, android.app.Activity.RESULT_OK, data);
        idle();
        // The renderer gets the picked image itself.
        android.graphics.Bitmap bg = com.brarorio.nortemex.stubs.ShadowNorteMexNative.backgroundBitmap;
        assertEquals(40, bg.getWidth());
        assertEquals(0xFF1E88E5, bg.getPixel(20, 15));
        // The stored path is a URI string, so Uri.parse(...).getPath() turns it into a file path
        // before the size check.
        String path = a.backgroundConfig.getCurrImgPath();
        assertNotNull(path);
        assertTrue(path, path.contains("/bg_images/bg_"));
        assertTrue(new java.io.File(android.net.Uri.parse(path).getPath()).length() > 0);
    }

    @Test
    public void stickerPickThatWaitedForPermissionStaysAStickerPick() {
        NorteMexActivity a = launch(true);
        // Permission is not granted here, so a sticker pick first shows an explanation dialog.
        // After its positive button, the permission result with request code 2 must still start a
        // sticker pick.
        a.pickBackgroundImage(a.getREQUEST_PICK_STICKER());
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.onRequestPermissionsResult(2, new String[]{app.core.StorageUtil.getReadImagePermission()},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                Shadows.shadowOf(a).getNextStartedActivityForResult();
        // The request code must equal REQUEST_PICK_STICKER, which shows that the kind of pick
        // survived the permission round trip.
        assertEquals(a.getREQUEST_PICK_STICKER(), started.requestCode);
    }

    @Test
    public void processImageEntryEntersAnimateModeWithTheImageAsBackground() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("app_sys_Preferences", 0).edit().putBoolean("app_agreement", true).commit();
        // A blank 30x30 PNG in the cache folder is passed as process_image together with
        // entry_mode animate.
        java.io.File img = new java.io.File(ctx.getCacheDir(), "styled.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(img)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        Intent intent = new Intent(ctx, NorteMexActivity.class)
                .putExtra("entry_mode", "animate").putExtra("process_image", img.getAbsolutePath());
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class, intent).setup().visible().get();
        // idleFor moves the main looper's clock forward five seconds, so delayed posts from the
        // launch also run before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(a.animateModeActive);
        // The passed image becomes the background in ImageCenter mode.
        assertEquals(background.BackgroundType.ImageCenter, a.backgroundConfig.getCurrType());
    }

    @Test
    public void screenshotButtonAsksForTheOverlayPermission() {
        NorteMexActivity a = launch(true);
        // The screenshot button first shows a dialog. Its positive button then starts the
        // overlay-permission settings screen for a result with request code 2001.
        a.findViewById(R.id.tv_float_view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
    }

    @Test
    public void backgroundColourPreviewIsRestoredOnCancel() {
        NorteMexActivity a = launch(true);
        // A white colour fill is set first, giving the cancel a known value to restore.
        a.backgroundConfig.setCurrType(background.BackgroundType.ColorFill);
        a.backgroundConfig.setCurrColorInt(android.graphics.Color.WHITE);
        a.findViewById(R.id.iv_bg_color).performClick();
        idle();
        // onColorChanged shows red on the renderer at once. Cancelling must put the earlier white
        // back.
        new app.handler.CanvasActionHandler(a).onColorChanged(android.graphics.Color.RED);
        assertEquals(android.graphics.Color.RED, com.brarorio.nortemex.stubs.ShadowNorteMexNative.backgroundColor);
        new app.handler.CancelRestoreListener(a).onCancel(null);
        assertEquals(android.graphics.Color.WHITE, com.brarorio.nortemex.stubs.ShadowNorteMexNative.backgroundColor);
    }
}

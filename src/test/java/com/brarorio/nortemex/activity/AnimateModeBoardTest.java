/*
 * Drives the board's object-animate mode under Robolectric with native graphics. Strokes are
 * pushed straight into NorteMexNative, and the animate button turns them into objects that the
 * test places, drags and previews. Each test builds its own NorteMexActivity, and the @Before hook
 * resets ShadowNorteMexNative so recorded renderer state from one test does not reach the next.
 * Touches go through send and drag, which dispatch MotionEvents to entitiesView. After each click
 * the main looper is idled so queued work has run before anything is asserted. The second test
 * adds an object through StickerCropDialogFragment instead of drawing one.
 */
package com.brarorio.nortemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.core.StorageUtil;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;
import com.brarorio.nortemex.widget.ObjectAnimateMenu;
import com.brarorio.nortemex.widget.dialog.GifPreviewDialogFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import overlay.RangeSelectable;
import overlay.StickerItemView;
import pl.droidsonroids.gif.GifDrawable;

/** The board's object-animate mode as the animate button runs it: detect, place, drag, cards, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimateModeBoardTest {

    /**
     * Runs before every test, so a drawing or value recorded by an earlier test in the same JVM
     * cannot change counts in the next one.
     */
    @Before
    public void resetRenderer() {
        ShadowNorteMexNative.reset();
    }

    /**
     * Builds a one-pointer MotionEvent whose down time and event time are both the current uptime,
     * then dispatches it to v. The event is recycled afterwards because obtain takes it from a
     * shared pool.
     */
    private static void send(android.view.View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the sticker 200 px down-right in five timed steps: one recorded track. */
    private static void drag(NorteMexActivity a, StickerItemView sticker) throws InterruptedException {
        // Starts at the sticker's centre so the down lands on it. For a sticker at x=100 with
        // width 80, the drag starts at 140.
        float x = sticker.getX() + sticker.getWidth() / 2f;
        float y = sticker.getY() + sticker.getHeight() / 2f;
        send(a.entitiesView, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of 40 px each reach +200 on both axes, which matches the ACTION_UP sent after
        // the loop.
        for (int i = 1; i <= 5; i++) {
            send(a.entitiesView, MotionEvent.ACTION_MOVE, x + i * 40, y + i * 40);
            // Real sleeps spread the moves over about 550 ms of uptime (5 x 110), so each move is
            // stamped later than the one before.
            Thread.sleep(110);
        }
        send(a.entitiesView, MotionEvent.ACTION_UP, x + 200, y + 200);
    }

    @Test
    public void detectPlaceDragAndPreview() throws Exception {
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class).setup().get();
        // Two strokes are drawn as x,y pairs, and the count argument is the number of pairs (6
        // floats make 3 pairs, 4 make 2). The first stroke has negative x and positive y, the
        // second positive x and negative y, so they lie apart and are expected to count as two
        // objects.
        NorteMexNative.glSetPaintTexture(null, false, 10f, 0);
        NorteMexNative.glDrawPaint(new float[]{-0.8f, 0.8f, -0.6f, 0.6f, -0.5f, 0.7f}, 3, 0f);
        NorteMexNative.glDrawPaint(new float[]{0.4f, -0.4f, 0.6f, -0.6f}, 2, 0f);

        a.findViewById(R.id.iv_animate_object).performClick();
        // The click queues its work on the main looper, and idling runs that work before the
        // object count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.objectImageList.getObjectList().size());
        // The six action cards hold their GIFs.
        ObjectAnimateMenu menu = (ObjectAnimateMenu) a.objectAnimateMenuContainer;
        assertEquals(6, menu.gifByViewId.size());

        // Detection selects the first object, which is placed on the board as a sticker.
        RangeSelectable selected = a.selectedEntity;
        assertTrue(selected instanceof StickerItemView);
        StickerItemView sticker = (StickerItemView) selected;
        // The placed sticker must be a child of entitiesView, the same view that drag sends its
        // touches to.
        assertTrue(a.entitiesView.indexOfChild(sticker) >= 0);
        // With nothing recorded yet, the preview opens no dialog.
        menu.showGifPreview();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("GifPreviewDialogFragment"));

        // The rotate card is chosen before the drag, and afterwards exactly one action is
        // expected, with 1 among its extraActions.
        menu.findViewById(R.id.iv_animate_type_rotate_1).performClick();
        // The centre x is read before the drag so that the 200 px move to the right can be seen as
        // a larger value afterwards.
        double startX = sticker.center.x;
        drag(a, sticker);
        assertTrue(sticker.center.x > startX);
        assertEquals(1, menu.actions.size());
        assertTrue(menu.actions.get(0).extraActions.contains(1));

        // The second object, picked from the list, is squeezed along its own track.
        a.objectImageList.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The item click does its selection through queued work, so the looper is idled before
        // selectedEntity is read and cast.
        shadowOf(Looper.getMainLooper()).idle();
        StickerItemView second = (StickerItemView) a.selectedEntity;
        assertTrue(second != sticker);
        menu.findViewById(R.id.iv_animate_type_squeeze_1).performClick();
        drag(a, second);
        // Each drag on a different sticker adds its own track, so two actions are expected.
        assertEquals(2, menu.actions.size());

        // The DCIM folder is resolved before the preview so the PNG written during the preview can
        // be listed afterwards.
        File dcim = new File(StorageUtil.getDcimPath(a));
        menu.showGifPreview();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview counts both tracks' frames and reaches success: the GIF holds them all.
        GifPreviewDialogFragment preview = (GifPreviewDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("GifPreviewDialogFragment");
        assertEquals(Boolean.TRUE, preview.publishAllowed);
        // animationMode must equal the GIF's frame count, which covers both recorded tracks.
        assertEquals(preview.animationMode, ((GifDrawable) preview.previewImage.getDrawable()).getNumberOfFrames());
        // The gated PNG export (a free daily export) writes the still picture too.
        File[] pngs = dcim.listFiles((d, n) -> n.endsWith(".png"));
        // listFiles returns null when the folder is missing, and that case fails here just as an
        // empty folder does.
        assertFalse(pngs == null || pngs.length == 0);

        preview.getDialog().findViewById(R.id.btn_gif).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is the success string followed directly by the saved file's path, with no
        // separator between them.
        assertEquals(a.getString(R.string.dialog_save_succeed) + preview.filePath, ShadowToast.getTextOfLatestToast());
        // A non-empty file at filePath shows that the save wrote data and did not only show the
        // toast.
        assertTrue(new File(preview.filePath).length() > 0);
    }

    @Test
    public void stickerFromTheCropDialogJoinsTheListAndTheBoard() throws Exception {
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class).setup().get();
        // No strokes are drawn in this test, so the single object expected later can only come
        // from the crop dialog.
        a.enterObjectAnimateMode();
        shadowOf(Looper.getMainLooper()).idle();
        File img = new File(a.getCacheDir(), "pick.png");
        // A solid cyan 120x80 PNG is written to the cache folder so the dialog has a real file URI
        // to load.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.CYAN);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment dialog =
                new com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment();
        dialog.setImageUri(android.net.Uri.fromFile(img));
        // A PaintToolListener bound to the activity receives the confirmed crop. The test expects
        // the sticker to be saved under a stickers folder and added to both the object list and
        // the board.
        dialog.setCallback(new app.handler.PaintToolListener(a));
        dialog.show(a.getSupportFragmentManager(), "sticker_crop_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is shown and the looper idled first, so btnConfirm exists before it is
        // clicked.
        dialog.btnConfirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<com.brarorio.nortemex.object.DetectObjectInfo> objects = a.objectImageList.getObjectList();
        assertEquals(1, objects.size());
        assertTrue(objects.get(0).imgFilePath.contains("/stickers/sticker_"));
        assertTrue(new File(objects.get(0).imgFilePath).exists());
        assertTrue(a.selectedEntity instanceof StickerItemView);
    }
}

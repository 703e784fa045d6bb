package com.brarorio.nortemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import overlay.RangeSelectable;
import overlay.StickerItemView;

/** The board's object-animate mode as the animate button runs it: detect, place, drag, cards, preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimateModeBoardTest {

    @Before
    public void resetRenderer() {
        ShadowNorteMexNative.reset();
    }

    private static void send(android.view.View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void detectPlaceDragAndPreview() throws Exception {
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class).setup().get();
        NorteMexNative.glSetPaintTexture(null, false, 10f, 0);
        NorteMexNative.glDrawPaint(new float[]{-0.8f, 0.8f, -0.6f, 0.6f, -0.5f, 0.7f}, 3, 0f);

        a.enterObjectAnimateMode();
        a.objectImageList.detectObjects();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.objectImageList.getObjectList().size());

        // Detection selects the first object, which is placed on the board as a sticker.
        RangeSelectable selected = a.selectedEntity;
        assertTrue(selected instanceof StickerItemView);
        StickerItemView sticker = (StickerItemView) selected;
        assertTrue(a.entitiesView.indexOfChild(sticker) >= 0);

        ObjectAnimateMenu menu = (ObjectAnimateMenu) a.objectAnimateMenuContainer;
        menu.findViewById(R.id.iv_animate_type_rotate_1).performClick();
        float x = sticker.getX() + sticker.getWidth() / 2f;
        float y = sticker.getY() + sticker.getHeight() / 2f;
        double startX = sticker.center.x;
        send(a.entitiesView, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            send(a.entitiesView, MotionEvent.ACTION_MOVE, x + i * 40, y + i * 40);
            Thread.sleep(110);
        }
        send(a.entitiesView, MotionEvent.ACTION_UP, x + 200, y + 200);
        assertTrue(sticker.center.x > startX);
        assertEquals(1, menu.actions.size());
        assertTrue(menu.actions.get(0).extraActions.contains(1));

        File dcim = new File(StorageUtil.getDcimPath(a));
        menu.showGifPreview();
        shadowOf(Looper.getMainLooper()).idle();
        File[] gifs = dcim.listFiles((d, n) -> n.endsWith(".gif"));
        assertFalse(gifs == null || gifs.length == 0);
        // The gated PNG export (a free daily export) writes the still picture too.
        File[] pngs = dcim.listFiles((d, n) -> n.endsWith(".png"));
        assertFalse(pngs == null || pngs.length == 0);
    }

    @Test
    public void stickerFromTheCropDialogJoinsTheListAndTheBoard() throws Exception {
        NorteMexActivity a = Robolectric.buildActivity(NorteMexActivity.class).setup().get();
        a.enterObjectAnimateMode();
        shadowOf(Looper.getMainLooper()).idle();
        File img = new File(a.getCacheDir(), "pick.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.CYAN);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(img)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment dialog =
                new com.brarorio.nortemex.widget.dialog.StickerCropDialogFragment();
        dialog.setImageUri(android.net.Uri.fromFile(img));
        dialog.setCallback(new app.handler.PaintToolListener(a));
        dialog.show(a.getSupportFragmentManager(), "sticker_crop_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.btnConfirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<com.brarorio.nortemex.object.DetectObjectInfo> objects = a.objectImageList.getObjectList();
        assertEquals(1, objects.size());
        assertTrue(objects.get(0).imgFilePath.contains("/stickers/sticker_"));
        assertTrue(new File(objects.get(0).imgFilePath).exists());
        assertTrue(a.selectedEntity instanceof StickerItemView);
    }
}

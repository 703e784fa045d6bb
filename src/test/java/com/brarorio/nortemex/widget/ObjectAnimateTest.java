/*
 * Exercises the object-animate pieces against ShadowNorteMexNative. Strokes drawn through
 * NorteMexNative are what ObjectImageListView detects or clips into objects. A dragged
 * StickerItemView reports its track to ObjectAnimateMenu as an ObjectActionInfo, which is then
 * rendered to PNG and GIF. ImageSaveTask from FloatingWindowService writes into the DCIM folder.
 * The shadow's fields are static, so setUp resets them and fixes the canvas at 400x600 before
 * every test.
 */
package com.brarorio.nortemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.floatview.FloatingWindowService;
import com.brarorio.nortemex.floatview.ImageSaveTask;
import com.brarorio.nortemex.object.DetectObjectInfo;
import com.brarorio.nortemex.object.ObjectActionInfo;
import com.brarorio.nortemex.stubs.ObjectRenderStandIn;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import overlay.CirclePoint;
import overlay.EntitiesView;
import overlay.LayoutSize;
import overlay.StickerItemView;

/** Object-animate mode pieces: detection list, sticker drag recording, object exports, float save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectAnimateTest {
    private Context context;

    @Before
    public void setUp() {
        // The reset comes first because the shadow's fields are static and shared across tests.
        // The 400x600 canvas then matches the size the views below are laid out at.
        ShadowNorteMexNative.reset();
        context = RuntimeEnvironment.getApplication();
        ShadowNorteMexNative.canvasWidth = 400;
        ShadowNorteMexNative.canvasHeight = 600;
    }

    /** Two separate strokes (GL space) in the stand-in renderer. */
    private void drawTwoObjects() {
        // The first stroke has 3 vertices (6 floats) near the top-left of GL space and the second
        // has 2 vertices (4 floats) near the bottom-right, far enough apart to count as two
        // objects.
        NorteMexNative.glSetPaintTexture(null, false, 10f, 0);
        NorteMexNative.glPaintColor(1f, 1f, 0f, 0f);
        NorteMexNative.glDrawPaint(new float[]{-0.8f, 0.8f, -0.6f, 0.6f, -0.5f, 0.7f}, 3, 0f);
        NorteMexNative.glPaintColor(1f, 0f, 0f, 1f);
        NorteMexNative.glDrawPaint(new float[]{0.4f, -0.4f, 0.6f, -0.6f}, 2, 0f);
    }

    @Test
    public void detectionFillsTheObjectList() {
        drawTwoObjects();
        ObjectImageListView list = new ObjectImageListView(context, null);
        // Detection results are posted back, so the list is read only after the main looper idles.
        // getObjectList holds just the detected objects, while the adapter carries one extra
        // placeholder row.
        list.detectObjects();
        shadowOf(Looper.getMainLooper()).idle();
        List<DetectObjectInfo> objects = list.getObjectList();
        assertEquals(2, objects.size());
        for (DetectObjectInfo info : objects) {
            assertTrue(new File(info.imgFilePath).exists());
            assertTrue(info.id != 0);
        }
        // The last row is the "+" placeholder.
        assertEquals(0, list.adapter.getItems().get(list.adapter.getItems().size() - 1).id);
    }

    @Test
    public void manualClipAddsOneObject() {
        drawTwoObjects();
        ObjectImageListView list = new ObjectImageListView(context, null);
        // Clearing the list first leaves only what the clip adds. Under the usual mapping of GL
        // space onto the 400x600 canvas, the first stroke sits around x 40..100, y 60..120, inside
        // this rect. The second sits around x 280..320, y 420..480, outside it, so one object
        // results.
        list.setObjectList(null);
        list.clipObjects(new Rect(0, 0, 200, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getObjectList().size());
    }

    /**
     * Builds a one-pointer event stamped with the current uptime, dispatches it and then recycles
     * it, since obtained events come from a shared pool.
     */
    private static void send(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggingAStickerRecordsATrackThatReachesThePngExport() throws Exception {
        File img = new File(context.getCacheDir(), "sticker.png");
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(img)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ObjectAnimateMenu menu = new ObjectAnimateMenu(context, null);
        EntitiesView entities = new EntitiesView(context);
        FrameLayout root = new FrameLayout(context);
        root.addView(entities, new FrameLayout.LayoutParams(400, 600));

        // The sticker starts centred at (100, 100), where the drag below goes down. Its object id
        // 7 is what the recorded action must carry, and the menu as delegate is where the finished
        // track is collected.
        StickerItemView sticker = new StickerItemView(context, new CirclePoint(100, 100));
        sticker.ownerId = 1;
        sticker.layoutSize = new LayoutSize(80, 80);
        sticker.setObjectId(7);
        sticker.setImagePath(img.getAbsolutePath());
        sticker.stickerBitmap = bmp;
        sticker.setDelegate(menu);
        sticker.updateLayout();
        entities.addView(sticker);
        // Measuring and laying out the root gives the entities view its 400x600 bounds, which
        // touch dispatch needs before it can reach the sticker.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 600);

        // A rotate card is chosen, then the sticker is dragged.
        menu.findViewById(com.brarorio.nortemex.R.id.iv_animate_type_rotate_1).performClick();
        send(entities, MotionEvent.ACTION_DOWN, 100, 100);
        // Six moves of (40, 30) each take the finger from (100, 100) to (340, 280), where it
        // lifts, so the sticker must end right of where it started.
        for (int i = 1; i <= 6; i++) {
            send(entities, MotionEvent.ACTION_MOVE, 100 + i * 40, 100 + i * 30);
            Thread.sleep(110);
        }
        send(entities, MotionEvent.ACTION_UP, 340, 280);

        assertEquals(1, menu.actions.size());
        ObjectActionInfo action = menu.actions.get(0);
        assertEquals(7, action.id);
        assertTrue(action.movedPoints.size() >= 6);
        // The rotate card clicked before the drag shows up as extra action 1.
        assertTrue(action.extraActions.contains(1));
        assertTrue(sticker.center.x > 100);

        File png = new File(context.getCacheDir(), "objects_export.png");
        assertTrue(ObjectRenderStandIn.drawObjectsToPng(png.getAbsolutePath(), 0.5f,
                new ObjectActionInfo[]{action}, null));
        assertTrue(png.length() > 0);
        File gif = new File(context.getCacheDir(), "objects_track.gif");
        final int[] last = {0};
        assertTrue(ObjectRenderStandIn.drawObjectsTrack(gif.getAbsolutePath(), 2, 16, 0.25f, 0,
                new ObjectActionInfo[]{action}, p -> last[0] = p));
        assertTrue(gif.length() > 0);
        // The last progress value the GIF render reports must be half the recorded point count
        // plus one; with 12 points that is 7.
        assertEquals(action.movedPoints.size() / 2 + 1, last[0]);
    }

    @Test
    public void floatingServiceStartsAndItsSaveWritesAFile() throws Exception {
        // create() runs the service's onCreate, which must already have made the floating button.
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class).create().get();
        assertNotNull(service.floatingButton);
        File styled = new File(context.getCacheDir(), "styled.png");
        Bitmap bmp = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(styled)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The save reads the source bitmap and the styled file's path from these fields. run()
        // executes it on the test thread, so the file exists before the folder is listed below.
        service.sourceBitmap = bmp;
        service.styledImagePath = styled.getAbsolutePath();
        new ImageSaveTask(service, false).run();
        File dcim = new File(app.core.StorageUtil.getDcimPath(service));
        // listFiles returns null when the folder does not exist, hence the null check before
        // requiring at least one NorteMex_*.png.
        File[] saved = dcim.listFiles((d, name) -> name.startsWith("NorteMex_") && name.endsWith(".png"));
        assertNotNull(saved);
        assertFalse(saved.length == 0);
    }
}

/*
 * Feeds synthetic touches to a TouchView tied to a WhiteboardTextureView. It checks, through the
 * pen list and ShadowNorteMexNative's static counters and stroke list, how strokes are recorded,
 * undone, redone, replayed, erased, cleared and saved. The board reports whether it has strokes to
 * undo and to redo through the status callback captured in lastStatus. Both views are laid out at
 * 400x600, and the shared BrushDefaults config is switched for eraser strokes and set back
 * afterwards.
 */
package com.brarorio.nortemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import brush.BrushDefaults;

import com.brarorio.nortemex.NorteMexNative;
import com.brarorio.nortemex.paint.BrushInfoConfig;
import com.brarorio.nortemex.stubs.ShadowNorteMexNative;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stroke.BrushStroke;

/** Board drawing path: TouchView sorts touches, WhiteboardTextureView records and replays strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardTouchTest {
    private WhiteboardTextureView board;
    private TouchView touch;
    private BrushInfoConfig config;
    /**
     * Index 0 holds the latest hasPen flag and index 1 the latest hasBackPen flag from the board's
     * status callback. The undo and redo test shows they follow whether undo and redo are
     * possible.
     */
    private final boolean[] lastStatus = new boolean[2];

    @Before
    public void setUp() {
        ShadowNorteMexNative.reset();
        Context context = RuntimeEnvironment.getApplication();
        board = new WhiteboardTextureView(context);
        touch = new TouchView(context);
        // Both views get the same 400x600 bounds, the space in which the touch coordinates below
        // are given.
        for (View v : new View[]{board, touch}) {
            v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 400, 600);
        }
        // BrushDefaults.config is one shared object, so any test that switches outType to 1 for an
        // eraser stroke sets it back to 0. Setting 0 here also covers a value left over from an
        // earlier test.
        config = BrushDefaults.config;
        config.outType = 0;
        board.init(touch, (hasPen, hasBackPen) -> {
            lastStatus[0] = hasPen;
            lastStatus[1] = hasBackPen;
        }, config);
        // Starts each test from an empty board, with no strokes on the native side or in the pen
        // list.
        board.glClearDataAll();
    }

    private void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        touch.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Goes down at (x0, y0), makes six moves of (30, 25), then lifts at (x0 + 180, y0 + 150), the
     * same spot as the last move; from (40, 60) that ends at (220, 210).
     */
    private void stroke(float x0, float y0) {
        send(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 6; i++) {
            send(MotionEvent.ACTION_MOVE, x0 + i * 30, y0 + i * 25);
        }
        send(MotionEvent.ACTION_UP, x0 + 180, y0 + 150);
    }

    @Test
    public void strokeIsRecordedAndUndoRedoMoveIt() {
        stroke(40, 60);
        assertEquals(1, board.getPenList().size());
        assertTrue(ShadowNorteMexNative.drawPaintCalls > 0);
        BrushStroke stored = board.getPenList().peek();
        assertNotNull(stored.brushConfig);
        assertTrue(stored.brushConfig.vertexCount > 0);
        // The stored points are x, y pairs in GL space, hence twice the vertex count, with every
        // value within -1 to 1.
        assertEquals(stored.brushConfig.vertexCount * 2, stored.brushConfig.points.length);
        for (float p : stored.brushConfig.points) {
            assertTrue(p >= -1f && p <= 1f);
        }
        assertTrue(lastStatus[0]);

        // Undo leaves nothing to undo but one stroke to redo, and redo flips both flags back.
        board.undo();
        assertEquals(0, board.getPenList().size());
        assertFalse(lastStatus[0]);
        assertTrue(lastStatus[1]);

        board.redo();
        assertEquals(1, board.getPenList().size());
        assertTrue(lastStatus[0]);
        assertFalse(lastStatus[1]);
    }

    @Test
    public void eraserStrokesAreStoredAndReplayed() {
        stroke(40, 60);
        config.outType = 1;
        stroke(60, 80);
        config.outType = 0;
        assertEquals(2, board.getPenList().size());
        // peek must give the second, eraser stroke. Replaying through drawAllData then sends both
        // strokes to the native side in order, with the second marked as eraser.
        assertEquals(1, board.getPenList().peek().brushConfig.outType);
        board.drawAllData();
        assertEquals(2, ShadowNorteMexNative.strokes.size());
        assertTrue(ShadowNorteMexNative.strokes.get(1).eraser);
    }

    @Test
    public void backgroundEraserStrokeIsSyncedNotStored() {
        // With the background eraser active, the eraser stroke is synced to the native background
        // instead of being added to the pen list.
        board.setBgEraserActive(true);
        config.outType = 1;
        stroke(40, 60);
        config.outType = 0;
        assertEquals(0, board.getPenList().size());
        assertTrue(ShadowNorteMexNative.bgEraserSyncCount > 0);
    }

    @Test
    public void secondFingerEntersPanModeUntilCancelled() {
        boolean[] pan = new boolean[1];
        board.setOnPanModeChanged(mode -> {
            pan[0] = mode;
            // The listener is a Kotlin function type, so the Java lambda has to return Unit.
            return kotlin.Unit.INSTANCE;
        });
        long now = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, 100, 100);
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 100;
        coords[1].x = 200;
        coords[1].y = 200;
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action adds a second finger at
        // (200, 200) while the first is still down at (100, 100). That turns on pan mode, and the
        // first finger's touch is not stored as a stroke.
        MotionEvent two = MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        touch.dispatchTouchEvent(two);
        assertTrue(touch.getPanMode());
        assertTrue(pan[0]);
        assertTrue(board.isPanMode());
        assertEquals(0, board.getPenList().size());
        // Leaving pan mode through the board also clears the touch view's pan mode and notifies
        // the listener with false.
        board.exitPanMode();
        assertFalse(touch.getPanMode());
        assertFalse(pan[0]);
    }

    @Test
    public void clearAllEmptiesTheBoard() {
        stroke(40, 60);
        stroke(80, 90);
        board.glClearDataAll();
        assertEquals(0, board.getPenList().size());
        assertEquals(0, ShadowNorteMexNative.strokes.size());
        assertFalse(lastStatus[0]);
    }

    @Test
    public void standInSavesImagesAndAnswersCallbacks() throws Exception {
        stroke(40, 60);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File png = new File(dir, "board.png");
        boolean[] called = new boolean[1];
        // The callback must have run by the time glSave returns.
        NorteMexNative.glSave(0, png.getAbsolutePath(), () -> called[0] = true);
        assertTrue(called[0]);
        assertTrue(png.length() > 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size. The size shows the save uses the 720x1280
        // canvas render size, not the 400x600 views.
        o.inJustDecodeBounds = true;
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        assertEquals(720, o.outWidth);
        assertEquals(1280, o.outHeight);
        assertTrue(NorteMexNative.nativeIsEngineReady());
        int[] size = NorteMexNative.getCanvasRenderSize();
        assertEquals(720, size[0]);
        assertEquals(1280, size[1]);
    }
}

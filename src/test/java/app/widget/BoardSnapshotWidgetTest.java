/*
 * Follows one board snapshot from upload to the home-screen widget against the local test server.
 * The uploader stores a PNG under a unique token, the online manager loads that board as a draft
 * and makes it public, and a widget instance is created. BoardWidgetUpdater.refreshWidgets then
 * writes the fetched frame to files/snap_widget/<token> and stores its ETag. A second refresh must
 * not rewrite the deleted file. Both executors are drained by submitting an empty task and waiting
 * on it.
 */
package app.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import app.handlers.SaveResultRunnable;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.data.MultiActionRunnable;
import com.brarorio.nortemex.data.PaintOnlineManager;
import com.brarorio.nortemex.widget.board.BoardWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import publish.BoardSnapshotUploader;

/** A board snapshot uploaded by the online board is what the pinned-board widget fetches (ETag: unchanged = not refetched). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardSnapshotWidgetTest {

    @Test
    public void uploadedSnapshotReachesWidgetWithEtag() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run its own board token on the server.
        String token = "snapw" + System.nanoTime();
        Bitmap bmp = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF00897B);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);

        // The uploader's run (kind 0) as the snapshot bridge queues it.
        BoardSnapshotUploader uploader = new BoardSnapshotUploader(null, null);
        new SaveResultRunnable(uploader, token, png.toByteArray(), false).run();
        // lastSha is set once the upload run completes.
        assertNotNull(uploader.lastSha);

        // A pinned board with that token and one widget instance.
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        // Clearing the drafts makes the loaded board the only one, at index 0.
        manager.drafts.clear();
        manager.executor.execute(new MultiActionRunnable(manager, app, BuildConfig.MP_WBO_BASE + "/boards/" + token, 1));
        // The empty task is a barrier behind the queued draft load, bounded to 10 seconds, and the
        // idle then runs any main-thread follow-up.
        manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Making the draft public returns 1 here.
        assertEquals(1, manager.setDraftPublic(app, manager.drafts.get(0).id, true));
        BoardWidgetUpdater.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(AppWidgetManager.getInstance(app)).createWidgets(BoardWidgetProvider.class, R.layout.board_widget, 1);
        // The provider's own update refreshes on the updater's executor: let it finish first.
        BoardWidgetUpdater.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The provider's own refresh may already have fetched and stored an ETag, so both are
        // cleared to make the explicit refresh below start from nothing.
        app.getSharedPreferences("board_widget", Context.MODE_PRIVATE).edit().clear().commit();
        new File(new File(app.getFilesDir(), "snap_widget"), token).delete();

        BoardWidgetUpdater.refreshWidgets(app);
        File frame = new File(new File(app.getFilesDir(), "snap_widget"), token);
        // The stored frame equals the decoded snapshot, not the raw PNG bytes that were uploaded.
        assertArrayEquals(BoardSnapshotUploader.decodeSnapshot(png.toByteArray()), Files.readAllBytes(frame.toPath()));
        // The ETag is stored under "etag_" plus the token, which the second refresh sends back.
        assertNotNull(app.getSharedPreferences("board_widget", Context.MODE_PRIVATE).getString("etag_" + token, null));

        // Same snapshot: the stored ETag gets 304 and nothing is rewritten.
        frame.delete();
        BoardWidgetUpdater.refreshWidgets(app);
        assertFalse(frame.exists());
    }
}

/*
 * Exercises the drafts screen and the online boards list against real files in the app's files
 * folder. The PaintOnlineManager.INSTANCE and PaintDraftManager.INSTANCE singletons are shared by
 * every test in the JVM. Both managers keep drafts in memory and as JSON under files/unknown, and
 * setUp wipes the folder and both lists so each test starts empty. Manager work runs on each
 * manager's executor, so drain waits for queued executor work and then idles the main looper
 * before checks. Board widgets are read through BoardWidgetFactory and BoardWidgetProvider, whose
 * work runs on BoardWidgetUpdater.executor.
 */
package com.brarorio.nortemex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.RecyclerView;

import app.widget.BoardWidgetFactory;
import app.widget.BoardWidgetUpdater;

import com.brarorio.nortemex.BuildConfig;
import com.brarorio.nortemex.activity.PaintDraftActivity;
import com.brarorio.nortemex.activity.PaintOnlineActivity;
import com.brarorio.nortemex.activity.PaintOnlineWebviewActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import paint.ui.PaintDraftClickListener;
import paint.ui.PaintDraftViewHolder;

/** Drafts screen (list, copy, delete, clear) and online boards (add, pin, widget snapshot, delete). */
@RunWith(RobolectricTestRunner.class)
public class DraftsAndBoardsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Files are wiped before the lists are cleared, so a later reload cannot bring back drafts
        // left by an earlier test.
        PaintOnlineManager.deleteRecursively(app.getFilesDir());
        PaintOnlineManager.INSTANCE.drafts.clear();
        PaintDraftManager.INSTANCE.drafts.clear();
    }

    /**
     * An empty task is submitted and its future awaited. This acts as a barrier only if the
     * executor runs tasks in order. The 10-second timeout makes a stuck task fail the test instead
     * of hanging it.
     */
    private static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parent folders are created first, then an 8x6 single-colour PNG is written, which is enough
     * for code that decodes thumbnails or snapshots.
     */
    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void addLinkListPinWidgetAndDelete() throws Exception {
        String url = BuildConfig.MP_WBO_BASE + "/boards/abc123";
        // Only URLs under MP_WBO_BASE count as boards, and the same path on another host is
        // rejected.
        assertTrue(PaintOnlineManager.isOnlineBoardUrl(url));
        assertFalse(PaintOnlineManager.isOnlineBoardUrl("https://example.com/boards/abc123"));
        assertTrue(PaintOnlineManager.isAnonymousBoardUrl(BuildConfig.MP_WBO_BASE + "/boards/anonymous"));

        // Add-link sheet path: MultiActionRunnable mode 1 on the manager's executor.
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        manager.executor.execute(new MultiActionRunnable(manager, app, url, 1));
        drain(manager.executor);
        // The in-memory list is cleared after the add, so the later count of 1 can only come from
        // reloading the saved JSON.
        manager.drafts.clear();

        // List screen: reload from disk (mode 2) shows the board with its URL in meta.message.
        PaintOnlineActivity activity = Robolectric.buildActivity(PaintOnlineActivity.class).setup().get();
        // Creating the activity starts the reload on the executor, so the executor is drained
        // before the lists and the skeleton view are checked.
        drain(manager.executor);
        assertEquals(1, manager.drafts.size());
        PaintOnlineInfo info = manager.drafts.get(0);
        assertEquals(url, info.meta.message);
        assertEquals(1, activity.adapter.items.size());
        assertEquals(View.GONE, activity.skeletonView.getVisibility());

        // Pin (publish) it; the widget factory then lists its snapshot.
        assertEquals(1, manager.setDraftPublic(app, info.id, true));
        // The widget updater has its own executor, and it is drained after the pin.
        drain(BoardWidgetUpdater.executor);
        // The snapshot file is named after the last URL path segment, abc123, and sits in
        // snap_widget.
        writePng(new File(new File(app.getFilesDir(), "snap_widget"), "abc123"));
        BoardWidgetFactory factory = new BoardWidgetFactory(app);
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews views = factory.getViewAt(0);
        assertNotNull(views);

        // Delete through the manager (ClearListener's call): entry and JSON go away.
        manager.deleteDraftInfoById(app, info.id);
        assertTrue(manager.drafts.isEmpty());
        // PaintFileFilter(1) is the filter used for board JSON in these tests, as
        // PaintFileFilter(0) is for drafts. A null listing (no folder) counts as zero.
        File[] left = new File(app.getFilesDir(), "unknown").listFiles(new PaintFileFilter(1));
        assertEquals(0, left == null ? 0 : left.length);
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
    }

    @Test
    public void webViewBackSavesOneEntryAndNoneWithoutUrl() throws Exception {
        PaintOnlineWebviewActivity activity = Robolectric.buildActivity(PaintOnlineWebviewActivity.class).setup().get();
        // Page never loaded: back saves nothing.
        activity.boardUrl = null;
        activity.onBackPressed();
        drain(PaintOnlineManager.INSTANCE.executor);
        assertTrue(PaintOnlineManager.INSTANCE.drafts.isEmpty());

        // A second activity with a board URL set directly must save exactly one entry on back,
        // with that URL kept in meta.message.
        PaintOnlineWebviewActivity second = Robolectric.buildActivity(PaintOnlineWebviewActivity.class).setup().get();
        second.boardUrl = BuildConfig.MP_WBO_BASE + "/boards/zzz999";
        second.onBackPressed();
        drain(PaintOnlineManager.INSTANCE.executor);
        assertEquals(1, PaintOnlineManager.INSTANCE.drafts.size());
        assertEquals(second.boardUrl, PaintOnlineManager.INSTANCE.drafts.get(0).meta.message);
    }

    @Test
    public void draftsListCopyDeleteAndClear() throws Exception {
        File unknown = new File(app.getFilesDir(), "unknown");
        // The thumbnail lives under unknown/thumb, and its path goes into the draft JSON so the
        // later copy and delete steps can be checked against it.
        File thumb = new File(unknown, "thumb/1000.png");
        writePng(thumb);
        PaintDraftInfo original = new PaintDraftInfo();
        original.updateTime = "101010-01012020";
        original.thumbImagePath = thumb.getPath();
        unknown.mkdirs();
        // Draft files are named paint_draft_ plus updateTime plus .json, the same pattern used
        // below to read the copy back.
        try (FileOutputStream out = new FileOutputStream(new File(unknown, "paint_draft_" + original.updateTime + ".json"))) {
            out.write(new Gson().toJson(original).getBytes("UTF-8"));
        }

        PaintDraftActivity activity = Robolectric.buildActivity(PaintDraftActivity.class).setup().get();
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(1, PaintDraftManager.INSTANCE.drafts.size());
        assertEquals(1, activity.adapter.drafts.size());

        // Copy (action 1): the copy gets its own identity and its own JSON.
        RecyclerView grid = activity.recyclerView;
        // RecyclerView creates view holders only after measure and layout. An exact 600x800 size
        // gives position 0 a holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        PaintDraftViewHolder holder = (PaintDraftViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertNotNull(holder);
        // The listener is built with the holder, position 0 and action 1, then invoked directly.
        // The copy is expected at index 0, ahead of the original.
        new PaintDraftClickListener(holder, 0, 1).onClick(holder.copyButton);
        assertEquals(2, PaintDraftManager.INSTANCE.drafts.size());
        PaintDraftInfo copy = PaintDraftManager.INSTANCE.drafts.get(0);
        // A distinct updateTime and thumbnail path keep the copy's files apart from the
        // original's. The JSON read back from disk must carry the copy's own id.
        assertNotEquals(original.updateTime, copy.updateTime);
        assertNotEquals(original.thumbImagePath, copy.thumbImagePath);
        PaintDraftInfo copyOnDisk = new Gson().fromJson(new String(java.nio.file.Files.readAllBytes(
                new File(unknown, "paint_draft_" + copy.updateTime + ".json").toPath()), "UTF-8"), PaintDraftInfo.class);
        assertEquals(copy.id, copyOnDisk.id);

        // Delete the copy (action 2): the original's thumbnail stays.
        new PaintDraftClickListener(holder, 0, 2).onClick(holder.deleteButton);
        assertEquals(1, PaintDraftManager.INSTANCE.drafts.size());
        assertTrue(thumb.exists());
        assertEquals(1, activity.adapter.drafts.size());
    }

    @Test
    public void anEmptyOrCutShortDraftFileIsSkipped() throws Exception {
        File unknown = new File(app.getFilesDir(), "unknown");
        unknown.mkdirs();
        // Of the three files, one is valid JSON, one is empty and one stops mid-object. Only the
        // valid one may load, and the failed parses must not stop it from loading.
        String[][] files = {{"101010-01012020", "{\"updateTime\":\"101010-01012020\"}"},
                {"111111-01012020", ""}, {"121212-01012020", "{\"updateTime\":"}};
        for (String[] f : files) {
            try (FileOutputStream out = new FileOutputStream(new File(unknown, "paint_draft_" + f[0] + ".json"))) {
                out.write(f[1].getBytes("UTF-8"));
            }
        }
        PaintDraftActivity activity = Robolectric.buildActivity(PaintDraftActivity.class).setup().get();
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(1, activity.adapter.drafts.size());
    }

    @Test
    public void clearAllOnlineBoardsEmptiesTheList() throws Exception {
        PaintOnlineManager manager = PaintOnlineManager.INSTANCE;
        // upsertDraft is called directly rather than on the executor, so both boards are in the
        // list straight away.
        manager.upsertDraft(app, BuildConfig.MP_WBO_BASE + "/boards/one111", "", null);
        manager.upsertDraft(app, BuildConfig.MP_WBO_BASE + "/boards/two222", "", null);
        assertEquals(2, manager.drafts.size());
        Context ctx = app;
        // The list is cleared in memory before TaskRunnable runs, and the check afterwards looks
        // only at disk, where no board JSON may remain.
        manager.drafts.clear();
        manager.executor.execute(new TaskRunnable(manager, ctx));
        drain(manager.executor);
        File[] left = new File(app.getFilesDir(), "unknown").listFiles(new PaintFileFilter(1));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void applyDraftOpensTheBoardWithItsStrokes() throws Exception {
        File unknown = new File(app.getFilesDir(), "unknown");
        unknown.mkdirs();
        PaintDraftInfo draft = new PaintDraftInfo();
        draft.updateTime = "111111-02022021";
        // Two empty strokes are enough because applying the draft is checked by stroke count, not
        // by content.
        draft.paintInfo.penList.add(new stroke.BrushStroke());
        draft.paintInfo.penList.add(new stroke.BrushStroke());
        try (FileOutputStream out = new FileOutputStream(new File(unknown, "paint_draft_" + draft.updateTime + ".json"))) {
            out.write(new Gson().toJson(draft).getBytes("UTF-8"));
        }
        PaintDraftActivity activity = Robolectric.buildActivity(PaintDraftActivity.class).setup().get();
        drain(PaintDraftManager.INSTANCE.executor);
        RecyclerView grid = activity.recyclerView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        PaintDraftViewHolder holder = (PaintDraftViewHolder) grid.findViewHolderForAdapterPosition(0);
        // Tapping the draft asks first. The positive button must start NorteMexActivity with the
        // draft's strokes in AppGlobals.pens and its id in lastDraftId.
        holder.view.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.brarorio.nortemex.activity.NorteMexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, AppGlobals.pens.size());
        assertEquals(draft.id, AppGlobals.lastDraftId);
        // Applying keeps the draft on disk and in the list.
        assertEquals(1, PaintDraftManager.INSTANCE.drafts.size());
        assertTrue(new File(unknown, "paint_draft_" + draft.updateTime + ".json").exists());
    }

    @Test
    public void settingsLinksOpenTheWebPage() {
        com.brarorio.nortemex.activity.MagicSettingActivity activity =
                Robolectric.buildActivity(com.brarorio.nortemex.activity.MagicSettingActivity.class).setup().get();
        // The privacy link must open SimpleWebviewActivity with MP_PRIVACY_MAIN_URL as data, and
        // that activity is then built from the captured intent.
        activity.findViewById(com.brarorio.nortemex.R.id.about_privacy).performClick();
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.brarorio.nortemex.activity.SimpleWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BuildConfig.MP_PRIVACY_MAIN_URL, next.getDataString());
        Robolectric.buildActivity(com.brarorio.nortemex.activity.SimpleWebviewActivity.class, next).setup();
        activity.findViewById(com.brarorio.nortemex.R.id.contact_us).performClick();
        android.content.Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
    }

    @Test
    public void addLinkSheetRejectsOtherUrlsAndOpensBoards() throws Exception {
        PaintOnlineActivity activity = Robolectric.buildActivity(PaintOnlineActivity.class).setup().get();
        drain(PaintOnlineManager.INSTANCE.executor);
        // onPasteLink shows a fragment tagged online_add_link, and idling lets the fragment
        // transaction run before the lookup.
        activity.onPasteLink();
        shadowOf(Looper.getMainLooper()).idle();
        com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment sheet =
                (com.brarorio.nortemex.widget.dialog.OnlineAddLinkDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("online_add_link");
        assertNotNull(sheet);
        // A URL on another host shows badView on submit. A board URL shows okView as soon as it is
        // typed, before any submit.
        sheet.inputField.setText("https://example.com/other");
        sheet.submitLink();
        assertEquals(View.VISIBLE, sheet.badView.getVisibility());
        String url = BuildConfig.MP_WBO_BASE + "/boards/link42";
        sheet.inputField.setText(url);
        assertEquals(View.VISIBLE, sheet.okView.getVisibility());
        // A valid link is saved as a board and also opened in PaintOnlineWebviewActivity with the
        // URL as data.
        sheet.submitLink();
        drain(PaintOnlineManager.INSTANCE.executor);
        assertEquals(1, PaintOnlineManager.INSTANCE.drafts.size());
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaintOnlineWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getDataString());

        // Long press -> actions sheet -> pin.
        PaintOnlineInfo item = PaintOnlineManager.INSTANCE.drafts.get(0);
        // A long press shows the actions sheet tagged online_board_actions. Its pin item must
        // publish the board and show the pin_added toast.
        activity.onLongPress(activity.recyclerView, item);
        shadowOf(Looper.getMainLooper()).idle();
        com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment actions =
                (com.brarorio.nortemex.widget.dialog.OnlineBoardActionsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("online_board_actions");
        assertNotNull(actions);
        actions.getView().findViewById(com.brarorio.nortemex.R.id.online_sheet_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item.published);
        assertEquals(app.getString(com.brarorio.nortemex.R.string.paint_online_pin_added), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetProviderUpdatesItsViews() throws Exception {
        android.appwidget.AppWidgetManager awm = android.appwidget.AppWidgetManager.getInstance(app);
        // createWidgets registers one widget id for the provider and layout, and onUpdate is then
        // called directly with those ids.
        int[] ids = shadowOf(awm).createWidgets(com.brarorio.nortemex.widget.board.BoardWidgetProvider.class, com.brarorio.nortemex.R.layout.board_widget, 1);
        new com.brarorio.nortemex.widget.board.BoardWidgetProvider().onUpdate(app, awm, ids);
        // The views are built on BoardWidgetUpdater.executor. With no pinned boards, the empty
        // view must be visible.
        drain(BoardWidgetUpdater.executor);
        View view = shadowOf(awm).getViewFor(ids[0]);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.findViewById(com.brarorio.nortemex.R.id.board_widget_empty).getVisibility());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void saveOnBoardListsTheDraftAndAutosaveOnlyOnChange() throws Exception {
        // The agreement flag is stored first so the board opens without the privacy dialog.
        app.getSharedPreferences("app_sys_Preferences", 0).edit().putBoolean("app_agreement", true).commit();
        android.content.Intent intent = new android.content.Intent(app, com.brarorio.nortemex.activity.NorteMexActivity.class).putExtra("entry_mode", "paint");
        com.brarorio.nortemex.activity.NorteMexActivity board =
                Robolectric.buildActivity(com.brarorio.nortemex.activity.NorteMexActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View touch = board.touchView;
        long now = android.os.SystemClock.uptimeMillis();
        // Down, two moves and up at these four points form one stroke.
        float[][] pts = {{50, 60}, {90, 100}, {130, 140}, {200, 200}};
        int[] acts = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int k = 0; k < pts.length; k++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, acts[k], pts[k][0], pts[k][1], 0);
            touch.dispatchTouchEvent(e);
            e.recycle();
        }
        assertEquals(1, board.whiteboardView.getPenList().size());
        AppGlobals.lastDraftId = 4242L;

        board.saveDraft();
        drain(PaintDraftManager.INSTANCE.executor);
        // Draining twice also covers a save that queues more work on the same executor, from its
        // first task or from the main thread.
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(1, PaintDraftManager.INSTANCE.drafts.size());
        PaintDraftInfo saved = PaintDraftManager.INSTANCE.drafts.get(0);
        assertTrue(new File(saved.thumbImagePath).exists());

        // Reload from disk (drafts screen) and open it: the stroke comes back.
        PaintDraftManager.INSTANCE.drafts.clear();
        // The no-op VoidAction only fills the callback argument. The stroke count is then read
        // from the reloaded draft, not from the saved object.
        PaintDraftManager.INSTANCE.executor.execute(new MultiActionRunnable(PaintDraftManager.INSTANCE, app, (VoidAction) () -> { }, 0));
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(1, PaintDraftManager.INSTANCE.drafts.size());
        PaintDraftInfo loaded = PaintDraftManager.INSTANCE.drafts.get(0);
        assertEquals(1, loaded.paintInfo.penList.size());
        // openDraft must put the loaded strokes into AppGlobals.pens, one entry per saved stroke.
        PaintDraftManager.openDraft(board, loaded);
        assertEquals(1, AppGlobals.pens.size());

        // Autosave: unchanged stroke count saves nothing more.
        board.setUnused(board.whiteboardView.getPenList().size());
        File dir = new File(app.getFilesDir(), "unknown");
        // Draft files are counted with PaintFileFilter(0) before and after the autosave, so any
        // new file would raise the count.
        int before = dir.listFiles(new PaintFileFilter(0)).length;
        new TaskRunnable(1, board).run();
        drain(PaintDraftManager.INSTANCE.executor);
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(before, dir.listFiles(new PaintFileFilter(0)).length);
    }

    @Test
    public void pageFinishAndSnapshotBridgeDriveTheUploader() throws Exception {
        String url = BuildConfig.MP_WBO_BASE + "/boards/snap77";
        android.content.Intent intent = new android.content.Intent(app, PaintOnlineWebviewActivity.class).setData(android.net.Uri.parse(url));
        org.robolectric.android.controller.ActivityController<PaintOnlineWebviewActivity> controller =
                Robolectric.buildActivity(PaintOnlineWebviewActivity.class, intent).setup();
        PaintOnlineWebviewActivity activity = controller.get();
        publish.BoardSnapshotUploader uploader = activity.webBridge;
        assertNotNull(uploader);
        // webBridge is expected to be resumed as soon as setup has finished.
        assertTrue(uploader.resumed);

        // The page finishes loading: URL recorded, polling scheduled.
        activity.webView.loadUrl(url);
        // Robolectric's WebView does not actually load pages, so onPageFinished is called directly
        // on a new OnlineWebViewClient. It must record the URL and keep errorView hidden.
        new app.nortemex.handler.OnlineWebViewClient(activity).onPageFinished(activity.webView, url);
        assertEquals(url, activity.boardUrl);
        assertEquals(View.GONE, activity.errorView.getVisibility());

        // The page answers a snapshot request through MP_BOARD.onSnapshot.
        uploader.snapshotPending = true;
        ByteArrayOutputStreamHolder png = new ByteArrayOutputStreamHolder();
        // The PNG bytes are passed as Base64 with flags 0, which is Base64.DEFAULT.
        new app.nortemex.handler.SnapshotBridge(activity).onSnapshot(android.util.Base64.encodeToString(png.bytes, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(uploader.snapshotPending);
        // Upload work runs on the uploader's static executor, and decodeSnapshot must accept the
        // same PNG bytes.
        drain(publish.BoardSnapshotUploader.executor);
        assertNotNull(publish.BoardSnapshotUploader.decodeSnapshot(png.bytes));

        // Destroy stops the uploader.
        controller.pause().stop().destroy();
        assertTrue(uploader.stopped);
        assertFalse(uploader.resumed);
    }

    /**
     * Holds the PNG encoding of a transparent 4x4 bitmap, built once in the constructor and used
     * as snapshot data.
     */
    private static final class ByteArrayOutputStreamHolder {
        final byte[] bytes;

        ByteArrayOutputStreamHolder() {
            Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            bytes = out.toByteArray();
        }
    }

    @Test
    public void clearAllDraftsFromTheTitleIcon() throws Exception {
        File unknown = new File(app.getFilesDir(), "unknown");
        unknown.mkdirs();
        PaintDraftInfo draft = new PaintDraftInfo();
        draft.updateTime = "121212-03032022";
        try (FileOutputStream out = new FileOutputStream(new File(unknown, "paint_draft_" + draft.updateTime + ".json"))) {
            out.write(new Gson().toJson(draft).getBytes("UTF-8"));
        }
        PaintDraftActivity activity = Robolectric.buildActivity(PaintDraftActivity.class).setup().get();
        drain(PaintDraftManager.INSTANCE.executor);
        assertEquals(1, activity.adapter.drafts.size());
        com.brarorio.nortemex.widget.SimpleTitleLayout title = activity.findViewById(com.brarorio.nortemex.R.id.paint_draft_title);
        // The title's settingsView acts as clear-all here. After confirming, the list, the draft
        // JSON files and the empty view are all checked.
        title.settingsView.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        drain(PaintDraftManager.INSTANCE.executor);
        assertTrue(PaintDraftManager.INSTANCE.drafts.isEmpty());
        File[] left = unknown.listFiles(new PaintFileFilter(0));
        assertEquals(0, left == null ? 0 : left.length);
        assertEquals(View.VISIBLE, activity.findViewById(com.brarorio.nortemex.R.id.draft_empty_view).getVisibility());
    }

    @Test
    public void boardGridHeroRowAndDeleteIcon() throws Exception {
        String url = BuildConfig.MP_WBO_BASE + "/boards/grid55";
        PaintOnlineManager.INSTANCE.upsertDraft(app, url, "", null);
        PaintOnlineActivity activity = Robolectric.buildActivity(PaintOnlineActivity.class).setup().get();
        drain(PaintOnlineManager.INSTANCE.executor);
        RecyclerView grid = activity.recyclerView;
        // A taller 1600 px layout gives holders to both the hero row at 0 and the board row at 1.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 1600);

        // Hero row (ContactClickListener kind 2) opens the public board.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuildConfig.MP_WBO_BASE + "/boards/anonymous", next.getDataString());

        // Board row opens its URL; its delete icon asks, then removes it.
        paint.ui.PaintOnlineViewHolder row = (paint.ui.PaintOnlineViewHolder) grid.findViewHolderForAdapterPosition(1);
        row.itemView.performClick();
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        // The delete icon asks first. After the positive button and an idle, the board must be
        // gone from both the manager and the adapter.
        row.deleteView.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PaintOnlineManager.INSTANCE.drafts.isEmpty());
        assertTrue(activity.adapter.items.isEmpty());

        // "New board" starts the random board with the random flag.
        activity.findViewById(com.brarorio.nortemex.R.id.online_create_new_paint_btn).performClick();
        android.content.Intent random = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuildConfig.MP_WBO_BASE + "/random", random.getDataString());
        // The flag is read with false as the default, so a missing extra fails the test.
        assertTrue(random.getBooleanExtra("extra_wbo_from_random", false));
    }
}

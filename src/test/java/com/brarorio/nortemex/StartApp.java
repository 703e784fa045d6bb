/*
 * Launches the app as the launcher would and prints what it shows. launcher resolves the
 * MAIN/LAUNCHER activity from the package manager and starts it visible. printTexts walks the view
 * tree depth first, printing the non-empty text of each visible TextView. shoot draws the decor
 * view into a bitmap, optionally dims it and draws a showing dialog centered on top, then writes a
 * PNG. board follows on through the agreement and the paint card into the started activity. The
 * fixed screen qualifiers give every screenshot the same size and density.
 */
package com.brarorio.nortemex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program the way the launcher does: resolves the manifest's MAIN/LAUNCHER activity,
 * launches it, prints the visible texts of what it shows (a showing dialog first) and writes
 * target/screen.png. Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    /** The app's servers are the stand-in on this machine (stubs/server), as in the other tests. */
    @org.junit.Before
    public void server() throws Exception {
        // Runs before each test, so both tests reach the local server.
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launcher();
        System.out.println("== launcher: " + activity.getClass().getName());
        // The latest dialog can be an old one, so it is only printed and drawn if it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            System.out.println("== dialog " + dialog.getClass().getName());
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println("== screen");
        printTexts(activity.getWindow().getDecorView());

        shoot(activity, dialogShown ? dialog : null, "target/screen.png");
    }

    /**
     * Then as a new user goes on: agree, tap the home "paint" card, and show the board it starts;
     * prints its texts and writes target/home.png (home tab) and target/board.png.
     */
    @Test
    public void board() throws Exception {
        Activity home = launcher();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The agreement dialog is only clicked when it is showing; the idle lets its dismissal and
        // any follow-up run before the screenshot.
        if (dialog != null && dialog.isShowing()) dialog.findViewById(R.id.agreement_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shoot(home, null, "target/home.png");
        home.findViewById(R.id.card_paint).performClick();
        // Robolectric records started activities instead of launching them, so the next activity
        // is built from the recorded intent's component class.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity board = Robolectric.buildActivity(cls, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== board: " + cls.getName());
        printTexts(board.getWindow().getDecorView());
        shoot(board, null, "target/board.png");
    }

    private static Activity launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertNotNull(found);
        // Takes the first activity matching the launcher query.
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // Making the intent explicit for the resolved class gives the activity the same intent it
        // resolved from.
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void shoot(Activity activity, Dialog dialog, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, which exists because the activity was made visible;
        // a zero size would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // A translucent black scrim over the screen before the dialog is drawn.
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            canvas.save();
            // Centers the dialog by half the size difference; a 822 px wide root and a 700 px
            // dialog shift it 61 px right.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File(path);
        // Creates the target directory if it is missing before the stream opens.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== wrote " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // A view that is not visible skips its whole subtree, so hidden texts are never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in order, so texts print top-down as the layout nests them.
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}

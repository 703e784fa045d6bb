package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The version check against the server stand-in: a newer version is prompted, the same version is not. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.resetSettings();
        // HomeActivity starts its own check only after the privacy agreement; keep it to this test's call.
        UpdateNotifier.INSTANCE.setCheckStarted(true);
        UpdateNotifier.INSTANCE.setShown(false);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.resetSettings();
    }

    @Test
    public void sameVersionShowsNothing() {
        UpdateNotifier.INSTANCE.maybeShowDynamicWithThrottle(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionIsPrompted() throws Exception {
        File apk = new File(TestServer.DIR, "data/files/nortemex-1.4.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        TestServer.setting("update_version_code", "5");
        TestServer.setting("update_version_name", "1.4");
        TestServer.setting("update_apk", "nortemex-1.4.apk");
        UpdateNotifier.INSTANCE.maybeShowDynamicWithThrottle(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());

        // "Update now" downloads the APK from the stand-in and hands it to the installer.
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click reaches the listener through the dialog's handler. It asks for POST_NOTIFICATIONS (request 81)
        // and starts the download; the system answers the request with a grant.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(81, ask.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(81, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Wait for the installer, past the permission request still in the started list.
        File out = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "nortemex-1.4-update.apk");
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) install = null;
        }
        assertEquals(4, out.length());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

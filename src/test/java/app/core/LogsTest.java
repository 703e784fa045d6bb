/*
 * Tests DebugLogger's handling of the agreement and its export. Before the user agrees, lines stay
 * in pendingLogs and there is no log file; accepting the agreement dialog in HomeActivity writes
 * them to the file and empties the buffer. LogExportTask inserts into MediaStore Downloads under
 * Download/NorteMex, writes the log to the stream registered for that insert, and notes the export
 * path in the log. The agreement is cached in the DebugLogger singleton, so each test sets it and
 * tearDown clears it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.TestServer;
import com.brarorio.nortemex.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** DebugLogger's memory buffer before the agreement, its flush on agreeing, and the export to Download/NorteMex. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @After
    public void tearDown() {
        DebugLogger.INSTANCE.setAgreedToTerms(false); // as a new process starts: leave no cached agreement behind
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void lineBeforeAgreementReachesTheLogWhenTheUserAgrees() throws Exception {
        TestServer.start();
        DebugLogger.INSTANCE.setAgreedToTerms(false); // a process singleton: earlier tests may have agreed
        DebugLogger.writeLog("LogsTest", "before agreement");
        // No log file exists until the user agrees; the line is only held in memory.
        assertNull(DebugLogger.getLogFile());
        assertTrue(DebugLogger.pendingLogs.stream().anyMatch(l -> l.contains("[LogsTest] before agreement")));

        // HomeActivity shows the agreement dialog when the agreement is not set; the test takes
        // the latest dialog, clicks yes, and idles the main looper so work posted by the click
        // runs before the file is read.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agreement_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(read(DebugLogger.getLogFile()).contains("[LogsTest] before agreement"));
        assertTrue(DebugLogger.pendingLogs.isEmpty());
    }

    @Test
    public void exportTaskCopiesTheLogToDownloadsNorteMex() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With app_agreement true in prefs, the next line is expected to go into the log file that
        // the export copies.
        app.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit().putBoolean("app_agreement", true).commit();
        DebugLogger.writeLog("LogsTest", "to export");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The same stream is registered for ids 1 through 9, so the copied bytes land in copy
        // whichever of those ids the export's insert receives, even if earlier inserts used the
        // lower ones.
        for (int id = 1; id <= 9; id++) { // the stand-in resolver numbers its inserts 1, 2, ...
            resolver.registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("" + id).build(), copy);
        }

        // run() is called directly, so the export finishes on the test thread before the checks.
        new LogExportTask(0).run();

        // (The application's own start may export too, on its thread, when an earlier test left the agreement cached.)
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Only the last insert is checked, because an export started by the application can add an
        // earlier one.
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, last.getUri());
        assertEquals("Download/NorteMex", last.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(copy.toString("UTF-8").contains("[LogsTest] to export"));
        // After the copy the logger writes the destination path, under Download/NorteMex with the
        // mp_debug_ prefix, into its own log.
        assertTrue(read(DebugLogger.getLogFile()).contains("Download/NorteMex/mp_debug_"));
    }
}

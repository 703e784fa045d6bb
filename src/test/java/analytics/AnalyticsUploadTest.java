/*
 * Queues two events after agreeing, calls Analytics.flush against TestServer, waits until the
 * prefs queue is empty, then reads the server's events.log. The last line of that log must be a
 * single post that carried both events, which shows one upload took the whole queue and the trim
 * removed what it sent.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarorio.nortemex.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** flush() posts the queued events to the stats stand-in and the queue is trimmed after it accepts them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    @Test
    public void uploadTrimsTheQueue() throws Exception {
        TestServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("app_agreement", true).commit();
        SharedPreferences queue = ctx.getSharedPreferences("analytics_queue", Context.MODE_PRIVATE);
        queue.edit().clear().commit();
        // Each of these adds one entry, track with -1 ms and trackPage with a page name, so the
        // queue holds 2 before flush.
        Analytics.track(-1, "upload_probe", "ok");
        Analytics.trackPage("probe_page");
        Analytics.executor.submit(() -> { }).get();
        assertEquals(2, new JSONArray(queue.getString("q", "[]")).length());

        Analytics.flush();
        // Upload, then the trim (DispatchTask 14), then the follow-up report, all on the executor.
        for (int i = 0; i < 10 && new JSONArray(queue.getString("q", "[]")).length() > 0; i++) {
            Analytics.executor.submit(() -> { }).get();
            Thread.sleep(50);
        }
        assertEquals(0, new JSONArray(queue.getString("q", "[]")).length());

        File log = new File(TestServer.DIR, "data/stats/events.log");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("upload_probe"));
        // The text after the last newline is the most recent post; its events array must hold
        // exactly the two queued events.
        String last = text.trim().substring(text.trim().lastIndexOf('\n') + 1);
        assertEquals(2, new JSONObject(last).getJSONArray("events").length());
    }
}

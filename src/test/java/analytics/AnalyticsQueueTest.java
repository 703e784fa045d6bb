/*
 * Checks that Analytics adds events to the "q" JSON array in the analytics_queue prefs only once
 * app_agreement is true, that each stored event keeps its type, feature, status and ms fields but
 * loses path, and that shrinkQueue drops entries from the front. Events are written on
 * Analytics.executor, so each phase drains that executor before it reads the prefs.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events reach the prefs queue only after the privacy agreement, with the allowed keys only. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsQueueTest {

    /**
     * Blocks until an empty task submitted to Analytics.executor has run; the test reads the prefs
     * only after this, so the queue writes submitted before it must be done by then.
     */
    private static void drain() throws Exception {
        Analytics.executor.submit(() -> { }).get();
    }

    @Test
    public void queuesAfterAgreementAndShrinksAfterUpload() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences queue = ctx.getSharedPreferences("analytics_queue", Context.MODE_PRIVATE);
        SharedPreferences sys = ctx.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE);
        // commit() writes at once, so the cleared queue and the refused agreement are already
        // stored when the executor checks them.
        queue.edit().clear().commit();
        sys.edit().putBoolean("app_agreement", false).commit();

        Analytics.track(12, "export", "ok");
        drain();
        // Without the agreement the tracked event is dropped, not held for later.
        assertEquals(0, new JSONArray(queue.getString("q", "[]")).length());

        sys.edit().putBoolean("app_agreement", true).commit();
        long now = System.currentTimeMillis() / 1000L;
        // path is not one of the kept keys, so it must be gone from the stored entry.
        Analytics.send(new JSONObject().put("type", "app_open").put("ts", now).put("path", "/sdcard/a.png"));
        Analytics.track(12, "export", "ok");
        Analytics.logEvent("style_generate", 30, "fail");
        drain();

        JSONArray arr = new JSONArray(queue.getString("q", "[]"));
        // Entries are stored in call order: send, then track, then logEvent.
        assertEquals(3, arr.length());
        JSONObject open = new JSONObject(arr.getString(0));
        assertEquals("app_open", open.getString("type"));
        assertFalse(open.has("path"));
        JSONObject export = new JSONObject(arr.getString(1));
        assertEquals("export", export.getString("feature"));
        // track's first argument becomes "ms" (12); for logEvent it is the second argument (30).
        assertEquals(12, export.getInt("ms"));
        JSONObject style = new JSONObject(arr.getString(2));
        assertEquals("style_generate", style.getString("feature"));
        assertEquals("fail", style.getString("status"));
        assertEquals(30, style.getInt("ms"));

        // shrinkQueue is called with queueLock held; a count of 2 removes the two oldest entries,
        // so 3 entries become 1 and only style_generate is left.
        Analytics.queueLock.lock();
        try {
            Analytics.shrinkQueue(ctx, 2);
        } finally {
            Analytics.queueLock.unlock();
        }
        arr = new JSONArray(queue.getString("q", "[]"));
        assertEquals(1, arr.length());
        assertEquals("style_generate", new JSONObject(arr.getString(0)).getString("feature"));
    }
}

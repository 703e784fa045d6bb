/*
 * Keeps only the JSON event strings whose "ts" number falls within seven days before a given time,
 * reading each string by hand rather than with a JSON parser. It also turns two outcome flags into
 * a status word.
 */
package analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AnalyticsFilter {

   public static final List ALLOWED_KEYS = Arrays.asList(
      "type", "ts", "page", "feature", "status", "ms",
      "cold_start", "distinct_id", "variant", "app_ver", "os", "events", "dict_version"
   );

   public static final List SENSITIVE_KEYS = Arrays.asList(
      "path", "file", "uri", "url", "image", "photo", "caption", "title",
      "text", "content", "clip", "contact", "imei", "mac", "phone",
      "account", "email", "name"
   );

   /**
    * Each element must be a String or the cast throws. Kept events stay in input order. An event
    * with no "ts": key, or no digits after it, is dropped because ts stays -1.
    */
   public static ArrayList retainRecent(ArrayList events, long nowEpochSeconds) {
    ArrayList result = new ArrayList();

    for (Object event : events) {
        String json = (String) event;
        // 1. Manually extract the `"ts":` digits
        long ts = -1;
        String keyStr = "\"ts\":";
        int keyIndex = json.indexOf(keyStr);

        if (keyIndex >= 0) {
            int start = keyIndex + keyStr.length();
            int end = start;

            // Manually parse the integer
            StringBuilder sb = new StringBuilder();
            // Characters before the first digit are skipped, so both "ts":123 and "ts": "123" give
            // 123. The first non-digit after a digit ends the number.
            while (end < json.length()) {
                char c = json.charAt(end);
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                    end++;
                } else if (sb.length() > 0) {
                    // Hit a non-digit after finding at least one digit
                    break;
                } else {
                    // Skip non-digit characters before the number
                    end++;
                }
            }

            if (sb.length() > 0) {
                try {
                    // A run of digits too long for a long, such as twenty nines, throws here and
                    // leaves ts at -1.
                    ts = Long.parseLong(sb.toString());
                } catch (NumberFormatException ignored) {
                    ts = -1;
                }
            }
        }

        // 2. Apply the 7-day retention rule
        if (ts > 0 && nowEpochSeconds - ts <= 604800L) {
            // Example: with now at 1000000, a ts of 395200 differs by exactly 604800 and is kept,
            // while 395199 is dropped.
            result.add(json);
        }
    }
    return result;
   }

   /**
    * Not ok wins over dropped: (false, true) gives "fail", (true, true) gives "degraded" and
    * (true, false) gives "ok".
    */
   public static String statusOf(boolean ok, boolean dropped) {
      return !ok?"fail":(dropped?"degraded":"ok");
   }
}

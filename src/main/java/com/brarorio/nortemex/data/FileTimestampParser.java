/*
 * Turns a draft or online-board JSON file name into a number for ordering. Kind 0 strips the
 * 12-character paint_draft_ prefix and any other kind strips the 13-character paint_online_
 * prefix; both drop the 5-character .json suffix. The stamp that remains is then reordered as
 * year, month-day, time.
 */
package com.brarorio.nortemex.data;

import java.io.File;
import java.util.function.ToLongFunction;

/**
 * 把文件名中的 HHmmss-MMddyyyy 转成 yyyyMMddHHmmss 数值
 */
public final class FileTimestampParser implements ToLongFunction {

    public final int kind;

    public FileTimestampParser(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object obj) {
        int kind = this.kind;
        File file = (File) obj;
        switch (kind) {
            case 0: {
                String name = file.getName();
                // The name must be at least 17 characters long, and the stamp needs a dash with at
                // least four characters after it, or substring throws.
                String stamp = name.substring(12, name.length() - 5);
                int dashIndex = stamp.indexOf("-");
                String datePart = stamp.substring(dashIndex + 1);
                String year = datePart.substring(4);
                String monthDay = datePart.substring(0, 4);
                StringBuilder sb = new StringBuilder();
                sb.append(year);
                sb.append(monthDay);
                // For a six-character time part, dashIndex is 6, so the date part starts at index
                // 7 and its first four characters are month and day.
                sb.append(stamp.substring(0, dashIndex));
                String digits = sb.toString();
                long time = 0;
                try {
                    // Non-digit text leaves the result at 0, so such names sort before every name
                    // that parses.
                    time = Long.parseLong(digits);
                } catch (NumberFormatException ignored) {
                }
                return time;
            }
            default: {
                String name = file.getName();
                // Same steps as kind 0, except that the name must be at least 18 characters long.
                String stamp = name.substring(13, name.length() - 5);
                int dashIndex = stamp.indexOf("-");
                String datePart = stamp.substring(dashIndex + 1);
                String year = datePart.substring(4);
                String monthDay = datePart.substring(0, 4);
                StringBuilder sb = new StringBuilder();
                sb.append(year);
                sb.append(monthDay);
                sb.append(stamp.substring(0, dashIndex));
                String digits = sb.toString();
                long time = 0;
                try {
                    time = Long.parseLong(digits);
                } catch (NumberFormatException ignored) {
                }
                return time;
            }
        }
    }
}

/*
 * Board entry whose id and HHmmss-MMddyyyy updateTime are set at construction. It also holds an
 * image path, a published flag, and an ErrorValue whose message the adapter shortens for display.
 */
package com.brarorio.nortemex.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PaintOnlineInfo {
    public String accountId = "public";
    /**
     * 更新时间
     */
    public String updateTime;
    public String imagePath;
    public final ErrorValue meta;
    public long id = 0;
    public boolean published = false;

    public PaintOnlineInfo() {
        id = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss-MMddyyyy", Locale.getDefault());
        updateTime = simpleDateFormat.format(new Date());
        accountId = "unknown";
        meta = new ErrorValue();
    }

    public final String formatDisplayDate() {
        String str = this.updateTime;
        try {
            // The last 8 characters are the MMddyyyy part and are reordered to MM/dd/yyyy. If
            // parsing fails, those 8 characters are returned, and a null updateTime yields null.
            str = str.substring(str.length() - 8);
            Date parse = new SimpleDateFormat("MMddyyyy").parse(str);
            return new SimpleDateFormat("MM/dd/yyyy").format(parse);
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }
}

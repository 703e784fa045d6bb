/*
 * Static helpers for ad code that compose a placement id, pull an error code out of a provider's
 * message, and decide from the SDK switch and connectivity whether ads can be requested.
 */
package com.lorradex.adutil;

import android.text.TextUtils;

import com.lorradex.device.DeviceStatus;
import com.lorradex.meta.ClassInfo;
import com.lorradex.sdk.AdSdk;

import java.util.ArrayList;
import java.util.List;

@ClassInfo(ids = {0, 1, 1529, 35})
public abstract class AdHelper {


    // Slot "123" with sub id "a" gives "123_a" for "gdt" or "pangle" and "123" for any other
    // provider; an empty or null sub id returns adSlotId unchanged.
    public static String buildPlacementId(String adProvider, String adSlotId, String slotSubId) {
        String id = adSlotId;
        if (TextUtils.isEmpty(slotSubId)) return id;
        if (TextUtils.equals(adProvider, "gdt")
                || TextUtils.equals(adProvider, "pangle")) {
            id = adSlotId + "_" + slotSubId;
        }
        return id;
    }


    public static String extractErrorCode(String adProvider, String errMsg) {
        if (TextUtils.isEmpty(errMsg)) return "";
        if (TextUtils.equals(adProvider, "pangle")) {

            // The text before "message:" is trimmed and split on colons, and the second piece is
            // the code: "error code: 40029 message: bad" gives "40029"; without "message:" the
            // whole string is used, and fewer than two pieces give "".
            String[] array = errMsg.split("message:");
            if (array != null && array.length > 0
                    && !TextUtils.isEmpty(array[0])) {
                String pre = array[0].trim();
                array = pre.split(":");
                if (array != null && array.length >= 2
                        && !TextUtils.isEmpty(array[1])) {
                    return array[1].trim();
                }
            }
            return "";
        }
        // 返回整串数字
        List<String> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        char[] array = errMsg.toCharArray();
        for (int i = 0; i < array.length; ++i) {
            char ch = array[i];
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
                if (i == array.length - 1) {
                    list.add(builder.toString());
                    break;
                }
            } else if (builder.length() > 0) {
                list.add(builder.toString());
                builder.delete(0, builder.length());
            }
            if (list.size() > 0) {
                return list.get(0);
            }
        }

        builder = new StringBuilder();
        for (String item : list) {
            builder.append(item).append("_");
        }
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }

        return builder.toString();
    }


    // True only when SDK settings are enabled and Wi-Fi, VPN or mobile data is connected.
    public static boolean isAdAvailable() {
        boolean hasWifiOrVpn = DeviceStatus.isWifiOrVpnConnected(AdSdk.getContext());
        boolean hasCell = DeviceStatus.isMobileConnected(AdSdk.getContext());
        boolean networkAvailable = AdSdk.getSettings().isEnabled() && (hasWifiOrVpn || hasCell);
        return networkAvailable;
    }


}

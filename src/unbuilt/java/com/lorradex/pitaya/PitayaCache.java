/*
 * Records, per ad slot key, a type-1 entry holding the slot's token and parent id, but only once
 * the pitaya service is registered, initialised and has its environment available, and
 * PitayaSupport is enabled.
 */
package com.lorradex.pitaya;

import android.text.TextUtils;

import com.lorradex.core.ServiceLocator;
import com.lorradex.meta.ClassInfo;
import com.lorradex.model.AdSlot2;

import java.util.HashMap;

@ClassInfo(ids = {0, 1, 1099, 45})
public class PitayaCache {


    // A later register with the same slot key replaces the earlier entry.
    public static final HashMap<String, CacheEntry> cache = new HashMap<>();

    public static void register(AdSlot2 slot2) {
        PitayaApi api = (PitayaApi) ServiceLocator.getService("pitaya");
        // Each failed check returns silently, so a caller cannot tell a skipped registration from
        // a stored one.
        if (api == null || !api.isPitayaInitSuccess()) {
            // 尚未初始化
            return;
        }
        if (!api.isPitayaEnvAvailable()) {
            return;
        }
        if (!PitayaSupport.isEnabled()) {
            return;
        }
        if (slot2 == null || slot2.getAdSlot() == null) {
            return;
        }
        String tk = slot2.getToken();
        String parentId = slot2.getParentId();
        String key = slot2.getAdSlot().getSlotKey();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        CacheEntry entry = new CacheEntry();
        entry.setType(1);
        entry.setToken(tk);
        entry.setParentId(parentId);
        cache.put(key, entry);
    }

}

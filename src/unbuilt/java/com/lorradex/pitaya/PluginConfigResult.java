/*
 * Reads a configuration out of a plugin call result: getConfig builds a PluginConfig from the
 * JSONObject at key 4 of the holder's PluginValueSet, and isEnabled defers to the holder.
 */
package com.lorradex.pitaya;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.PluginValueSet;
import com.lorradex.meta.ClassInfo;

import org.json.JSONObject;

@ClassInfo(ids = {0, 1, 1099, 29})
public class PluginConfigResult extends PluginCallResult {


    public PluginConfigResult(SparseArray<Object> result, int type) {
        super(result, type);
    }

    public PluginConfig getConfig() {
        if (getValueSet() != null) {
            PluginValueSet values = getValueSet().getPluginValueSet();
            if (values != null) {
                // Whatever objectValue returns for key 4 goes straight to PluginConfig, with no
                // null check here.
                JSONObject jsonObject = values.objectValue(4, JSONObject.class);
                return new PluginConfig(jsonObject);
            }
        }
        // Null when there is no holder or the holder has no PluginValueSet; isEnabled likewise
        // gives false without a holder.
        return null;
    }

    public boolean isEnabled() {
        if (getValueSet() != null) {
            return getValueSet().isEnabled();
        }
        return false;
    }

}

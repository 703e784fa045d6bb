/*
 * Wraps a SparseArray result and its type, holding the raw array and a PluginValueHolder built
 * from it side by side.
 */
package com.lorradex.pitaya;

import android.util.SparseArray;

import com.lorradex.meta.ClassInfo;
import com.lorradex.plugin.PluginValueHolder;

@ClassInfo(ids = {0, 1, 1099, 60})
public class PluginCallResult {

    public int type;
    public SparseArray<Object> values;
    public PluginValueHolder valueSet;

    public PluginCallResult(SparseArray<Object> result, int type) {
        this.type = type;
        // values falls back to an empty array, but the holder is built from the original result,
        // which may be null.
        this.values = result != null ? result : new SparseArray<>();
        this.valueSet = new PluginValueHolder(result);
    }

    public int getType() {
        return type;
    }

    // Replaces only the holder; getValues keeps returning the array from the constructor.
    public void setResult(SparseArray<Object> result) {
        valueSet = new PluginValueHolder(result);
    }

    public SparseArray<Object> getValues() {
        return values;
    }

    public PluginValueHolder getValueSet() {
        return valueSet;
    }
}

/*
 * Implements PitayaApi by packing each call into a SparseArray whose key 0 holds an operation code
 * and whose following keys hold the arguments in order, then handing it to the one invoker given
 * at construction. The codes used are 1 init, 2 environment check, 3 init check, 4 run task and 6
 * package query.
 */
package com.lorradex.pitaya;

import android.content.Context;
import android.util.SparseArray;

import com.lorradex.core.ATSKeep;
import com.lorradex.meta.ClassInfo;

import java.util.function.Function;

import org.json.JSONObject;

@ClassInfo(ids = {0, 1, 1099, 27})
@ATSKeep
public class PitayaApiImpl implements PitayaApi {


    public Function<SparseArray<Object>, Object> invoker;

    public PitayaApiImpl(Function<SparseArray<Object>, Object> invoker) {
        this.invoker = invoker;
    }

    @Override
    public void init(Context context, Function<SparseArray<Object>, Object> callback) {
        SparseArray<Object> params = new SparseArray<>();
        params.put(0, 1);//type
        params.put(1, context);
        params.put(2, callback);
        invoker.apply(params);
    }

    @Override
    public boolean isPitayaEnvAvailable() {
        SparseArray<Object> params = new SparseArray<>();
        params.put(0, 2);//type
        Object obj = invoker.apply(params);
        // The result is unboxed, so a null result throws NullPointerException and a non-Boolean
        // throws ClassCastException.
        return (boolean) obj;
    }

    @Override
    public boolean isPitayaInitSuccess() {
        SparseArray<Object> params = new SparseArray<>();
        // Code 3 here and code 2 for isPitayaEnvAvailable run in reverse of the interface's
        // declaration order.
        params.put(0, 3);//type
        Object obj = invoker.apply(params);
        return (boolean) obj;
    }

    @Override
    public void runTask(String name, JSONObject json, Function<SparseArray<Object>, Object> callback) {
        SparseArray<Object> params = new SparseArray<>();
        params.put(0, 4);//type
        params.put(1, name);
        params.put(2, json);
        params.put(3, callback);
        // The invoker's return value is discarded, so results reach the caller only through the
        // callback placed in the array.
        invoker.apply(params);
    }

    @Override
    public void queryPackage(String pkg, Function<SparseArray<Object>, Object> callback) {
        SparseArray<Object> params = new SparseArray<>();
        params.put(0, 6);//type
        params.put(1, pkg);
        params.put(2, callback);
        invoker.apply(params);
    }

}

/*
 * Contract for a service that is initialised with a context, reports two readiness flags, then
 * runs named tasks with JSON input or looks up a package, answering each through a callback that
 * takes a SparseArray.
 */
package com.lorradex.pitaya;

import android.content.Context;
import android.util.SparseArray;

import java.util.function.Function;

import org.json.JSONObject;

public interface PitayaApi {


    /**
     * 初始化
     */
    void init(Context context, Function<SparseArray<Object>, Object> callback);

    /**
     * pitaya是否初始化OK
     */
    boolean isPitayaInitSuccess();

    /**
     * pitaya能否使用
     */
    boolean isPitayaEnvAvailable();

    /**
     * 执行任务
     */
    void runTask(String identifier, JSONObject input, Function<SparseArray<Object>, Object> callback);

    /**
     * 查询pkg
     */
    void queryPackage(String pkg, Function<SparseArray<Object>, Object> callback);
}

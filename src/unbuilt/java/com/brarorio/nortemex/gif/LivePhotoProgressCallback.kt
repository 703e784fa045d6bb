/*
 * Bridges native progress reports to a thread that waits on a shared CountDownLatch. After the
 * wait, that thread reads the shared boolean holder to tell a failed render from a completed one.
 */
package com.brarorio.nortemex.gif

import app.core.DebugLogger
import com.brarorio.nortemex.NorteMexNative

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * LivePhoto 进度回调：
 * - value >= 999999（完成哨兵）→ countDown 释放
 * - value < 0 → 渲染失败：打日志、flag=true、countDown 释放
 * - 其他 value → 忽略
 */
internal class LivePhotoProgressCallback(
    private val failedFlag: Ref.BooleanRef,
    private val doneLatch: CountDownLatch,
) : NorteMexNative.IProgressCallBack {
    override fun progressCallBack(value: Int) {
        when {
            value >= 999999 -> {
                DebugLogger.INSTANCE.d("ObjLivePhotoGenerator", "LP 收到完成哨兵，释放门闩")
                doneLatch.countDown()
            }
            value < 0 -> {
                DebugLogger.INSTANCE.d("ObjLivePhotoGenerator", "LP 渲染失败回调 value=$value")
                // The flag is set before countDown, so a thread that reads it after await returns
                // is guaranteed to see true on failure.
                failedFlag.element = true
                doneLatch.countDown()
            }
            // 其他 value 忽略
        }
    }
}

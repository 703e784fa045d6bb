package com.brarorio.nortemex.gif

import com.brarorio.nortemex.NorteMexNative

import java.util.concurrent.CountDownLatch

internal class ProgressCallback(
    private val onProgress: (done: Int, total: Int) -> Unit,
    private val total: Int,
    private val doneLatch: CountDownLatch,
) : NorteMexNative.IProgressCallBack {
    /**
     * Every value is forwarded. The latch is released once value reaches total, and later calls
     * cannot count it below zero.
     */
    override fun progressCallBack(value: Int) {
        onProgress(value, total)
        if (value >= total) doneLatch.countDown()
    }
}

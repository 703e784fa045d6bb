/*
 * Runs a progress update with two ints on a receiver chosen by kind, casting target to match;
 * kinds 0 to 3 hand both numbers to a style, motion or effect handler, and any other kind drives a
 * NorteMexActivity progress dialog.
 */
package com.brarorio.nortemex.home

import com.brarorio.nortemex.activity.NorteMexActivity
import com.brarorio.nortemex.processor.EffectProgressListener

class ProgressRunnable(
    val target: Any,
    val first: Int,
    val second: Int,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> com.brarorio.nortemex.home.MotionStudioGenerateCallback.handleProgress(
                target as MotionStudioActivity,
                first,
                second
            )
            1 -> com.brarorio.nortemex.home.StylePanelController.revealStyleOnPage(
                target as StylePanelController,
                first,
                second
            )
            2 -> com.brarorio.nortemex.home.StyleWorkshopRandomApplyCallback.onProgress(
                target as StyleWorkshopActivity,
                first,
                second
            )
            3 -> (target as EffectProgressListener).onProgress(first, second)
            else -> {
                val activity = target as NorteMexActivity
                // Skips the update once the activity has saved state, is finishing or is
                // destroyed.
                if (activity.savedState || activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // Caps progress at the total, e.g. first 12 and second 10 show 10 of 10.
                if (first < second) {
                    activity.progressDialog.setProgress(first, second)
                } else {
                    // Any throwable from this capped update is swallowed.
                    try {
                        activity.progressDialog.setProgress(second, second)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }
}

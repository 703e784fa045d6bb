/*
 * Forwards a touch to one of two static handlers chosen by kind, casting the three stored objects
 * to that handler's types, and returns its Boolean as whether the touch was consumed.
 */
package com.brarorio.nortemex.home

import android.view.MotionEvent
import android.view.View
import java.io.Serializable
import kotlin.jvm.internal.m
import kotlin.jvm.internal.n
import kotlin.jvm.internal.o
import kotlin.jvm.internal.p

class TouchDispatcher(
    val key: Serializable,
    val state: Any,
    val owner: Any,
    val kind: Int
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Kind 0 goes to the style panel sheet handler; every other kind goes to the workshop
        // compare handler.
        return when (kind) {
            0 -> com.brarorio.nortemex.home.StylePanelController.onSheetTouch(
                key as n,
                state as o,
                owner as StylePanelController,
                view,
                event
            )
            else -> com.brarorio.nortemex.home.StyleWorkshopActivity.onCompareTouch(
                key as p,
                state as StyleWorkshopActivity,
                owner as m,
                view,
                event
            )
        }
    }
}

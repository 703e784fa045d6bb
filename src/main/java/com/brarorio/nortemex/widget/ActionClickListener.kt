/*
 * Handles two kinds of clicks: a color swatch tap, which stores the tapped color on the picker and
 * notifies it, and the answer to the privacy agreement dialog. On agreement it saves the choice,
 * turns on the debug logger and writes its buffered lines to the log file, sends one app_open
 * event if none was sent yet, then asks the dialog callback to refresh. On refusal it saves the
 * choice and ends the process.
 */
package com.brarorio.nortemex.widget

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import analytics.Analytics
import com.brarorio.nortemex.NorteMexNative
import com.brarorio.nortemex.R
import app.core.DebugLogger
import app.ui.dialogs.PrivacyAgreementDialog
import org.json.JSONObject

/**
 * kind picks the branch: 0 handles a swatch tap, and any other value handles the privacy
 * answer. owner must match the branch (ColorPickerView or PrivacyAgreementDialog), or
 * the cast throws.
 */
class ActionClickListener(
    val owner: KeyEvent.Callback,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> { // COLOR_PICK_CLICK
                val self = owner as ColorPickerView
                // v must be a ColorView or the cast throws, and notifyColorChanged receives the
                // same value just stored in selectedColor.
                self.selectedColor = (v as ColorView).color
                self.notifyColorChanged(self.selectedColor)
            }
            else -> { // AGREE_OR_REJECT
                // Any clicked view other than agreement_yes counts as a refusal.
                val isAgree = v!!.id == R.id.agreement_yes
                val self = owner as PrivacyAgreementDialog
                self.dismiss()
                val editor = self.context.getSharedPreferences("app_sys_Preferences", Context.MODE_PRIVATE).edit()
                editor.putBoolean("app_agreement", isAgree)
                if (isAgree) {
                    // apply writes to disk in the background, which is enough here because the
                    // process keeps running after agreement.
                    editor.apply()
                    // 同意后立即启用并刷出内存缓冲中的日志
                    synchronized(DebugLogger) {
                        // The flag is set and the buffer drained while holding the lock on
                        // DebugLogger.
                        DebugLogger.agreedToTerms = true
                        val buffer = DebugLogger.pendingLogs
                        if (buffer.isNotEmpty()) {
                            // The buffer is copied and cleared before the write, so a failed write
                            // drops those lines instead of keeping them for later.
                            val lines = ArrayList(buffer)
                            buffer.clear()
                            val file = DebugLogger.getLogFile()
                            if (file != null) {
                                try {
                                    file.appendText(lines.joinToString(""))
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                    // 补记本次冷启动的 app_open
                    if (!Analytics.appOpenReported) {
                        // The flag is set before the event is built, so a failure while building
                        // still blocks any second app_open attempt.
                        Analytics.appOpenReported = true
                        val event = JSONObject()
                        val built = try {
                            event.put("type", "app_open")
                            // The timestamp is in whole seconds; for example, 12345 ms becomes 12.
                            event.put("ts", System.currentTimeMillis() / 1000L)
                            event.put("cold_start", true)
                            true
                        } catch (e: Throwable) {
                            false
                        }
                        // track runs only when all three puts succeeded.
                        if (built) {
                            Log.i("Analytics", "同意刚完成：补记本次冷启动的 app_open")
                            Analytics.track(event)
                        }
                    }
                } else {
                    // commit writes synchronously, so the refusal is on disk before System.exit
                    // below ends the process, which could cut off a pending apply.
                    editor.commit()
                }
                if (isAgree) {
                    // If the dialog has no callback, nothing is refreshed.
                    self.callback?.refresh()
                } else {
                    System.exit(0)
                }
            }
        }
    }
}

/*
 * Keeps home-screen board widgets current. Updates, the first widget being added, the custom
 * refresh broadcast and screen-on all lead to BoardWidgetUpdater.refreshWidgetsAsync. When the
 * last widget is removed, it cancels the scheduled refresh alarm and deletes the snap_widget
 * folder and the board_widget preferences.
 */
package com.brarorio.nortemex.widget.board

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.core.DebugLogger
import app.util.AppHelper
import app.widget.BoardWidgetUpdater
import java.io.File

class BoardWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        BoardWidgetUpdater.refreshWidgetsAsync(context)
    }

    override fun onEnabled(context: Context) {
        // 第一个widget被添加时
        BoardWidgetUpdater.refreshWidgetsAsync(context)
    }

    override fun onDisabled(context: Context) {
        // 取消 AlarmManager 中的定时任务
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // If the alarm service is unavailable, the cast gives null and the cancel is skipped.
        manager?.cancel(AppHelper.getBoardWidgetRefreshIntent(context))
        // A failure during cleanup is only logged, so widget removal goes ahead anyway.
        try {
            File(context.filesDir, "snap_widget").deleteRecursively()
            context.getSharedPreferences("board_widget", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (e: Exception) {
            DebugLogger.writeLog("BoardWidget", "清缓存失败: ${e.message}")
        }
    }

    // 收到刷新广播或亮屏时，如有 Widget 则刷新
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            "com.brarorio.nortemex.action.BOARD_WIDGET_REFRESH", Intent.ACTION_SCREEN_ON -> {
                // A refresh runs only when at least one widget of this provider exists; a null
                // manager counts as none.
                if (AppWidgetManager.getInstance(context)?.getAppWidgetIds(ComponentName(context, BoardWidgetProvider::class.java))?.isNotEmpty() == true) {
                    BoardWidgetUpdater.refreshWidgetsAsync(context)
                }
                // Returning here keeps these two actions away from the base class dispatch.
                return
            }
        }
        // All other actions go to AppWidgetProvider, which dispatches them to onUpdate, onEnabled
        // or onDisabled.
        super.onReceive(context, intent)
    }

    companion object {
        const val DEFAULT_ID = 0
    }
}

/*
 * Gives the board widget's collection views a BoardWidgetFactory built on the application context
 * for each request.
 */
package com.brarorio.nortemex.widget.board

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.BoardWidgetFactory

class BoardWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return BoardWidgetFactory(applicationContext)
    }
}

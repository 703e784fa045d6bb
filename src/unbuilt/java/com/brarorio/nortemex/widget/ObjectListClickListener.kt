package com.brarorio.nortemex.widget

import android.view.View
import app.nortemex.handler.ToolActionDelegate

/**
 * kind 0 opens the gallery to pick a sticker. Any other value clears all placed objects.
 */
class ObjectListClickListener(
    val listView: ObjectImageListView,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> { // ADD_OBJECT_CLICK
                listView.addStickerListener?.let {
                    (it as ToolActionDelegate).activity.pickImageFromGallery((it as ToolActionDelegate).activity.requestCodeSticker)
                }
            }
            else -> { // CLEAR_OBJECT_CLICK
                listView.detectObjects()

                listView.refreshListener?.let {
                    val activity = (it as ToolActionDelegate).activity
                    val objects = activity.entityMap
                    // Each entity is detached and removed from entitiesView before the map is
                    // cleared. The map is cleared after the loop, not inside it.
                    objects.forEach { (_, u) ->
                        u.detach()
                        activity.entitiesView.removeView(u)
                    }
                    objects.clear()
                    activity.currentSelection?.let {
                        it.detach()
                        activity.entitiesView.removeView(it)
                    }
                    activity.currentSelection = null
                    (activity.object_animate_menu_container as ObjectAnimateMenu).clearActions()
                }
                // This re-selects position 0, which runs the adapter's selection callback for that
                // item. If the list is empty, nothing happens.
                listView.adapter.setSelectedPosition(0)
            }
        }
    }
}

/*
 * Handles the two object list buttons. Kind 0 asks the editing activity to pick an image for a
 * sticker. Any other kind runs detection again, removes every entity view and the selected entity,
 * clears the animation menu actions, and resets the adapter selection to row 0. The casts to
 * DetectObjectEditor, PaintToolListener and ObjectAnimateMenu throw if the objects are of other
 * types.
 */
package com.brarorio.nortemex.widget

import android.view.View
import app.handler.DetectObjectEditor
import app.handler.PaintToolListener

class ObjectListClickListener(
    val listView: ObjectImageListView,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> { // ADD_OBJECT_CLICK
                listView.addStickerListener?.let {
                    (it as DetectObjectEditor).activity.pickBackgroundImage(it.activity.REQUEST_PICK_STICKER)
                }
            }
            else -> { // CLEAR_OBJECT_CLICK
                listView.detectObjects()

                listView.refreshListener?.let {
                    val activity = (it as PaintToolListener).activity
                    val objects = activity.entityViews
                    objects.forEach { (_, u) ->
                        u!!.release()
                        activity.entitiesView.removeView(u)
                    }
                    // Unlike the negative-position path in DetectObjectAdapter, the map is emptied
                    // here, and the selection is removed even when it is a RangeCircleSelectView.
                    objects.clear()
                    activity.selectedEntity?.let {
                        it.release()
                        activity.entitiesView.removeView(it)
                    }
                    activity.selectedEntity = null
                    (activity.objectAnimateMenuContainer as ObjectAnimateMenu).clearActions()
                }
                // This does nothing on an empty list; otherwise it redraws and runs the listener
                // for row 0, adding an entity if that row has id 0.
                listView.adapter.setSelectedPosition(0)
            }
        }
    }
}

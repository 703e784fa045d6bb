/*
 * Click handler for the caption screen. Action 0 switches the active type. Otherwise the tapped
 * cell toggles the pair (selectedType, data) in the activity's shared selectedItems set, which is
 * capped at four entries of one type.
 */
package app.livephoto

import android.view.View
import com.brarorio.nortemex.R
import com.brarorio.nortemex.gif.GifFactoryActivity

/**
 * 文案格/模板格点击（按 action 分发：0=模板行，其余=文案格）。
 */
internal class CaptionSelectClick(private val activity: GifFactoryActivity, private val data: Int, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.selectType(data)
            }
            else -> {
                val key = activity.selectedType to data
                val set = activity.selectedItems
                // A pair that is already present is deselected without the cap check.
                if (set.remove(key)) {
                    activity.rebuildTemplateGrid()
                    activity.updateQuotaHint()
                } else {
                    // Pairs of other types are dropped before counting. With four current-type
                    // pairs, a fifth tap only shows the toast and the grid is not rebuilt.
                    set.removeAll { it.first != activity.selectedType }
                    if (set.size >= 4) {
                        activity.showToast(activity.getString(R.string.gf_select_max, 4))
                    } else {
                        set.add(key)
                        activity.rebuildTemplateGrid()
                        activity.updateQuotaHint()
                    }
                }
            }
        }
    }
}

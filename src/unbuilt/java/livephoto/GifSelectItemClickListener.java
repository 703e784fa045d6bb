/*
 * Handles taps in the template picker. Action 0 switches the category to index. Other actions
 * toggle the pair (current category, index) in activity.selectedSet, keep at most four entries,
 * and then rebuild the grid and the quota hint.
 */
package livephoto;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import java.util.AbstractCollection;

public final class GifSelectItemClickListener implements View.OnClickListener {
   public final int action;
   public final GifFactoryActivity activity;
   public final int index;

   public GifSelectItemClickListener(GifFactoryActivity activity, int index, int action) {
      this.action = action;
      this.activity = activity;
      this.index = index;
   }

   @Override
   public final void onClick(View view) {
      int action = this.action;
      int index = this.index;
      GifFactoryActivity activity = this.activity;
      switch (action){
         case 0: {
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            activity.selectCategory(index);
            return;
         }

         default: {
            int zero = GifFactoryActivity.ZERO;
            Integer category = activity.category;
            Integer item = index;
            x4.b_2 selection = new x4.b_2(category, item);
            AbstractCollection selected = activity.selectedSet;
            // If remove reports that an equal pair was present, the tap only deselects. No limit
            // check runs on that path.
            if(selected.remove(selection)) {
               activity.populateTemplateGrid();
               activity.updateQuotaHint();
               return;
            }

            // Selections from other categories are dropped first.
            y4.m_2.x0(selected, new GifFilterLambda(activity, 1), true);
            // The limit is checked after the cleanup, so four picks held in another category do
            // not block a tap here. With four picks already in this category, a fifth tap only
            // shows the max message.
            if(selected.size() >= 4) {
               String message = activity.getString(R.string.gf_select_max, Integer.valueOf(4));
               k5.g.d("getString(...)", message);
               activity.showToast(message);
               return;
            }

            // Grid and hint are refreshed after an add just as after a removal, so the shown state
            // follows selectedSet.
            selected.add(selection);
            activity.populateTemplateGrid();
            activity.updateQuotaHint();
         }
      }
   }
}

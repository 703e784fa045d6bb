/*
 * Saves each file in a list to the gallery as ".gif" and reports, in one toast, how many of those
 * saves succeeded.
 */
package livephoto;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class GifSavedCountLambda extends k5.h_2 implements j5.a_2 {
   public final List files;
   public final GifFactoryActivity activity;

   public GifSavedCountLambda(List files, GifFactoryActivity activity) {
      super(0);
      this.files = files;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      Iterator iterator = this.files.iterator();
      GifFactoryActivity activity = this.activity;
      int saved = 0;

      // A failed save is not counted but does not stop the loop. For example, three files with one
      // failure give 2, and an empty list still shows a toast with 0.
      while(iterator.hasNext()) {
         File file = (File) iterator.next();
         int zero = GifFactoryActivity.ZERO;
         if(activity.saveToGallery(file, ".gif")) {
            saved++;
         }
      }

      String message = activity.getString(R.string.gf_saved_count, Integer.valueOf(saved));
      k5.g.d("getString(...)", message);
      activity.showToast(message);
      return x4.f_2.c;
   }
}

/*
 * Saves the held file to the gallery. Action 0 saves it as ".mp4" and shows a toast for success or
 * failure; any other action saves it as ".gif" and shows nothing.
 */
package livephoto;

import android.view.View;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import java.io.File;

public final class GifSaveClickListener implements View.OnClickListener {
   public final int action;
   public final GifFactoryActivity activity;
   public final File file;

   public GifSaveClickListener(GifFactoryActivity activity, File file, int action) {
      this.action = action;
      this.activity = activity;
      this.file = file;
   }

   @Override
   public final void onClick(View view) {
      int action = this.action;
      File file = this.file;
      GifFactoryActivity activity = this.activity;
      switch (action){
         case 0: {
            int zero = GifFactoryActivity.ZERO;
            // The boolean from saveToGallery picks gf_saved or gf_save_fail.
            String message = activity.getString(activity.saveToGallery(file, ".mp4") ? R.string.gf_saved : R.string.gf_save_fail);
            k5.g.d("getString(...)", message);
            activity.showToast(message);
            return;
         }
         default:
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            k5.g.e("$file", file);
            // The return value is dropped, so this path gives the user no feedback.
            activity.saveToGallery(file, ".gif");
      }

   }
}

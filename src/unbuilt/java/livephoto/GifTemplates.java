/*
 * Fixed template tables and a caption lookup that falls back to an empty string when the resource
 * or index cannot be read.
 */
package livephoto;

import android.util.Log;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import java.util.List;

public abstract class GifTemplates {
   /**
    * 16 motion names, with repeats.
    */
   public static final List CAPTION_MOTIONS = y4.f_2.U(new String[]{"wave", "wave", "jump", "jump", "cheer", "cheer", "heart", "heart", "sway", "sway", "surprise", "surprise", "nod", "nod", "jump", "cheer"});
   /**
    * Ten caption array resources, g0 to g9.
    */
   public static final int[] CAPTION_RES_IDS = new int[]{R.array.gif_captions_g0, R.array.gif_captions_g1, R.array.gif_captions_g2, R.array.gif_captions_g3, R.array.gif_captions_g4, R.array.gif_captions_g5, R.array.gif_captions_g6, R.array.gif_captions_g7, R.array.gif_captions_g8, R.array.gif_captions_g9};
   /**
    * Eight distinct motion names.
    */
   public static final List MOTIONS = y4.f_2.U(new String[]{"wave", "jump", "nod", "cheer", "spin", "sway", "heart", "surprise"});

   public static String getCaption(GifFactoryActivity activity, int arrayRes, int index) {
      String message;
      try {
         // Any Throwable here, such as a missing resource or an index outside the array, is logged
         // with the resource id and index, and "" is returned instead.
         String caption = activity.getResources().getStringArray(arrayRes)[index];
         k5.g.b(caption);
         return caption;
      } catch (Throwable e) {
         StringBuilder builder = new StringBuilder("caption resource missing: res=");
         builder.append(arrayRes);
         builder.append(" idx=");
         builder.append(index);
         builder.append(' ');
         builder.append(e);
         message = builder.toString();
         Log.w("GifTemplates", message);
         return "";
      }
   }
}

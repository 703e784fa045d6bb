/*
 * A Runnable that replaces the held activity's progress text, through setProgressText, with a
 * string resource chosen by action. Actions 0 and 1 use gf_prog_upload, and any other value uses
 * gf_prog_subject.
 */
package livephoto;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

public final class GifProgressRunnable implements Runnable {
   /**
    * Fixed at construction. It picks only which string resource is shown, not which activity is
    * updated.
    */
   public final int action;
   public final GifFactoryActivity activity;

   public GifProgressRunnable(GifFactoryActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int action = this.action;
      GifFactoryActivity activity = this.activity;
      switch (action){
         case 0: {
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            String text = activity.getString(R.string.gf_prog_upload);
            k5.g.d("getString(...)", text);
            activity.setProgressText(text);
            return;
         }

         case 1: {
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            String text = activity.getString(R.string.gf_prog_upload);
            k5.g.d("getString(...)", text);
            activity.setProgressText(text);
            return;
         }

         // Every action value other than 0 and 1 ends here.
         default: {
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            String text = activity.getString(R.string.gf_prog_subject);
            k5.g.d("getString(...)", text);
            activity.setProgressText(text);
         }
      }

   }
}

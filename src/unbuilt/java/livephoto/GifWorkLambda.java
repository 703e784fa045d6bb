/*
 * A zero-argument job whose action selects the work. Actions 0 and 1 reread the custom captions on
 * the activity. Any other value builds a card or sticker result and posts it to the UI thread
 * through a TaskRunnable with code 12. The generation branch catches every Throwable, so a failure
 * also reaches the UI, as a cb built from the generic failure text and false.
 */
package livephoto;

import com.google.android.gms.internal.ads.cb;
import com.brarorio.nortemex.R;
import com.brarorio.nortemex.gif.GifFactoryActivity;

import app.dispatch.TaskRunnable;
import app.gallery.AppLogger;

public final class GifWorkLambda extends k5.h_2 implements j5.a_2 {
   public final int action;
   public final GifFactoryActivity activity;

   public GifWorkLambda(GifFactoryActivity activity, int action) {
      super(0);
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      int action = this.action;
      GifFactoryActivity activity = this.activity;
      switch (action){
         case 0: {
            int zero = GifFactoryActivity.ZERO;
            activity.readCustomCaptions();
            break;
         }

         case 1: {
            int zero = GifFactoryActivity.ZERO;
            activity.readCustomCaptions();
            break;
         }

         default:
            cb result;
            try {
               // The test on mode matches the one GifFactoryActionListener used for validation, so
               // buildCardResult runs only after both paths were checked there.
               if (k5.g.a(activity.mode, "card")) {
                  result = GifFactoryActivity.buildCardResult(activity);
               } else {
                  result = GifFactoryActivity.buildStickerResult(activity);
               }
            } catch (Throwable e) {
               // The exception's class name and message are logged under tag "GifFactory" before
               // the failure result is substituted.
               AppLogger logger = AppLogger.INSTANCE;
               StringBuilder message = new StringBuilder();
               message.append("work \u7ebf\u7a0b\u5f02\u5e38 ");
               message.append(e.getClass().getSimpleName());
               message.append(": ");
               message.append(e.getMessage());
               logger.d("GifFactory", message.toString());
               String failure = activity.getString(R.string.gf_fail_generic);
               k5.g.d("getString(...)", failure);
               result = new cb(failure, false, null);
            }

            // Reached on both the success and the failure path, so the activity gets a result
            // either way.
            activity.runOnUiThread(new TaskRunnable(12, result, activity));
      }

      return x4.f_2.c;
   }
}

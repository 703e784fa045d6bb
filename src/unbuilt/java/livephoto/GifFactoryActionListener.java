/*
 * Routes clicks on the gif factory screen by a fixed action code: 0 closes the activity, 1 opens
 * the works list, 2 and 3 open an image picker. Any other code validates the inputs, spends one
 * unit of a daily quota and starts generation on a background thread. The listener reads and
 * writes fields of the GifFactoryActivity it holds, so generation state such as busy, generated
 * and the bound views is shared with that activity. Generation is skipped while busy is true, and
 * busy is set before the thread starts.
 */
package livephoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorio.nortemex.R;
import com.brarorio.nortemex.data.AdQuota;
import com.brarorio.nortemex.data.AppContextHolder;
import com.brarorio.nortemex.gif.GifFactoryActivity;
import com.brarorio.nortemex.gif.GifWorksActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GifFactoryActionListener implements View.OnClickListener {
   /**
    * Set at construction. Every value outside 0 to 3 takes the generate branch.
    */
   public final int action;
   public final GifFactoryActivity activity;

   public GifFactoryActionListener(GifFactoryActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (action) {
         case 0 : {
            Activity activity = this.activity;
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", activity);
            activity.finish();
            return;
         }
         case 1 : {
            Context context = this.activity;
            int zero = GifFactoryActivity.ZERO;
            k5.g.e("this$0", context);
            context.startActivity(new Intent(context, GifWorksActivity.class));
            return;
         }
         case 2 : {
            Activity activity = this.activity;
            int zero = GifFactoryActivity.ZERO;
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            // The two pickers differ only in request code, 4101 here and 4102 in the next case.
            // Android returns that code with the result, so the two picks can be told apart.
            activity.startActivityForResult(Intent.createChooser(intent, null), 4101);
            return;
         }
         case 3 : {
            Activity activity = this.activity;
            int zero = GifFactoryActivity.ZERO;
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            activity.startActivityForResult(Intent.createChooser(intent, null), 4102);
            return;
         }
         default: {
            GifFactoryActivity activity = this.activity;
            int zero = GifFactoryActivity.ZERO;
            // A click while an earlier run is still marked busy does nothing.
            if(!activity.busy) {
               // Validation runs before the quota is touched, so a rejected click costs nothing.
               // Outside "card" mode one photo is needed, and "card" mode needs both inputPath and
               // secondPath.
               if(!k5.g.a(activity.mode, "card") && activity.inputPath == null) {
                  String message = activity.getString(R.string.gf_need_photo);
                  k5.g.d("getString(...)", message);
                  activity.showToast(message);
                  return;
               }

               if(k5.g.a(activity.mode, "card") && (activity.inputPath == null || activity.secondPath == null)) {
                  String message = activity.getString(R.string.gf_need_two_photos);
                  k5.g.d("getString(...)", message);
                  activity.showToast(message);
                  return;
               }

               // Outside card mode at least two template selections are required. Category 10 with
               // fewer than two templates gets the custom-captions message instead of the plain
               // select message.
               if(!k5.g.a(activity.mode, "card") && activity.selectedSet.size() < 2) {
                  int messageRes;
                  if(activity.category == 10 && activity.templates.size() < 2) {
                     messageRes = R.string.gf_need_custom_captions;
                  } else {
                     messageRes = R.string.gf_need_select;
                  }

                  String message = activity.getString(messageRes);
                  k5.g.b(message);
                  activity.showToast(message);
                  return;
               }

               // Mode 0 is Context.MODE_PRIVATE.
               SharedPreferences preferences = activity.getSharedPreferences("app_ad_Preferences", 0);
               // Holding AdQuota.LOCK keeps the read and the decrement together against any other
               // code that locks the same object.
               Object lock = AdQuota.LOCK;
               boolean granted = false;
               // Daily generation quota; the counter is reset when the date changes.
               synchronized(lock) {
                  String today = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(new Date(System.currentTimeMillis()));
                  int remaining;
                  // The stored count holds what is left for today, not what was used, and a
                  // negative stored value is read as 0. A stored day that differs from today,
                  // including the empty default on first use, takes the else branch.
                  if(k5.g.a(today, preferences.getString("gif_gen_day", ""))) {
                     remaining = Math.max(preferences.getInt("gif_gen_count", 0), 0);
                  } else {
                     preferences.edit().putString("gif_gen_day", today).putInt("gif_gen_count", AppContextHolder.DAILY_LIMIT).apply();
                     remaining = AppContextHolder.DAILY_LIMIT;
                  }

                  // Example: a stored count of 3 grants this click and writes 2. At 0 nothing is
                  // written and granted stays false.
                  if(remaining > 0) {
                     preferences.edit().putInt("gif_gen_count", remaining - 1).apply();
                     granted = true;
                  }
               }

               if(!granted) {
                  String message = activity.getString(R.string.gf_gen_quota_exhausted);
                  k5.g.d("getString(...)", message);
                  activity.showToast(message);
                  return;
               }

               // The screen switches to its working state only after the quota is granted: old
               // results are cleared, submit is disabled and progress is shown.
               activity.generated = false;
               activity.busy = true;
               ViewGroup resultBox = activity.resultBox;
               if(resultBox == null) {
                  // Each view must already be bound. If k5.g.g returns, throw null raises a
                  // NullPointerException.
                  k5.g.g("resultBox");
                  throw null;
               }

               resultBox.removeAllViews();
               TextView submitBtn = activity.submitBtn;
               if(submitBtn == null) {
                  k5.g.g("submitBtn");
                  throw null;
               }

               submitBtn.setEnabled(false);
               View progressBar = activity.progressBar;
               if(progressBar == null) {
                  k5.g.g("progress");
                  throw null;
               }

               // 0 is View.VISIBLE.
               progressBar.setVisibility(0);
               View progressText = activity.progressText;
               if(progressText == null) {
                  k5.g.g("progressText");
                  throw null;
               }

               progressText.setVisibility(0);
               // Action 2 of GifWorkLambda builds the card or sticker result and posts it back to
               // the UI thread.
               GifWorkLambda work = new GifWorkLambda(activity, 2);
               Thread thread = new a5.a_2(0, work);
               thread.setName("GifFactoryWork");
               thread.start();
            }

            return;
         }
      }
   }
}

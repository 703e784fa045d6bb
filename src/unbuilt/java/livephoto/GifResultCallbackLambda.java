/*
 * A per-item callback in an upload chain. It counts a true result, then calls
 * GifFactoryActivity.uploadNext with the same activity, style name, items and both counters, so
 * the counts carry from item to item.
 */
package livephoto;

import com.brarorio.nortemex.gif.GifFactoryActivity;

import java.util.List;

public final class GifResultCallbackLambda extends k5.h_2 implements j5.l_2 {
   public final GifFactoryActivity activity;
   public final k5.l_2 errorCount;
   public final List items;
   public final k5.l_2 successCount;
   public final String styleName;

   public GifResultCallbackLambda(GifFactoryActivity activity, String styleName, List items, k5.l_2 successCount, k5.l_2 errorCount) {
      super(1);
      this.successCount = successCount;
      this.activity = activity;
      this.errorCount = errorCount;
      this.items = items;
      this.styleName = styleName;
   }

   @Override
   public final Object invoke(Object result) {
      // A null argument throws here on unboxing. A false result leaves both counters unchanged.
      boolean success = (Boolean) result;
      k5.l_2 successCount = this.successCount;
      if(success) {
         ++successCount.h;
      }

      GifFactoryActivity.uploadNext(this.activity, this.styleName, this.items, this.errorCount, successCount);
      return x4.f_2.c;
   }
}

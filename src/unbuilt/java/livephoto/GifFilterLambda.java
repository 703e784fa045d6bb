/*
 * A one-argument predicate over x4.b_2 pairs, checked against the held activity's current state.
 * GifSelectItemClickListener passes action 1 to y4.m_2.x0.
 */
package livephoto;

import com.brarorio.nortemex.gif.GifFactoryActivity;

public final class GifFilterLambda extends k5.h_2 implements j5.l_2 {
   public final int action;
   public final GifFactoryActivity activity;

   public GifFilterLambda(GifFactoryActivity activity, int action) {
      super(1);
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object item) {
      switch (action){
         case 0: {
            x4.b_2 pair = (x4.b_2) item;
            k5.g.e("it", pair);
            // Action 0 is true only when h is 10 and i is at or past the end of templates, for
            // example i = 3 with three templates.
            return ((Number) pair.h).intValue() == 10 && ((Number) pair.i).intValue() >= this.activity.templates.size();
         }
         default: {
            x4.b_2 pair = (x4.b_2) item;
            k5.g.e("it", pair);
            // Any other action is true when h differs from the current category.
            return ((Number) pair.h).intValue() != this.activity.category;
         }
      }
   }
}

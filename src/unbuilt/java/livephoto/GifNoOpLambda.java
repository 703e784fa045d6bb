/*
 * A two-argument function that unboxes both arguments as Number, ignores them and returns
 * x4.f_2.c.
 */
package livephoto;

public final class GifNoOpLambda extends k5.h_2 implements j5.p_2 {
   /**
    * Shared instance. Arity 2 matches invoke.
    */
   public static final GifNoOpLambda INSTANCE = new GifNoOpLambda(2);

   @Override
   public final Object invoke(Object first, Object second) {
      ((Number)first).intValue();
      ((Number)second).intValue();
      return x4.f_2.c;
   }

   public GifNoOpLambda(int arity) {
      super(arity);
   }
}

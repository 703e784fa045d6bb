/*
 * Runs a request only when the stored availability object's check passes for this context; it then
 * submits a builder-configured call through the inherited b, and otherwise returns a task that has
 * already failed. API is built once in the static block and passed to the superclass constructor,
 * so every instance shares it.
 */
package appset;

import android.content.Context;

import androidx.emoji2.text.r_2;

import com.google.android.gms.common.api.Status;

import e3.i_2;

import n2.h_2;

import z3.k_2;

public final class AppSetClient extends f3.f_2 implements b3.a_2 {
   public static final r_2 API;

   public final Context context;
   public final e3.f_2 availability;

   @Override
   public final k_2 d() {
      Context context = this.context;
      e3.f_2 availability = this.availability;
      boolean available = false;
      // Only a result of exactly 0 lets the request go ahead. 212800000 is the same value that
      // AppSetServiceClient.d returns.
      if (availability.c(context, 212800000) == 0) {
         available = true;
      }

      if (available) {
         g3.i_2 builder = new g3.i_2();
         builder.a = new e3.d_2[]{b3.d_2.a};
         builder.d = new h_2(13, this);
         builder.b = false;
         builder.c = 27601;
         return b(0, builder.a());
      } else {
         // On this path no call is submitted, and the returned task is completed at once with an
         // exception that carries Status code 17.
         f3.d_2 exception = new f3.d_2(new Status(17, null, null, null));
         k_2 task = new k_2();
         task.d(exception);
         return task;
      }
   }

   static {
      i_2 clientBuilder = new i_2(23);
      j3.b_2 clientKey = new j3.b_2(1);
      API = new r_2("AppSet.API", clientKey, clientBuilder);
   }

   public AppSetClient(Context context, e3.f_2 availability) {
      super(context, API, f3.b_2.a, f3.e_2.b);
      this.context = context;
      this.availability = availability;
   }
}

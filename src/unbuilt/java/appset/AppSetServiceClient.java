/*
 * Connects to a service by interface descriptor and start action, and wraps the raw IBinder in an
 * AppSetServiceProxy. The remaining overrides hand fixed values to the superclass h3.i_2, and the
 * constructor passes all of its arguments straight through.
 */
package appset;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import f3.g;
import f3.h_2;

import h3.i_2;

public final class AppSetServiceClient extends i_2 {
   @Override
   public final int d() {
      return 212800000;
   }

   @Override
   public final IInterface o(IBinder binder) {
      // A null binder gives a null interface, not a proxy.
      if (binder == null) {
         return null;
      } else {
         // queryLocalInterface returns an object only when one is registered in this process under
         // this descriptor. Any other result, including null, gets a new proxy around the binder.
         IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.appset.internal.IAppSetService");
         return localInterface instanceof AppSetServiceProxy ? (AppSetServiceProxy) localInterface : new AppSetServiceProxy(binder);
      }
   }

   @Override
   public final String u() {
      // This is the same descriptor string that o queries.
      return "com.google.android.gms.appset.internal.IAppSetService";
   }

   @Override
   public final String v() {
      return "com.google.android.gms.appset.service.START";
   }

   @Override
   public final e3.d_2[] q() {
      return b3.d_2.b;
   }

   @Override
   public final boolean w() {
      return true;
   }

   public AppSetServiceClient(Context context, Looper looper, int clientId, h3.f_2 settings, g callbacks, h_2 failureListener) {
      super(context, looper, clientId, settings, callbacks, failureListener);
   }
}

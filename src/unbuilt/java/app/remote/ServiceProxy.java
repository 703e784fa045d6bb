package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy implements BoardSync, IInterface {
  public final IBinder binder;

  public ServiceProxy(IBinder iBinder) { binder = iBinder; }

  @Override public final IBinder asBinder() { return binder; }

  public final Parcel transact(Parcel in, int code) throws RemoteException {
    Parcel out=Parcel.obtain();
    // in is always recycled. out is recycled here only when an exception escapes; on success
    // the caller owns the returned parcel and must recycle it.
    try{ binder.transact(code,in,out,0); out.readException(); } catch(RuntimeException | RemoteException e){ out.recycle(); throw e; } finally{ in.recycle(); }
    return out;
  }
}

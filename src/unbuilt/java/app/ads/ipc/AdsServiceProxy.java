/*
 * Client-side Binder proxy that packs a context handle, an ad unit id, a flag word and a callback
 * handle into a Parcel. It then sends them as transaction 2 or 3 and reads a handle back from the
 * reply.
 */
package app.ads.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.sc;

public final class AdsServiceProxy extends sc {
    /**
     * The write order must match the order in which the receiving side reads the parcel. The only
     * difference from requestAdData is the transaction code.
     */
    public final n3.a_2 requestAd(n3.b_2 appContext, String adUnitId, int flags, n3.b_2 callback) throws RemoteException {
        Parcel data = Q();
        s3.b_2.c(data, appContext);
        data.writeString(adUnitId);
        data.writeInt(flags);
        s3.b_2.c(data, callback);
        Parcel reply = O(data, 2);
        n3.a_2 result = v0.a_2.p(reply);
        return result;
    }

    public final n3.a_2 requestAdData(n3.b_2 appContext, String adUnitId, int flags, n3.b_2 callback) throws RemoteException {
        Parcel data = Q();
        s3.b_2.c(data, appContext);
        data.writeString(adUnitId);
        data.writeInt(flags);
        s3.b_2.c(data, callback);
        // Transaction 3 selects the other remote method. The arguments are the same as in
        // requestAd.
        Parcel reply = O(data, 3);
        n3.a_2 result = v0.a_2.p(reply);
        return result;
    }

    public AdsServiceProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}

/*
 * Lazily creates one shared Service on the first getService call and returns that same object
 * afterwards; the null check and creation run under a lock on the holder, so concurrent first
 * calls cannot build two.
 */
package app.service;

import app.core.Service;

import android.content.Context;

public final class ServiceHolder {
    public static final ServiceHolder instance = new ServiceHolder();

    public Service service = null;

    public static Service getService(Context context) {
        Service result;
        synchronized (instance) {
            if (instance.service == null) {
                // Prefers the application context so the shared service does not hold on to the
                // caller's context; falls back to the given context when there is none.
                Context appContext = context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context;
                instance.service = new Service(18, appContext);
            }
            result = instance.service;
        }
        return result;
    }
}

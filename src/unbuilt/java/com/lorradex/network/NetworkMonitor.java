/*
 * Keeps one process-wide monitor that classifies the active network and obtains a cellular network
 * with internet capability for callers. requestNetwork returns the cached network while it is
 * still available; otherwise it registers a NetworkCallbackImpl, which stores the first network it
 * receives in activeNetwork for later calls and sets forceRequest on loss so that cache is
 * bypassed. unregisterCallback clears both the callback and the cached network, so a later request
 * registers afresh.
 */
package com.lorradex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.lorradex.log.Logger;
import com.lorradex.meta.ClassInfo;

import java.util.concurrent.atomic.AtomicBoolean;

@ClassInfo(ids = {0, 1, 636, 30})
public class NetworkMonitor {

    // getInstance's double-checked locking relies on this being volatile, so no thread sees a
    // partly built monitor.
    public volatile static NetworkMonitor instance;
    public ConnectivityManager connectivityManager;
    public NetworkCallbackImpl callback;
    public Network activeNetwork;
    // Set by onLost and cleared after a successful onAvailable; while true, requestNetwork skips
    // the cached network.
    public boolean forceRequest;

    private NetworkMonitor(Context context) {
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    // Any failure, including NoSuchMethodException, yields false, which removes only the
    // Wi-Fi-priority case from getNetworkType.
    private static boolean isMobileDataEnabled(ConnectivityManager connectivityManager) {
        try {
            java.lang.reflect.Method method = ConnectivityManager.class
                    .getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            return false; // 无法获取
        }
    }


    /**
     * @return 1: wifi, 2: 蜂窝(数据流量), 0 未知, 3 wifi 优先，4 vpn 5: 其他
     */
    public int getNetworkType() {
        // Checked in the order VPN, Wi-Fi with mobile data on, Wi-Fi, cellular, other, so VPN over
        // Wi-Fi gives 4; no available network, no capabilities or any exception leaves 0.
        int type = 0;
        try {
            android.net.NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (networkInfo == null || !networkInfo.isAvailable()) {

            } else {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {

                } else {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities == null) {

                    } else {
                        boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        boolean isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        if (isVpn) {
                            type = 4;
                        } else if (isMobileDataEnabled(connectivityManager) && isWifi) {
                            type = 3;
                        } else if (isWifi) {
                            type = 1;
                        } else if (isCellular) {
                            type = 2;
                        } else {
                            type = 5;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return type;
    }


    public void requestNetwork(NetworkListener listener) {
        if (this.connectivityManager == null) {
            listener.onNetwork(null);
            return;
        }

        if (this.activeNetwork != null && !this.forceRequest) {
            final NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(this.activeNetwork);
            boolean isAvailable = networkInfo != null && networkInfo.isAvailable();
            if (isAvailable) {
                listener.onNetwork(this.activeNetwork);
                return;
            }
        }

        // A callback that has already fired never calls a listener again, so it is unregistered to
        // make room for a fresh request.
        if (this.callback != null && this.callback.done.get()) {
            unregisterCallback();
        }

        if (this.callback != null) {
            // A request still in flight only takes the new listener, so the earlier caller's
            // listener is never called.
            callback.setListener(listener);
        } else {
            NetworkRequest build = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            // instance is the same object as this, because the private constructor is called only
            // from getInstance.
            this.callback = new NetworkCallbackImpl(listener, instance);
            try {
                connectivityManager.requestNetwork(build, callback);
            } catch (Exception e) {
                // The callback is dropped so the next call retries, and the caller gets null at
                // once.
                this.callback = null;
                listener.onNetwork(null);
            }
        }
    }


    // The finally block clears callback and activeNetwork even if unregistering throws;
    // forceRequest is left as it is.
    public synchronized void unregisterCallback() {
        if (this.connectivityManager == null) return;
        try {
            if (this.callback != null) {
                this.connectivityManager.unregisterNetworkCallback(this.callback);
            }
        } catch (Exception e) {
        } finally {
            this.callback = null;
            this.activeNetwork = null;
        }
    }

    public interface NetworkListener {

        void onNetwork(Network network);
    }

    @ClassInfo(ids = {0, 1, 636, 508})
    public static class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

        public NetworkListener listener;
        // Lets only the first onAvailable through, even if the system reports further networks.
        public AtomicBoolean done = new AtomicBoolean(false);
        public final NetworkMonitor monitor;


        public NetworkCallbackImpl(NetworkListener listener, NetworkMonitor networkMonitor) {
            this.listener = listener;
            this.monitor = networkMonitor;
        }

        public void setListener(NetworkListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAvailable(Network network) {
            if (!done.compareAndSet(false, true)) return;
            try {
                monitor.activeNetwork = network;
                listener.onNetwork(network);
                monitor.forceRequest = false;
            } catch (Exception e) {
                monitor.activeNetwork = null;
                listener.onNetwork(null);
            }
        }

        @Override
        public void onLost(Network network) {
            // activeNetwork stays in place; this flag alone makes the next requestNetwork skip it,
            // and with done already set that call unregisters this callback and requests again.
            monitor.forceRequest = true;
        }
    }
}

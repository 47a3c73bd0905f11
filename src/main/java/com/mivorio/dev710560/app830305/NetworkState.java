package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, asked for statically. The state comes from the ConnectivityManager
 * of the application Context handed over by init, which AudioCacheService.onCreate calls.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}

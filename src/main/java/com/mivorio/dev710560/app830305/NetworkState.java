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
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

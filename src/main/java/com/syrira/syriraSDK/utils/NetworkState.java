/*
 * Holds one process-wide connectivity answer. On API 24 and up, isOnline returns the connected
 * flag that NetworkStateCallback sets; on older versions it asks ConnectivityManager for the
 * active network on each call.
 */
package com.syrira.syriraSDK.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkState {
    @SuppressLint("StaticFieldLeak")
    private static NetworkState instance; //one instance only
    public final   Context      context;
    public         boolean      connected;

    private NetworkState(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static NetworkState getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkState(context);
        }
        return instance;
    }

    public boolean isOnline() {
        // The flag stays false until a registered callback reports an available network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return connected;
        } else {
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }
}

/*
 * Tracks connectivity through the platform network callback and feeds each reported network type
 * into the base class's available and lost handling. innerInit, called from the base constructor,
 * builds the callback and registers it, and dispose unregisters that same callback instance, so
 * dispose only works after initialization.
 */
package com.lantatra.dlc.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.mivofen.ane.AneLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class API21ConnectionChecker extends ConnectionChecker {

    /**
     * Both fields have no initializers because innerInit assigns them during super(context); an
     * initializer here would run afterwards and overwrite the registered values.
     */
    private API21NetworkCallback networkCallback;
    private NetworkRequest networkRequest;

    protected API21ConnectionChecker(Context context) {
        super(context);
        AneLogger.debug("Using API21ConnectionChecker");
    }

    @Override
    public void dispose() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    protected void innerInit() {
        networkCallback = new API21NetworkCallback(context, new IConnectionAvailabilityHandler() {
            @Override
            public void onConnectionAvailable(NETWORK_TYPE type) {
                handleAvailableConnection(type);
            }

            @Override
            public void onConnectionLost(NETWORK_TYPE type) {
                handleLostConnection(type);
            }
        });
        // A request with several transport types matches networks that have any of them, so both
        // Wi-Fi and cellular networks trigger the callback.
        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }
}

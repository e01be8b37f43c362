/*
 * Receives platform network events and, on each one, rescans every current network to settle on a
 * single active type, then reports that type to the checker's handler. The type passed on is the
 * state after the event, not the type of the network that changed.
 */
package com.lantatra.dlc.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.mivofen.ane.AneLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class API21NetworkCallback extends ConnectivityManager.NetworkCallback {

    private ConnectionChecker.IConnectionAvailabilityHandler handler;
    private Context context;
    private ConnectionChecker.NETWORK_TYPE activeNetworkType;

    public API21NetworkCallback(Context context, ConnectionChecker.IConnectionAvailabilityHandler handler) {
        this.context = context;
        this.handler = handler;
        activeNetworkType = ConnectionChecker.NETWORK_TYPE.NONE;
    }

    /**
     * Resets to NONE first so a vanished network never leaves a stale type. Wi-Fi wins and ends
     * the scan, while cellular is only recorded, so a later Wi-Fi entry can still replace it.
     * Example: networks [cellular, Wi-Fi] give WIFI, [cellular] alone gives MOBILE, and networks
     * with missing capabilities or unconnected info are skipped.
     */
    private void processNetworkType() {
        activeNetworkType = ConnectionChecker.NETWORK_TYPE.NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) continue;
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    activeNetworkType = ConnectionChecker.NETWORK_TYPE.WIFI;
                    break;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					activeNetworkType = ConnectionChecker.NETWORK_TYPE.MOBILE;
                }
            }
        }
        
        AneLogger.warn("Available network: " + activeNetworkType);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        processNetworkType();
        handler.onConnectionAvailable(activeNetworkType);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        // Another network may still be up after a loss, so this can report MOBILE or WIFI rather
        // than NONE.
        processNetworkType();
        handler.onConnectionLost(activeNetworkType);
    }
}

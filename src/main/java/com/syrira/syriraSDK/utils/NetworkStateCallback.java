/*
 * Keeps NetworkState.connected in step with the system once registered with ConnectivityManager:
 * an available network sets it true and a lost network sets it false, so the flag holds the state
 * from the latest event.
 */
package com.syrira.syriraSDK.utils;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback
{
    final         NetworkState networkState;


    public NetworkStateCallback(NetworkState networkState)
    {
        this.networkState = networkState;
    }

    // network is available for use
    @Override
    public void onAvailable(@NonNull Network network) {
        this.networkState.connected = true;
    }

    @Override
    public void onLost(@NonNull Network network) {
        this.networkState.connected = false;
    }

}

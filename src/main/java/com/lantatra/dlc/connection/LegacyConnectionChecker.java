/*
 * Tracks connectivity through the connectivity-change broadcast. Each broadcast rescans all
 * network info, settles on one type and reports it to the base class as a loss when nothing is
 * connected, or as an availability otherwise. The receiver is registered in innerInit and removed
 * in dispose.
 */
package com.lantatra.dlc.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivofen.ane.AneLogger;

public class LegacyConnectionChecker extends ConnectionChecker {

    /**
     * Has no initializer because innerInit assigns it during super(context); an initializer would
     * replace the reference to the registered receiver.
     */
    BroadcastReceiver receiver;

    protected LegacyConnectionChecker(Context context) {
        super(context);
        AneLogger.debug("Using LegacyConnectionChecker");
    }

    @Override
    public void dispose() {
        try {
            //NOTE: "dispose" may be called twice for the same instance, so the receiver may already be unregistered.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

            AneLogger.warn("LegacyConnectionChecker - Trying to unregister a receiver twice");
        }
    }

    @Override
    protected void innerInit() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] info = cm.getAllNetworkInfo();
                NETWORK_TYPE type = NETWORK_TYPE.NONE;
                // Wi-Fi takes priority and stops the scan, while mobile is kept only until a Wi-Fi
                // entry appears. Other connected types leave the result unchanged, so a device on
                // only such a network reports NONE.
                for (NetworkInfo i : info) {
                    if (i.isConnected()) {
                        if (i.getType() == ConnectivityManager.TYPE_WIFI) {
                            type = NETWORK_TYPE.WIFI;
                            break;
                        } else if (i.getType() == ConnectivityManager.TYPE_MOBILE) {
                            type = NETWORK_TYPE.MOBILE;
                            continue;
                        }
                    }
                }
                if (type == NETWORK_TYPE.NONE) {
                    handleLostConnection(type);
                } else {
                    handleAvailableConnection(type);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}

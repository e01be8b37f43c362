/*
 * Holds the shared connected flag and current network type for the connectivity checkers, and
 * turns raw type reports from subclasses into onAvailable and onLost calls on an optional
 * listener. Subclasses hook into the platform in innerInit, which the constructor calls, and
 * release those hooks in dispose.
 */
package com.lantatra.dlc.connection;

import android.content.Context;

import com.mivofen.ane.AneLogger;

public abstract class ConnectionChecker {
    public enum NETWORK_TYPE {WIFI, MOBILE, NONE, ANY}

    protected interface IConnectionAvailabilityHandler {
        void onConnectionAvailable(NETWORK_TYPE type);

        void onConnectionLost(NETWORK_TYPE type);
    }

    protected Context context;
    protected IConnectivityState handler;
    protected NETWORK_TYPE activeNetworkType;
    protected boolean connected;


    /**
     * innerInit runs before the subclass constructor body and its field initializers, so callbacks
     * can reach the handle methods while the subclass is still being built.
     */
    protected ConnectionChecker(Context context) {
        this.context = context;
        activeNetworkType = NETWORK_TYPE.NONE;
        innerInit();
    }

    public static ConnectionChecker createConnectionChecker(Context context) {
        return new API21ConnectionChecker(context);
    }

    protected abstract void innerInit();

    public abstract void dispose();

    private void logConnectionChanged() {
        AneLogger.debug("ConnectionChecker - Connection changed to: %s", activeNetworkType);
    }

    /**
     * Repeated reports of the current type are ignored. Example: NONE then WIFI sets connected and
     * fires onAvailable, while WIFI then MOBILE with connected already true only logs the change.
     */
    protected void handleAvailableConnection(NETWORK_TYPE type) {
        if (activeNetworkType != type) {
            activeNetworkType = type;
            if (!connected) {
                AneLogger.debug("ConnectionChecker - Connected to: %s", type);
                connected = true;
                if (handler != null) handler.onAvailable();
            } else {
                logConnectionChanged();
            }
        }
    }

    /**
     * Only a NONE report clears connected and fires onLost; a change such as WIFI to MOBILE just
     * logs.
     */
    protected void handleLostConnection(NETWORK_TYPE type) {
        if (activeNetworkType != type) {
            activeNetworkType = type;
            if (type == NETWORK_TYPE.NONE) {
                AneLogger.debug("ConnectionChecker - Connection lost");
                connected = false;
                if (handler != null) handler.onLost();
            } else {
                logConnectionChanged();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setHandler(IConnectivityState handler) {
        this.handler = handler;
    }

    /**
     * ANY matches even when nothing is connected.
     */
    public boolean supportsNetworkType(NETWORK_TYPE type) {
        return (type == NETWORK_TYPE.ANY || activeNetworkType == type);
    }
}

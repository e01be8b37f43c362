package com.lantatra.dlc.connection;

/**
 * Told by the ConnectionChecker when the device gets connected or loses every connection.
 */
public interface IConnectivityState {
    /**
     * Neither call says which network changed, only the overall state.
     */
    void onAvailable();
    void onLost();
}

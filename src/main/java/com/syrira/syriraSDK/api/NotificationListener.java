package com.syrira.syriraSDK.api;

/**
 * Told the unread notification total whenever the server reports it.
 */
public interface NotificationListener {
    /**
     * total is the whole unread count, not the change since the last call.
     */
    void onNotificationsChanged(int total);
}

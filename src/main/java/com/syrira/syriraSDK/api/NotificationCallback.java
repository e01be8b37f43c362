package com.syrira.syriraSDK.api;

/**
 * Receives the unread notification count after a notifications request.
 */
public interface NotificationCallback extends EventListener<Integer> {
    /**
     * The count is a plain int, so it is never null here.
     */
    void notificationCount(int count);
}

package com.syrira.syriraSDK.events;

import com.syrira.syriraSDK.api.EventListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners waiting for an answer over the event channel, keyed by the clientId of the message
 * that asked or by a message type. Registered on the API thread, used from the network callbacks.
 */
public final class ListenerRegistry extends ConcurrentHashMap<String, Set<EventListener<?>>> {

    public void removeListeners(String key) {
        // Removes the whole set for the key; a missing key does nothing.
        remove(key);
    }
}

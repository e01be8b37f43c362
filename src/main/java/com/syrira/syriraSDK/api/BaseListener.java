package com.syrira.syriraSDK.api;

/**
 * Listener type without callbacks of its own.
 */
public interface BaseListener extends EventListener {
}

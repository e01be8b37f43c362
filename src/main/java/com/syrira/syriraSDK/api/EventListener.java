package com.syrira.syriraSDK.api;

/**
 * Marker type of every listener handed to the SDK. The SDK routes a result by the listener's
 * concrete interface, and T names the result an ApiCallback receives.
 */
public interface EventListener<T> {
}

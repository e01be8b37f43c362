/*
 * Callback pair through which a game learns whether its session start succeeded or failed.
 */
package com.syrira.syriraSDK.api;

/**
 * Outcome of startSession.
 */
public interface StartListener {
    void onSessionStarted();

    void onStartSessionError();
}

package com.syrira.syriraSDK.api;

/**
 * Receives a response or an event payload as raw text; errors are not reported to it.
 */
public interface StringListener extends EventListener<String> {
    /**
     * Only success arrives, so a failure looks the same as no answer.
     */
    void onSuccess(String result);
}

/*
 * Reports a finished redemption flow as a result or error string.
 */
package com.syrira.syriraSDK.api;

public interface RedemptionCompleteFlowListener extends EventListener {
    void onSucceed(String result);
    void onError(String error);
}

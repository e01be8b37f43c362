/*
 * Callback that receives a single result value of type T.
 */
package com.syrira.syriraSDK.loyalty.ui.adapter;

public interface ResultCallback<T> {
    void onResult(T result);

}

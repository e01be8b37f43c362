/*
 * Single callback reporting a loyalty transaction's success, error text and transaction.
 */
package com.syrira.syriraSDK.api;

import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

@FunctionalInterface
public interface LoyTransactionListener {
    void onTransaction(boolean success, String error, LoyTransaction transaction);
}

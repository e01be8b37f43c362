/*
 * Shared engine of the redemption classes. redeem sends the start request, fills the transaction
 * with the server's redeemable and hands it to the RedemptionCallback it was given. onTransaction,
 * reached through LoyTransactionListener, commits the outcome and sends the completion request,
 * reporting to completeListener. Subclass constructors assign redemptionApi and completeListener
 * after this constructor has run, so the transaction already exists when any start method uses it.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.LoyTransactionListener;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.redeemable.RedeemableModel;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance registers itself with the Syrira singleton on construction and keeps one
 * LoyTransaction that is reused across redeem and completion.
 */
public abstract class RedemptionBase implements LoyTransactionListener {

    protected RequestApi redemptionApi;

    protected RedemptionCompleteResultListener completeListener;

    protected LoyTransaction transaction;

    /**
     * Only the completion listener is dropped; a completion request still goes out but its result
     * reaches no one.
     */
    protected void clearListener() {
        if (completeListener != null) {
            completeListener = null;
        }
    }

    public RedemptionBase() {
        Syrira.getInstance().registerRedemptionCallback(this);
        transaction = new LoyTransaction();
    }

    //-----------------------------------------------
    //Redemption Http methods
    //-----------------------------------------------
    public final void redeem(String key, String ids, RedemptionCallback redemptionCallback) {

        // Empty key or ids, or a missing API, end the call silently: no request is sent and the
        // callback is never told.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(ids)) {
            return;
        }
        if (redemptionApi == null) {
            return;
        }
        // ids is URI-encoded, so an id like "a b" is sent as "a%20b".
        redemptionApi.startRedemption(key, Uri.encode(ids), new ApiCallback() {
            @Override
            public void onError(NetworkResponse response) {
                redemptionCallback.onFailure(response);
            }

            @Override
            public void onSucceed(@Nullable Object o, NetworkResponse response) {
                // The result is cast to RedeemableModel and stored on this instance's transaction,
                // which is the same object then passed to onSuccess.
                RedeemableModel redeemableResponse = (RedeemableModel) o;
                transaction.setRedeem(redeemableResponse);
                // Any status other than exactly "complete" hands the transaction to the singleton
                // as the reward in progress.
                if (!redeemableResponse.getRedemption().getStatus().equals("complete")) {
                    Syrira.getInstance().setRewardInProgress(transaction);
                }
                redemptionCallback.onSuccess(transaction);
            }
        });
    }

    //-----------------------------------------------
    //Redemption Callback methods
    //-----------------------------------------------

    @Override
    public final void onTransaction(boolean success, String id, LoyTransaction transaction) {

        // With no API nothing happens, not even the commit. The transaction parameter hides the
        // field of the same name, so the one passed in is what gets marked.
        if (redemptionApi == null) {
            return;
        }
        // The local outcome is committed before the server is asked, so it stands whatever the
        // completion request returns.
        transaction.setComplete(success).commit();

        redemptionApi.completeRedemption(success, id, new ApiCallback() {
            @Override
            public void onError(NetworkResponse response) {
                Logger2.error("Complete Request redemption Error :" + response.code + " " + response.getError());
                if (completeListener != null) {
                    completeListener.failure(response);
                }
            }

            @Override
            public void onSucceed(@Nullable Object o, NetworkResponse response) {
                try {
                    JSONObject redemptionResponse = new JSONObject(response.response);
                    // The raw body is parsed again; "completed" and "complete" both count as done,
                    // while any other status becomes a failure with code 1000 and an empty error.
                    if (redemptionResponse.getString("status").equals("completed") || redemptionResponse.getString("status").equals("complete")) {
                        Logger2.debug("Redemption - Status: 200");
                        Logger2.info("Redemption Completed");
                        if (completeListener != null) {
                            completeListener.success(redemptionResponse);
                        }
                    } else {
                        Logger2.debug("Redemption - Status: 1000");
                        Logger2.info("Redemption Failure");
                        if (completeListener != null) {
                            completeListener.failure(new NetworkResponse(1000, ""));
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or lacks a status key ends here with only a printed
                    // stack trace, so the completion listener hears nothing.
                    e.printStackTrace();
                }
            }
        });
    }
}

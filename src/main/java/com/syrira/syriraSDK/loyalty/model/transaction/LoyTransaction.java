/*
 * Builds one loyalty transaction event with chained setters and, on commit, sends it to the
 * manager's tracker as a type string plus a map of string parameters. setType must be called
 * first, because setComplete and commit use the builder it creates and would fail on null without
 * it.
 */
package com.syrira.syriraSDK.loyalty.model.transaction;

import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.model.redeemable.RedeemableModel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyTransaction {

    private StringBuilder type;
    private HashMap<String, String> params = new HashMap<>();

    private int amount;

    private RedeemableModel redeemableModel;

    public LoyTransaction() {
    }

    public void commit() {
        LoyaltyManager.getInstance().tracker.trackTransaction(type.toString(), params);
    }

    public int getAmount() {
        return amount;
    }

    public RedeemableModel getRedeem() {
        return redeemableModel;
    }

    public LoyTransaction setComplete(boolean done) {
        // Appends a suffix on every call, so setType("X") then setComplete(true) gives X_DONE, and
        // a second call would give X_DONE_DONE.
        type.append(done ? "_DONE" : "_FAILED");
        return this;
    }

    public LoyTransaction setError(String errorMessage) {
        try {
            // Uses the message field when the text is a JSON object that has one; otherwise the
            // raw text is kept as the reason.
            errorMessage = new JSONObject(errorMessage).getString("message");
        } catch (JSONException ignored) {
        }
        params.put("reason", errorMessage);
        return this;
    }

    public LoyTransaction setPrice(String price) {
        params.put("price", price);
        return this;
    }

    public LoyTransaction setRedeem(RedeemableModel redeemableModel) {
        this.redeemableModel = redeemableModel;
        // Quantity is the reward's amount times its redeemable's amount; for example, 2 × 5 gives
        // 10.
        amount = redeemableModel.getReward().getAmount() * redeemableModel.getReward().getRedeemable().getAmount();
        params.put("quantity", String.valueOf(amount));
        params.put("reward", String.valueOf(redeemableModel.getReward().getRedeemable().getSku()));
        return this;
    }

    public LoyTransaction setType(String type) {
        this.type = new StringBuilder(type);
        return this;
    }
}

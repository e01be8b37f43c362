/*
 * Maps one redemption record from JSON: its id, the offer, reward, application and installation it
 * belongs to, its status, type and points. The id and reference setters return this so calls can
 * be chained, while setPoints and setType return nothing and end a chain.
 */
package com.syrira.syriraSDK.loyalty.model.redeem;

import com.syrira.syriraSDK.utils.json.annotation.JsonKey;

public class Redemption {

    /**
     * Bound to the JSON key _id; getId and setId are its accessors.
     */
    @JsonKey(value = "_id")
    private String _id;

    @JsonKey(value = "offerId")
    private String offerId;

    @JsonKey(value = "rewardId")
    private String rewardId;

    @JsonKey(value = "applicationId")
    private String applicationId;

    @JsonKey(value = "installationId")
    private String installationId;

    @JsonKey(value = "status")
    private String status;

    @JsonKey(value = "type")
    private String type;

    /**
     * Stays 0 unless the JSON or setPoints supplies a value, since no constructor sets it.
     */
    @JsonKey(value = "points")
    private int points;

    public Redemption() {
    }

    /**
     * Takes installationId before applicationId, the reverse of the field order, and leaves type
     * null and points 0 for the setters to fill.
     */
    public Redemption(String offerId, String rewardId, String installationId, String applicationId, String status,
                      String _id) {
        this.offerId = offerId;
        this.rewardId = rewardId;
        this.installationId = installationId;
        this.applicationId = applicationId;
        this.status = status;
        this._id = _id;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getId() { return _id; }

    public String getInstallationId() {
        return installationId;
    }

    public String getOfferId() {
        return offerId;
    }

    public int getPoints() {
        return points;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Redemption setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public Redemption setId(String _id) { this._id = _id; return this; }

    public Redemption setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public Redemption setOfferId(String offerId) {
        this.offerId = offerId;
        return this;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public Redemption setRewardId(String rewardId) {
        this.rewardId = rewardId;
        return this;
    }

    public Redemption setStatus(String status) {
        this.status = status;
        return this;
    }

    public void setType(String type) {
        this.type = type;
    }
}

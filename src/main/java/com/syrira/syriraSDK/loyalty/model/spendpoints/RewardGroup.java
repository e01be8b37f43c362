/*
 * Groups a list of rewards with their notification state, an id and assets, as read from the JSON
 * keys notifications, rewards and _id; assets carries no key annotation.
 */
package com.syrira.syriraSDK.loyalty.model.spendpoints;

import com.syrira.syriraSDK.loyalty.model.base.Notifications;
import com.syrira.syriraSDK.loyalty.model.loyalty.Assets;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.utils.json.annotation.JsonKey;

import java.util.List;

public class RewardGroup {

    @JsonKey(value = "notifications")
    private Notifications notifications;

    /**
     * Starts as null, so getRewards returns null until JSON or setRewards supplies a list.
     */
    @JsonKey(value = "rewards")
    private List<Reward> rewards = null;

    @JsonKey(value = "_id")
    private String _id;

    private Assets assets;

    public Assets getAssets() {
        return assets;
    }

    public String getId() {
        return _id;
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public void setAssets(Assets assets) {
        this.assets = assets;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setNotifications(Notifications notifications) {
        this.notifications = notifications;
    }

    public void setRewards(List<Reward> rewards) {
        this.rewards = rewards;
    }

    @Override
    public String toString() {
        // Prints the _id field under the label id and relies on each nested object's own toString.
        return "RewardGroup{" +
                "notifications=" + notifications +
                ", rewards=" + rewards +
                ", id='" + _id + '\'' +
                ", assets=" + assets +
                '}';
    }
}

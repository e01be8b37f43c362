package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The quest area: description and the reward amount text.
 */
public class QuestStyle {

    private WPText description;
    /**
     * The reward amount has its own text style, separate from the description.
     */
    private WPText rewardAmount;

    public WPText getDescription() {
        return description;
    }

    public WPText getRewardAmount() {
        return rewardAmount;
    }
}

package com.syrira.syriraSDK.loyalty.model.quest;

import com.syrira.syriraSDK.loyalty.model.loyalty.Assets;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a quest: its steps and the reward for completing them.
 */
public class Group {

    private String status;
    /**
     * These are quest.Step, not loyalty.Step.
     */
    private List<Step> steps = new ArrayList<>();
    /**
     * A single reward per group, unlike the reward lists elsewhere; null unless set.
     */
    private Reward reward;
    private Assets assets;

    public String getStatus() {
        return status;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public Reward getReward() {
        return reward;
    }

    public Assets getAssets() {
        return assets;
    }
}

package com.syrira.syriraSDK.loyalty.model.scratch;

import com.syrira.syriraSDK.loyalty.model.redeem.Redemption;

import java.util.ArrayList;
import java.util.List;

/**
 * A scratch card (the scratch query answer): its grid, the outcome ("win", "pending", "lose") and the reward redemption a win starts.
 */
public class Scratch {

    /**
     * A plain string; nothing here checks that it is "win", "pending" or "lose".
     */
    private String status;
    private List<GridIcon> gridIcons = new ArrayList<>();
    /**
     * Typed Redemption, though named reward.
     */
    private Redemption reward;

    public String getStatus() {
        return status;
    }

    public List<GridIcon> getGridIcons() {
        return gridIcons;
    }

    public Redemption getReward() {
        return reward;
    }
}

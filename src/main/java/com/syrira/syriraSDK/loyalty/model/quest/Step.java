package com.syrira.syriraSDK.loyalty.model.quest;

/**
 * A step of a quest group.
 */
public class Step {

    /**
     * Only a status, unlike loyalty.Step, which also has assets.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}

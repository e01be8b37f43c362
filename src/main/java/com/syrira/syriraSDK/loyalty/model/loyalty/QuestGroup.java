/*
 * Holds one quest group with getters only: status, notification count, currentStep number, its
 * steps and its assets.
 */
package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a quest offer with its steps.
 */
public class QuestGroup {

    private String status;
    private int notifications;
    private int currentStep;
    /**
     * Starts as an empty list rather than null.
     */
    private List<Step> steps = new ArrayList<>();
    private Assets assets;

    public String getStatus() {
        return status;
    }

    public int getNotifications() {
        return notifications;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public Assets getAssets() {
        return assets;
    }
}

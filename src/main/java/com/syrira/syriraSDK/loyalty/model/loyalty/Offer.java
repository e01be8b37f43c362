/*
 * Holds one offer with getters only: its id and type strings, status, remaining time, completed
 * flag, notification count and assets, plus lists of reward groups and quest groups.
 */
package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer ("tactic") of the loyalty card; its type tells which screen opens it.
 */
public class Offer {

    private String id;
    private String type;
    private String status;
    private long timeLeft;
    private boolean completed;
    private int notifications;
    private Assets assets;
    /**
     * Both list fields start as empty lists rather than null, so a new instance can be iterated
     * without a null check.
     */
    private List<RewardGroup> rewardGroups = new ArrayList<>();
    private String viewType;
    private String strategy;
    /**
     * A plain int, so an unset value reads as 0 rather than null.
     */
    private int currentGroup;
    private List<QuestGroup> groups = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getNotifications() {
        return notifications;
    }

    public Assets getAssets() {
        return assets;
    }

    public List<RewardGroup> getRewardGroups() {
        return rewardGroups;
    }

    public String getViewType() {
        return viewType;
    }

    public String getStrategy() {
        return strategy;
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    public List<QuestGroup> getGroups() {
        return groups;
    }
}

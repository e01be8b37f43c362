package com.syrira.syriraSDK.loyalty.model.quest;

import com.syrira.syriraSDK.loyalty.model.loyalty.Assets;

import java.util.ArrayList;
import java.util.List;

/**
 * A quest (the quest query answer): its groups in play and its assets.
 */
public class Quest {

    /**
     * A list despite its singular name; starts empty.
     */
    private List<Group> currentQuestGroup = new ArrayList<>();
    private Assets assets;

    public List<Group> getCurrentQuestGroup() {
        return currentQuestGroup;
    }

    public Assets getAssets() {
        return assets;
    }
}

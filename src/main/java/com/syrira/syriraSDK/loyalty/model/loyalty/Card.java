package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * The loyalty card: its sections in screen order.
 */
public class Card {

    /**
     * Starts empty, so a card without sections yields an empty list, not null.
     */
    private List<Section> sections = new ArrayList<>();

    public List<Section> getSections() {
        return sections;
    }
}

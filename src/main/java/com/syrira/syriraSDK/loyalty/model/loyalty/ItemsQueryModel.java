package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an items query.
 */
public class ItemsQueryModel {

    /**
     * Starts empty, so an answer without items yields an empty list.
     */
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }
}

package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * The loyalty card of the player (GET sdk/v2/loyalty): its offers ("tactics"), the card with its sections and the balances.
 */
public class LoyaltyModel {

    /**
     * Starts empty; card and balances below have no default and stay null unless set.
     */
    private List<Offer> tactics = new ArrayList<>();
    private Card card;
    private Balances balances;

    public List<Offer> getTactics() {
        return tactics;
    }

    public Card getCard() {
        return card;
    }

    public Balances getBalances() {
        return balances;
    }
}

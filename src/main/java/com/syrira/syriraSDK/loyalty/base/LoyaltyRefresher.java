package com.syrira.syriraSDK.loyalty.base;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the views that show an offer's countdown, each with the offer's (status, expiry) pair, and
 * on each tick (LoyaltyTicker) hands every one its pair to redraw from. Main thread only.
 */
public final class LoyaltyRefresher extends Observable {

    /**
     * A linked map, so views update in registration order; registering again replaces the pair.
     */
    public final Map<Observer, Pair<String, Long>> observers = new LinkedHashMap<>();

    public boolean isRegistered(Observer observer) {
        return observers.containsKey(observer);
    }

    public void register(Observer observer, Pair<String, Long> state) {
        observers.put(observer, state);
    }

    /**
     * Shows the registered countdowns at once rather than at the next tick.
     */
    public void start() {
        refresh();
    }

    public void refresh() {
        // Iterates over a copy, so an observer may register or drop entries during its own update.
        for (Map.Entry<Observer, Pair<String, Long>> entry : new ArrayList<>(observers.entrySet())) {
            // update is called directly, without setChanged or notifyObservers.
            entry.getKey().update(this, entry.getValue());
        }
    }
}

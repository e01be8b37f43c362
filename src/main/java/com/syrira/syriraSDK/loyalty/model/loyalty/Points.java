package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * A current and a total amount: the player's points (current balance, lifetime total), or an achievement accumulator's progress.
 */
public class Points {

    /**
     * Longs, 0 when not set; nothing here keeps current within total.
     */
    private long current;
    private long total;

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }
}

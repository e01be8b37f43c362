package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * Receives the outcome of a scratch card: lost (all cells uncovered without a win) or won.
 */
public interface ScratchListener {
    /**
     * Neither callback carries data; which one is called is the whole outcome.
     */
    void onScratchLost();
    void onScratchWon();
}

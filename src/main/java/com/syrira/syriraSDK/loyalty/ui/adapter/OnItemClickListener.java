package com.syrira.syriraSDK.loyalty.ui.adapter;

/**
 * Told which item of a list was clicked: its position and the item.
 */
public interface OnItemClickListener<T> {
    /**
     * position is the adapter position; RewardsAdapter passes the reward id as the item.
     */
    void onClick(int position, T item);
}

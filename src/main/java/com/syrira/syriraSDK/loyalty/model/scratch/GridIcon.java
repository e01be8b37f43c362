package com.syrira.syriraSDK.loyalty.model.scratch;

/**
 * A cell of the scratch grid: its image, how many alike there are and whether it is the winning one.
 */
public class GridIcon {

    private String url;
    private int count;
    private boolean win;

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    /**
     * Named getWin rather than isWin; returns the raw flag.
     */
    public boolean getWin() {
        return win;
    }
}

/*
 * Holds the selected and unselected tab text styles, which JsonMapper fills from keys named as the
 * fields.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The tab texts of the achievement screen.
 */
public class Tabs {

    private WPText selectedTabText;
    private WPText unselectedTabText;

    public WPText getSelectedTabText() {
        return selectedTabText;
    }

    public WPText getUnselectedTabText() {
        return unselectedTabText;
    }
}

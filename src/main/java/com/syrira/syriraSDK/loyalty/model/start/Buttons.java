/*
 * Holds the two button looks, enabled and disabled, that JsonMapper fills from the keys
 * enabledButton and disabledButton when the theme is mapped.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPButton;

/**
 * The enabled and disabled button looks.
 */
public class Buttons {

    private WPButton enabledButton;
    private WPButton disabledButton;

    public WPButton getEnabledButton() {
        return enabledButton;
    }

    public WPButton getDisabledButton() {
        return disabledButton;
    }
}

package com.syrira.syriraSDK.loyalty.model.start;

/**
 * The featured area of the main menu: its container and the bubble.
 */
public class FeaturedViewStyle {

    /**
     * Nothing here supplies a default, so a part missing from the theme stays null.
     */
    private Container container;
    private Bubble bubble;

    public Container getContainer() {
        return container;
    }

    public Bubble getBubble() {
        return bubble;
    }
}

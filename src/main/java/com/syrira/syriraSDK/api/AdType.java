package com.syrira.syriraSDK.api;

/**
 * An ad campaign type the game listens to, by the name the server gives it.
 */
public final class AdType {
    private final String name;

    /**
     * There is no equals override, so two AdTypes with the same name are not equal.
     */
    public AdType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

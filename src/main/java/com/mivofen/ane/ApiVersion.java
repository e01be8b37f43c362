/*
 * API levels, each with its own integer value.
 */
package com.mivofen.ane;

public enum ApiVersion {
    LEGACY(1),
    V2(2);

    private final int value;

    private ApiVersion(int value) {
        this.value = value;
    }
}

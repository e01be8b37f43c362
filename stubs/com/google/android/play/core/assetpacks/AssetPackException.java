// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks, a Play Store service that the
// registries don't serve): the error a failed AssetPackManager task carries.
package com.google.android.play.core.assetpacks;

public class AssetPackException extends Exception {
    private final int errorCode;

    public AssetPackException(int errorCode) {
        super("Asset pack error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

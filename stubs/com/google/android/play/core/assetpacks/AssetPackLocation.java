// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks, a Play Store service that the
// registries don't serve): where a completed pack lies on disk.
package com.google.android.play.core.assetpacks;

/**
 * Unlike Play's AssetPackLocation, this stub lacks path() and packStorageMethod().
 */
public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}

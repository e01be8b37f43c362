// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks, a Play Store service that the
// registries don't serve): the listener AssetPackManager tells of each pack state change.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}

// Stand-in for Play asset delivery (com.google.android.play.core.assetpacks, a Play Store service that the
// registries don't serve): hands out the app's AssetPackManager.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}

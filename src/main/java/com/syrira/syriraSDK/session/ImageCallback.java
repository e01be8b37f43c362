/*
 * Relays the end of a bulk image load back to the session's listeners, reporting loyalty as
 * enabled and the session as started.
 */
package com.syrira.syriraSDK.session;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class ImageCallback implements BitmapDownloader.Callback<Bitmap> {
    final SessionManager manager;

    ImageCallback(SessionManager manager) {
        this.manager = manager;
    }

    /**
     * A failed load is reported exactly like a successful one, so session start still completes.
     */
    @Override
    public void onError(Loader<Bitmap> loader) {
        if (manager.loyaltyListener != null) manager.loyaltyListener.onLoyaltyStatusChanged(true);
        if (manager.startListener != null) manager.startListener.onSessionStarted();
    }

    @Override
    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> files) {
        if (manager.loyaltyListener != null) manager.loyaltyListener.onLoyaltyStatusChanged(true);
        if (manager.startListener != null) manager.startListener.onSessionStarted();
    }
}

/*
 * Receives the bitmap downloaded for a reward row's notification icon and sets it as the badge on
 * that row's action button.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class NotificationIconCallback implements BitmapDownloader.Callback<Bitmap> {

    final RewardListAdapter.RewardViewHolder viewHolder;

    NotificationIconCallback(RewardListAdapter.RewardViewHolder rewardViewHolder) {
        this.viewHolder = rewardViewHolder;
    }

    @Override
    public final void onError(Loader<Bitmap> loader) {
    }

    @Override
    public final void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
        // Only the first bitmap is used; a null or empty list leaves the current badge in place.
        if (list != null && list.size() > 0) {
            this.viewHolder.actionButton.setNotificationBitmap(list.get(0));
        }
    }
}

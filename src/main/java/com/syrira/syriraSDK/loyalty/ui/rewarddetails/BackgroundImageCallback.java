/*
 * Receives the bitmaps downloaded for a reward row's background image and passes the whole list to
 * that row's background view.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class BackgroundImageCallback implements BitmapDownloader.Callback<Bitmap> {

    final RewardListAdapter.RewardViewHolder viewHolder;

    BackgroundImageCallback(RewardListAdapter.RewardViewHolder rewardViewHolder) {
        this.viewHolder = rewardViewHolder;
    }

    /**
     * A failed download is ignored, so the view keeps whatever background it already shows.
     */
    @Override
    public final void onError(Loader<Bitmap> loader) {
    }

    @Override
    public final void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
        this.viewHolder.backgroundView.setBackgroundImage(list);
    }
}

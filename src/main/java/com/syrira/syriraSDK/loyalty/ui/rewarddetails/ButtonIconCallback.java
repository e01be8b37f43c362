/*
 * Receives the bitmaps downloaded for a reward row's claim-button background and passes the whole
 * list to that row's action button.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class ButtonIconCallback implements BitmapDownloader.Callback<Bitmap> {

    final RewardListAdapter.RewardViewHolder viewHolder;

    ButtonIconCallback(RewardListAdapter.RewardViewHolder rewardViewHolder) {
        this.viewHolder = rewardViewHolder;
    }

    /**
     * A failed download is ignored; the button keeps the background images it already has.
     */
    @Override
    public final void onError(Loader<Bitmap> loader) {

    }

    @Override
    public final void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
        this.viewHolder.actionButton.setBackgroundImages(list);
    }
}

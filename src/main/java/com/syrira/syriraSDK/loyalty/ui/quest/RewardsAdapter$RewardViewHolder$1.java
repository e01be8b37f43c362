package com.syrira.syriraSDK.loyalty.ui.quest;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;

import java.util.List;

/**
 * Image callback for a reward holder that sets every loaded bitmap as the background of the given
 * image view; a failed load leaves the view as it is.
 */
final class RewardsAdapter$RewardViewHolder$1 implements BitmapDownloader.Callback<Bitmap> {
    final RewardsAdapter.RewardViewHolder holder;
    final WPImageView imageView;

    RewardsAdapter$RewardViewHolder$1(RewardsAdapter.RewardViewHolder holder, WPImageView wPImageView) {
        this.holder = holder;
        this.imageView = wPImageView;
    }

    @Override
    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> response) {
        this.imageView.setBackgroundImage(response);
    }

    @Override
    public void onError(Loader<Bitmap> loader) {
    }
}

package com.syrira.syriraSDK.loyalty.ui.quest;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

/**
 * Image callback that puts the first loaded bitmap on the holder's quest image; a failed load is
 * ignored.
 */
final class RewardsAdapter$RewardViewHolder$5 implements BitmapDownloader.Callback<Bitmap> {
    final RewardsAdapter.RewardViewHolder holder;

    RewardsAdapter$RewardViewHolder$5(RewardsAdapter.RewardViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> response) {
        this.holder.questImage.setQuestImage(response.get(0));
    }

    @Override
    public void onError(Loader<Bitmap> loader) {
    }
}

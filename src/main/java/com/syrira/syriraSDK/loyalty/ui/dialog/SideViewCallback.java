/*
 * Image-load callback that hands downloaded bitmaps to the dialog's side view and ignores
 * failures. It reads sideView when the load completes, and onViewCreated sets that view in
 * landscape before starting the load.
 */
package com.syrira.syriraSDK.loyalty.ui.dialog;

import android.graphics.Bitmap;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class SideViewCallback implements BitmapDownloader.Callback<Bitmap> {
    private final RedeemDialog redeemDialog;

    SideViewCallback(RedeemDialog redeemDialog) {
        this.redeemDialog = redeemDialog;
    }

    @Override
    public void onError(Loader<Bitmap> loader) {

    }

    @Override
    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> images) {
        redeemDialog.sideView.setBackgroundImage(images);
    }
}

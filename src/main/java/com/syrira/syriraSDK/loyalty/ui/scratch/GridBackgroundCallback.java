/*
 * Completes scratch-view setup when no card bitmap was cached. It takes the first downloaded
 * scratcher-background bitmap as the card image and passes it to the scratch view along with the
 * win and lose icons. It also passes the overlay colour and the counts and images maps held by the
 * owning GridImageCallback.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.List;

final class GridBackgroundCallback implements BitmapDownloader.Callback<Bitmap> {
  final Bitmap winBitmap;
  final GridImageCallback owner;
  final Bitmap loseBitmap;

  GridBackgroundCallback(GridImageCallback owner, Bitmap winBitmap, Bitmap loseBitmap) {
    this.owner = owner;
    this.winBitmap = winBitmap;
    this.loseBitmap = loseBitmap;
  }

  @Override
  public void onError(Loader<Bitmap> source) {
  }

  @Override
  public void onSuccess(Loader<Bitmap> source, List<Bitmap> loadedObjects) {
    // Only the first loaded bitmap is used. The overlay colour is the first entry of the
    // activity's overlay style, parsed by Color.parseColor.
    owner.activity.scratchView.setup(loadedObjects.get(0), winBitmap, loseBitmap, Color.parseColor(owner.activity.overlayStyle.getColors().get(0)), owner.counts, owner.images);
  }
}

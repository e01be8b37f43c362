/*
 * Receives the grid bitmaps that ScratchActivity.setupScratch requested and expects them in the
 * order of its URL list: one per grid icon, then an optional lose icon. It fills the shared images
 * map by grid index and takes the win icon at the activity's winIndex. It then sets up the scratch
 * view directly with the cached card bitmap, or, if that has not arrived, downloads the scratcher
 * background and finishes through GridBackgroundCallback.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.detailviewmodel.DetailView;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;

import java.util.HashMap;
import java.util.List;

final class GridImageCallback implements BitmapDownloader.Callback<Bitmap> {
  final ScratchActivity activity;
  final boolean hasLoseIcon;
  final HashMap images;
  final HashMap counts;
  final DetailView detailView;

  GridImageCallback(ScratchActivity activity, boolean hasLoseIcon, HashMap images, HashMap counts, DetailView detailView) {
    this.activity = activity;
    this.hasLoseIcon = hasLoseIcon;
    this.images = images;
    this.counts = counts;
    this.detailView = detailView;
  }

  @Override
  public void onError(Loader<Bitmap> source) {
    Log.e("Error", "error downloading");
  }

  @Override
  public void onSuccess(Loader<Bitmap> source, List<Bitmap> loadedObjects) {
    // Before the reveal has started, only the image card is shown. Afterwards the reveal will not
    // run again, so the scratch view is made visible and fully opaque here.
    if (!activity.animationStarted) {
      activity.imageCard.setVisibility(View.VISIBLE);
    } else {
      activity.scratchView.setVisibility(View.VISIBLE);
      activity.scratchView.setAlpha(1.0f);
    }

    int size = loadedObjects.size();

    Bitmap loseBitmap = null;

    // Example: three grid icons plus a lose icon give four bitmaps, so size becomes 3 and index 3
    // is the lose bitmap.
    if (hasLoseIcon) {
      size = loadedObjects.size() - 1; // the last bitmap is the lose icon
      loseBitmap = loadedObjects.get(size);
    }

    for (int i = 0; i < size; i++) {
      images.put(i, loadedObjects.get(i));
    }

    Bitmap winBitmap = null;
    // Grid icons come first in the list, so winIndex also indexes loadedObjects. A value of -1
    // means no icon is marked as the win.
    if (activity.winIndex != -1) {
      winBitmap = loadedObjects.get(activity.winIndex);
    }

    // cardBitmap is set by the card download in ScratchActivity. When it is still null, the
    // scratcher background is fetched again.
    if (activity.cardBitmap != null) {
      activity.scratchView.setup(activity.cardBitmap, winBitmap, loseBitmap, Color.parseColor(activity.overlayStyle.getColors().get(0)), counts, images);
    } else {
      List<String> background = ((WPImage) detailView.getScratcher().getBackground()).getUrl(activity.locale);
      if (background.size() > 0)
        Syrira.getInstance().getImageLoader().loadAll(background, new GridBackgroundCallback(this, winBitmap, loseBitmap));
    }

  }
}

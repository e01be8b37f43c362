/*
 * Binds downloaded images to views, keeping at most one live request per view in the views map.
 * display cancels and forgets any earlier request for the same view, then starts a new one. Its
 * callbacks touch the view only if the map still holds that exact request, so a late result for a
 * replaced request is ignored. WPImageView targets get the whole bitmap list, other targets are
 * treated as ImageView and get the first bitmap, and errors show a placeholder. load and loadAll
 * skip the map and pass the caller's callback straight to the downloader.
 */
package com.syrira.syriraSDK.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImageLoader {
    /**
     * Entries are removed when their request succeeds or fails. Until then the map holds the view
     * strongly.
     */
    final Map<View, ImageRequest> views = new HashMap<>();
    private final BitmapDownloader downloader;

    public ImageLoader(Context context) {
        this.downloader = new BitmapDownloader(context);
    }

    public final void loadAll(List<String> urls, BitmapDownloader.Callback<Bitmap> callback) {
        ImageRequest loader = new ImageRequest(urls);
        downloader.load(loader, callback);
    }

    public final void load(String imgLink, BitmapDownloader.Callback<Bitmap> callback) {
        List<String> urls = new ArrayList<>();
        urls.add(imgLink);
        loadAll(urls, callback);
    }



    public final void display(List<String> imgLink, View view) {
        int placeHolder = R.drawable.ic_temp_placeholder;
        // Setting cancelled makes BitmapDownloader skip both callbacks for the old request, and
        // removing it lets the new request take its slot.
        ImageRequest loader = views.get(view);
        if (loader != null) {
            loader.cancelled = true;
            views.remove(view);
        }

        // An empty list starts no download; the view just gets the placeholder.
        if (imgLink.size() > 0) {
            loader = new ImageRequest(imgLink);
            loader.target = view;
            views.put(view, loader);
            downloader.load(loader, new BitmapDownloader.Callback<Bitmap>() {

                @Override
                public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
                    Object target = ((ImageRequest) loader).target;
                    if (target instanceof WPImageView) {
                        WPImageView imageView = (WPImageView) target;
                        // The identity check against the map keeps an older request, if it still
                        // got through, from overwriting a view that now belongs to a newer one.
                        if (views.get(imageView) == loader && list != null) {
                            imageView.setBackgroundImage(list);
                            views.remove(imageView);
                        }
                    } else {
                        ImageView imageView = (ImageView) target;
                        if (views.get(target) == loader && list != null) {
                            // Only the first bitmap is used for a plain ImageView, even if several
                            // URLs were given.
                            imageView.setImageBitmap(list.get(0));
                            views.remove(target);
                        }
                    }
                }

                @Override
                public void onError(Loader<Bitmap> loader) {
                    Object target = ((ImageRequest) loader).target;
                    if (target instanceof WPImageView) {
                        WPImageView imageView = (WPImageView) target;
                        if (views.get(imageView) == loader) {
                            imageView.setImageResource(placeHolder);
                            views.remove(target);
                        }
                    } else {
                        ImageView imageView = (ImageView) target;
                        if (views.get(imageView) == loader) {
                            imageView.setImageResource(placeHolder);
                            views.remove(target);
                        }
                    }
                }
            });
        } else {
            // The view is cast to ImageView here, so a view of another kind throws
            // ClassCastException.
            ImageView imageView = (ImageView) view;
            imageView.setImageResource(placeHolder);
        }
    }
}

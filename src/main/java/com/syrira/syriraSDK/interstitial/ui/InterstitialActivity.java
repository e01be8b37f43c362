/*
 * Displays a downloaded interstitial and reports what the player does with it. The ad object does
 * not travel in the Intent. createIntent parks it in a static map under its id, and onCreate
 * fetches it by the id extra. onDestroy drops it only when the screen is really finishing, so a
 * recreated screen still finds it. Views are built in code on one FrameLayout, with the ad
 * background added first so that every child sits above it.
 */
package com.syrira.syriraSDK.interstitial.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.iad.IAdChild;
import com.syrira.syriraSDK.loyalty.model.iad.IAdResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one interstitial ad full screen: its background, main image, close and action buttons,
 * whose images the SDK has downloaded before opening it. What happens to the ad goes to the SDK's
 * AdEventReceiver as broadcasts aimed at this package, each with the ad id: INT_OPENED when shown,
 * BTN_CLICKED with the action of the action button, BTN_CLOSE for the close button.
 */
public class InterstitialActivity extends Activity {

    /**
     * The ads handed to createIntent, by id, until their screen finishes.
     */
    private static final Map<String, IAdResponse> ads = new HashMap<>();

    private IAdResponse ad;

    /**
     * Must run before the screen starts, because onCreate only looks up what this stored; an ad
     * whose id is already present replaces the earlier one.
     */
    public static Intent createIntent(Context context, String lang, String orientation, IAdResponse adResponse) {
        ads.put(adResponse.getId(), adResponse);
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra("id", adResponse.getId());
        intent.putExtra("lang", lang);
        intent.putExtra("orientation", orientation);
        // started from the application context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = ads.get(getIntent().getStringExtra("id"));
        // With no ad under the id, the screen closes at once, showing nothing and broadcasting
        // nothing.
        if (ad == null) {
            finish();
            return;
        }
        String lang = getIntent().getStringExtra("lang");
        // Only the exact text "LANDSCAPE" picks landscape; anything else, null included, locks to
        // sensor portrait.
        setRequestedOrientation("LANDSCAPE".equals(getIntent().getStringExtra("orientation"))
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        ImageView background = image(ad.getContent().getAssets().getBackground(), lang);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Children are added in list order, so a later one is drawn over an earlier one; tags
        // other than the three known ones are ignored.
        for (IAdChild child : ad.getContent().getChildren()) {
            if (child.getTag().equals("mainImg")) {
                root.addView(image(child.getAssets().getBackground(), lang), place(Gravity.CENTER));
            } else if (child.getTag().equals("closeBtn")) {
                ImageView close = image(child.getAssets().getBackground(), lang);
                close.setOnClickListener(v -> {
                    // The broadcast goes out before finish, so the event is sent before the screen
                    // is torn down.
                    broadcast("BTN_CLOSE", null);
                    finish();
                });
                root.addView(close, place(Gravity.TOP | Gravity.END));
            } else if (child.getTag().equals("actionBtn")) {
                ImageView action = image(child.getAssets().getBackground(), lang);
                action.setOnClickListener(v -> {
                    broadcast("BTN_CLICKED", child.getAction());
                    finish();
                });
                root.addView(action, place(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
        }
        setContentView(root);
        // Null only on the first creation, so a screen rebuilt after a configuration change does
        // not report INT_OPENED twice.
        if (savedInstanceState == null) {
            broadcast("INT_OPENED", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the screen to recreate it, so the ad stays
        // in the map for the new instance.
        if (ad != null && isFinishing()) {
            ads.remove(ad.getId());
        }
    }

    private ImageView image(WPAsset asset, String lang) {
        ImageView view = new ImageView(this);
        // Images load through the SDK's image loader in the ad language, and a colour asset paints
        // its first colour; any other asset leaves an empty view.
        if (asset instanceof WPImage) {
            Syrira.getInstance().getImageLoader().display(((WPImage) asset).getUrl(lang), view);
        } else if (asset instanceof WPColor) {
            view.setBackgroundColor(Color.parseColor(asset.getStyle().getColor().getColors().get(0)));
        }
        return view;
    }

    private static FrameLayout.LayoutParams place(int gravity) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
    }

    private void broadcast(String action, String clickedAction) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("id", ad.getId());
        // Only the action button passes a clicked action; the open and close events carry the id
        // alone.
        if (clickedAction != null) {
            intent.putExtra("clickedAction", clickedAction);
        }
        sendBroadcast(intent);
    }
}

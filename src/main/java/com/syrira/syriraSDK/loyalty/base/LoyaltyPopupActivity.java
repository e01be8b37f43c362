/*
 * Base for loyalty popups, built on LoyaltyBaseActivity. After the base onCreate has set the
 * layout and theme, it wires the close button and mirrors the header's side icons for
 * right-to-left. It then loads the popup background and the orientation-dependent header image in
 * one batch, and tells the presenter once those bitmaps arrive. The header icons, separator and
 * close icon are displayed separately, and the background view reports its third slice position so
 * the close button can be shifted. An open sound plays once per screen, remembered across
 * recreation through the saved instance state.
 */
package com.syrira.syriraSDK.loyalty.base;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPResizedText;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.start.Header;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.image.loader.BitmapDownloader.Callback;

import java.util.List;

public abstract class LoyaltyPopupActivity extends LoyaltyBaseActivity implements View.OnClickListener {
    public ImageView closeButton;
    public WPImageView backgroundImageView;
    private WPResizedText titleView;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a rotation or recreation does not
     * replay the open sound.
     */
    private boolean openSoundPlayed;

    /**
     * Only the slice's top is used, shifting the close button up by a quarter of its height. Layout
     * 2 leaves the button in place.
     */
    private void setHeaderOffset(float top, float right) {
        // getHeight()/4 is integer division: a 90 px button with top 200 gets translation 200 - 22
        // = 178.
        if (loyaltyManager.theme.getLoyalty().getLayout() != 2)
            closeButton.setTranslationY(top - closeButton.getHeight() / 4);
    }

    @Override
    public void onClick(View view) {
        // Only the close button is handled: it plays the close sound and finishes the popup.
        if (view.getId() == R.id.close_button) {
            soundPlayer.playSound(this, "popupClose");
            finish();
        }
    }

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the sound check at the end of onCreate.
        if (savedInstanceState != null) {
            openSoundPlayed = savedInstanceState.getBoolean("playedScreenOpenSound");
        }

        int currentOrientation = getResources().getConfiguration().orientation;
        closeButton = findViewById(R.id.close_button);
        titleView = findViewById(R.id.title_text_view);
        backgroundImageView = findViewById(R.id.background_image_view);
        WPImageView leftIcon = findViewById(R.id.imageViewLeft);
        WPImageView rightIcon = findViewById(R.id.imageViewRight);
        WPImageView separator = findViewById(R.id.imageViewBottom);
        // In right-to-left layouts the header side icons are turned 180 degrees so they face the
        // other way.
        if (rtl) {
            leftIcon.setRotation(180);
            rightIcon.setRotation(180);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        if (loyaltyManager.theme.getLoyalty() != null) {
            // The header image URL, when present, is added after these portrait background URLs,
            // so all of them go to the loader in one batch.
            List<String> allUrls = loyaltyManager.theme.getLoyalty().getPopup().getBackgroundPortrait().getUrl(loyaltyManager.getLoyaltyLocale());
            WPImage headerImage;
            if (theme.getLoyalty().getPopup().getHeader() != null && theme.getLoyalty().getPopup().getHeader().getImage() != null) {
                backgroundImageView.setHasHeader(true);
                // The Scratch screen always uses the default header image; other screens switch to
                // the landscape image only in landscape orientation.
                if (getScreenName().equals("Scratch") || currentOrientation != Configuration.ORIENTATION_LANDSCAPE)
                    headerImage = theme.getLoyalty().getPopup().getHeader().getImage();
                else
                    headerImage = theme.getLoyalty().getPopup().getHeader().getImageLandscape();
                // Only the first URL of the header image for the locale is added.
                allUrls.add(String.valueOf(headerImage.getUrl(locale).get(0)));
            } else {
                backgroundImageView.setHasHeader(false);
            }
            if (!theme.getLoyalty().isEnableParticles()) {
                particleSystem.setVisibility(View.GONE);
            }
            // The presenter is notified only after the whole batch succeeds; on error it is never
            // notified.
            Syrira.getInstance().getImageLoader().loadAll(allUrls, new Callback<Bitmap>() {
                @Override
                public final void onSuccess(Loader<Bitmap> loader, List<Bitmap> results) {
                    backgroundImageView.setBackgroundImage(results);
                    Presenter presenter = getPresenter();
                    if (presenter != null)
                        presenter.onAssetsDownloaded();
                }

                @Override
                public final void onError(Loader<Bitmap> loader) {
                }
            });

            Header header = theme.getLoyalty().getPopup().getHeader();
            if (header != null) {
                if (header.getRightIcon() != null && rightIcon != null) {
                    Syrira.getInstance().getImageLoader().display(theme.getLoyalty().getPopup().getHeader().getRightIcon().getUrl(locale), rightIcon);
                }
                if (header.getLeftIcon() != null && leftIcon != null) {
                    Syrira.getInstance().getImageLoader().display(theme.getLoyalty().getPopup().getHeader().getLeftIcon().getUrl(locale), leftIcon);
                }
                if (header.getSeparator() != null && separator != null) {
                    Syrira.getInstance().getImageLoader().display(theme.getLoyalty().getPopup().getHeader().getSeparator().getUrl(locale), separator);
                }
            }
            Syrira.getInstance().getImageLoader().display(theme.getLoyalty().getIcons().getCloseIcon().getUrl(locale), closeButton);
            // When the view reports where its third slice sits, setHeaderOffset moves the close
            // button.
            backgroundImageView.setThirdSlicePositionListener((top, right) -> setHeaderOffset(top, right));
        }
        // The flag is set right after playing, so the sound plays once per screen instance,
        // including after recreation.
        if (!openSoundPlayed) {
            soundPlayer.playSound(this, "popupOpen");
            openSoundPlayed = true;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("playedScreenOpenSound", openSoundPlayed);
    }

    /**
     * The text is picked by the activity's locale; a WPText with no text leaves the title
     * unchanged.
     */
    public final void setTitleFromText(WPText title) {
        if (title.getText() != null) {
            setTitle(title.getText().get(locale));
        }
    }

    /**
     * The title view is styled from the popup header's title style before the text is set; a null
     * header, title or style anywhere along that chain ends in the catch.
     */
    public final void setTitle(String text) {
        try {
            titleView.applyStyle(theme.getLoyalty().getPopup().getHeader().getTitle().getStyle()).setText(text);
        } catch (NullPointerException e) {
            // A theme without the header's title style shows "NoTitle", unstyled.
            titleView.setText("NoTitle");
        }
    }
}

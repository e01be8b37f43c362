/*
 * Runs a scratch-card popup from the view model's data through to claiming the result. When the
 * combined detail-view and scratch data arrive, onDataLoaded styles the screen, downloads the card
 * images and prepares a fade from the image card to the scratch view. setupScratch then builds
 * per-icon count and image maps and starts the grid download that GridImageCallback completes. The
 * package-private fields cardBitmap, winIndex, overlayStyle, animationStarted, imageCard and
 * scratchView are read by those callbacks. Saved state keeps the animation, scratch and claim
 * flags, so a recreated popup skips the reveal and can show the claim loader again.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.base.wrappers.CardAnimationListener;
import com.syrira.syriraSDK.loyalty.base.wrappers.ScratchImageCard;
import com.syrira.syriraSDK.loyalty.base.wrappers.ScratchView;
import com.syrira.syriraSDK.loyalty.base.wrappers.ScratchListener;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.detailviewmodel.DetailView;
import com.syrira.syriraSDK.loyalty.model.scratch.GridIcon;
import com.syrira.syriraSDK.loyalty.model.scratch.Scratch;
import com.syrira.syriraSDK.loyalty.model.start.SideView;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.utils.SoundPlayer;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Scratch-card popup. The scratch view reports the outcome through onScratchLost/onScratchWon.
 * The image card reports the end of its animation through onCardAnimationEnd(). Claim and redeem
 * go through the view model.
 */
public class ScratchActivity extends LoyaltyPopupActivity implements
        ScratchListener,
        CardAnimationListener,
        RedeemDialog.Listener {

    private ScratchViewModel viewModel;

    /**
     * Bitmap at index 1 of the card download. When it is non-null, GridImageCallback uses it as
     * the scratch card instead of downloading the background again.
     */
    Bitmap cardBitmap;

    /**
     * Index of the grid icon marked as the win, or -1 when none is. It is reset in onCreate and
     * set in setupScratch.
     */
    int winIndex;
    /**
     * Colours of the scratcher overlay. Only the first colour is used to tint the scratch layer.
     */
    WPColorStyle overlayStyle;

    // ui stuff
    private ValueAnimator revealAnimator;
    ScratchImageCard imageCard;
    ScratchView scratchView;
    private WPBlinkLoader loader;
    private DetailView detailView;
    private WPTextResizedButton actionButton;
    private WPTextView descriptionText;
    WPImageView sideImageView;

    /**
     * True once the reveal animation has been started. It is saved under "state", so a recreated
     * popup keeps the card hidden.
     */
    boolean animationStarted;

    private boolean scratchDone;
    private int orientation;
    private boolean isWin;

    private String scratchId;
    /**
     * Set when the view model reports a win through scratchWon. After recreation it makes
     * setupScratch show the loader instead of the action button.
     */
    private boolean claimPressed;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_scratch;
    }

    @Override
    public final String getScreenName() {
        return "Scratch";
    }

    @Override
    public final void onDialogClosed(int dialogType) {
        finish();
    }

    @Override
    public final void onDialogConfirmed(int dialogType) {
        finish();
    }

    @Override
    public final void onScratchLost() {
        viewModel.updateScratchStatus(scratchId, "completed");
        if (detailView.getLoseText() != null) {
            descriptionText.setDisplayText(detailView.getLoseText().getText().get(locale)).applyStyle(detailView.getLoseText().getStyle());
        }
        isWin = false;
        scratchDone = true;
        showClaimButton();
    }

    @Override
    public final void onScratchWon() {
        descriptionText.setDisplayText(detailView.getWinText().getText().get(locale)).applyStyle(detailView.getWinText().getStyle());
        isWin = true;
        scratchDone = true;
        showClaimButton();
    }

    private void showClaimButton() {
        actionButton.setVisibility(View.VISIBLE);
        // After scratching, the action button takes the place of the close button.
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // After a win, back does not close the popup. It runs the same result check as the claim
        // button instead.
        if (!isWin) {
            super.onBackPressed();
        } else
            viewModel.checkScratchResult();
    }

    @Override
    public final void onCardAnimationEnd() {
        Logger2.log("Animation Finished");
        // The guard stops the reveal from starting twice. It also keeps it from starting after
        // recreation, when revealAnimator was never created.
        if (!animationStarted) {
            revealAnimator.start();
            animationStarted = true;
        }
    }

    private void showLoading(Boolean show) {
        // Only true is acted on. False leaves the loader, the button and claimPressed unchanged.
        if (show) {
            showLoader();
            claimPressed = true;
        }
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
        loader.start();
        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The offer id travels in a nested bundle under "bundle", which onCreate reads back. With
     * CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought to the top rather than
     * a new one being created.
     */
    public static Intent createIntent(Context context, String offerId) {
        Bundle offer = new Bundle();
        Intent intent = new Intent(context, ScratchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        offer.putString("SCRATCH_ID", offerId);
        intent.putExtra("bundle", offer);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. Without the bundle, scratchId stays null and loadOffer
        // passes null to the view model.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            scratchId = bundle.getString("SCRATCH_ID");
        }
        super.onCreate(savedInstanceState);
        LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(this, savedInstanceState, Syrira.getInstance().networkManager, Syrira.getInstance().sSessionHandler);
        viewModel = new ViewModelProvider(this, factory).get(ScratchViewModel.class);
        // combinedData drives the screen build, resultEvent the result dialogs, loading the
        // progress bar, scratchWon the claim loader, and noReward closes the popup.
        viewModel.combinedData.observe(this, this::onDataLoaded);
        viewModel.resultEvent.observe(this, this::onOfferStatusChanged);
        viewModel.loading.observe(this, this::toggleProgress);
        viewModel.scratchWon.observe(this, this::showLoading);
        viewModel.noReward.observe(this, this::onFinishRequested);

        // The orientation is captured once and is used later to decide whether the landscape side
        // view is filled.
        orientation = getResources().getConfiguration().orientation;

        winIndex = -1;

        // These flags come from onSaveInstanceState under the same keys. On a first launch they
        // stay false.
        if (savedInstanceState != null) {
            animationStarted = savedInstanceState.getBoolean("state");
            scratchDone = savedInstanceState.getBoolean("isDoneWithScratching");
            claimPressed = savedInstanceState.getBoolean("isAlreadyPressClaim");
        }
        // closeButton belongs to the base class. It stays hidden once scratching has finished,
        // matching showClaimButton.
        if (scratchDone)
            closeButton.setVisibility(View.INVISIBLE);

        actionButton = findViewById(R.id.WPTextResizedButton2);
        descriptionText = findViewById(R.id.description_text);

        imageCard = findViewById(R.id.scratchImageCard);
        scratchView = findViewById(R.id.scratch_view);
        loader = findViewById(R.id.dotLoading1);

        scratchView.setScratchListener(this);
        imageCard.setAnimationListener(this);
        actionButton.setOnClickListener(this::onClaimClicked);

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The offer bundle is looked up under "bundle" in the saved state. If none is found,
        // scratchId keeps the value read from the intent.
        Bundle bundle = savedInstanceState.getBundle("bundle");
        if (bundle != null) {
            scratchId = bundle.getString("SCRATCH_ID");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBundle("offer", outState.getBundle("bundle"));
        // These keys must match the ones read in onCreate.
        outState.putBoolean("state", animationStarted);
        outState.putBoolean("isDoneWithScratching", scratchDone);
        outState.putBoolean("isAlreadyPressClaim", claimPressed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The scratch view receives the view model on every start, and again in setupScratch.
        scratchView.setViewModel(viewModel);
    }

    private void toggleProgress(Boolean show) {
        findViewById(R.id.progress_bar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final Presenter getPresenter() {
        // The base class calls the presenter. Here it is a lambda for loadOffer, whose results
        // come back through combinedData.
        return this::loadOffer;
    }

    private void loadOffer() {
        viewModel.loadUIModel(scratchId);
    }

    private void onClaimClicked(View v) {
        SoundPlayer.getInstance().playSound(this, "claimButtonClicked");
        viewModel.checkScratchResult();
    }

    private void onFinishRequested(Boolean requested) {
        if (requested) {
            finish();
        }
    }

    /**
     * The animated value runs from 0 to 1, and the image card fades as 1 minus it. At exactly 0,
     * as at the start of the animation, the scratch view becomes visible and the description
     * switches to the scratcher text.
     */
    private void onRevealUpdate(DetailView view, ValueAnimator valueAnimator) {
        float alpha = (float) valueAnimator.getAnimatedValue();
        imageCard.setAlpha(1 - alpha);
        scratchView.setAlpha(alpha + 5);
        if (alpha == 0) {
            scratchView.setVisibility(View.VISIBLE);
            descriptionText.setDisplayText(view.getScratcher().getDescription().getText().get(locale));
        }
    }

    /**
     * Expects exactly two entries: "dt", the detail view, and "sv", the scratch. Any other size or
     * a missing entry returns early. Note that detailView is stored before the scratch entry is
     * checked.
     */
    private void onDataLoaded(HashMap data) {
        if (data.size() != 2) {
            return;
        }
        DetailView view = (DetailView) data.get("dt");
        if (view == null) {
            return;
        }
        detailView = view;
        Scratch scratch = (Scratch) data.get("sv");
        if (scratch == null) {
            return;
        }
        setTitleFromText(view.getTitle());

        overlayStyle = view.getScratcher().getOverlay().getStyle().getColor();

        imageCard.setEnabled(true);
        descriptionText.setDisplayText(view.getCardSelection().getDescription().getText().get(locale)).applyStyle(view.getCardSelection().getDescription().getStyle());

        // Only layout 2 with a background uses the glow, and its gradient must be a WPColor.
        if (theme.getLoyalty().getLayout() == 2 && view.getBackground() != null) {
            WPColor backgroundColor = (WPColor) view.getBackground().getGradient();
            if (backgroundColor != null) {
                backgroundImageView.setGlowBackground(backgroundColor.getStyle());
            }
        }

        // The list holds the card-selection icon URLs followed by the first scratcher background
        // URL. Example: the icon list [a] becomes [a, b], so loadedObjects.get(1) below is the
        // bitmap for b and becomes cardBitmap.
        List<String> background = view.getCardSelection().getIcon().getUrl(locale);
        background.add(((WPImage) view.getScratcher().getBackground()).getUrl(locale).get(0));
        if (background.size() > 0)
            Syrira.getInstance().getImageLoader().loadAll(background, new BitmapDownloader.Callback<Bitmap>() {
                @Override
                public void onSuccess(Loader<Bitmap> source, List<Bitmap> loadedObjects) {
                    // This becomes the card bitmap that GridImageCallback prefers over a second
                    // background download.
                    cardBitmap = loadedObjects.get(1);
                    imageCard.setBitmaps(loadedObjects);
                    imageCard.setOverLay(overlayStyle);
                    // paints the card image and the overlay onto the card
                    imageCard.drawCard();
                }

                @Override
                public void onError(Loader<Bitmap> source) {

                }
            });

        // Landscape only. The side view is filled from the theme's popup side view, either as a
        // colour with rounded corners or as downloaded images. Other asset types leave it
        // unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sideImageView = findViewById(R.id.side_view);
            SideView sideView = theme.getLoyalty().getPopup().getSideView();
            if (sideView != null) {
                WPAsset sideBackground = sideView.getBackground();
                if (sideBackground != null) {
                    if (sideBackground instanceof WPColor) {
                        WPColor sideColor = (WPColor) sideBackground;
                        sideImageView.setColorStyle(sideColor.getStyle().getColor())
                                .setRoundCorners(sideColor.getStyle().getShape());
                    } else if (sideBackground instanceof WPImage) {
                        Syrira.getInstance().getImageLoader().loadAll(((WPImage) sideBackground).getUrl(loyaltyManager.getLocale()), new BitmapDownloader.Callback<Bitmap>() {
                            @Override
                            public void onSuccess(Loader<Bitmap> source, List<Bitmap> loadedObjects) {
                                sideImageView.setBackgroundImage(loadedObjects);
                            }

                            @Override
                            public void onError(Loader<Bitmap> source) {

                            }
                        });
                    }
                }
            }
        }

        // On first load the reveal is only prepared, and onCardAnimationEnd() starts it. After
        // recreation the card stays hidden and the scratch description shows at once.
        if (!animationStarted) {
            // The value eases in and out from 0 to 1 over 500 ms. onRevealUpdate turns each value
            // into the alphas of both views.
            revealAnimator = ValueAnimator.ofFloat(0, 1);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(500);
            revealAnimator.addUpdateListener(valueAnimator -> onRevealUpdate(view, valueAnimator));
        } else {
            // After recreation the card is already past its animation, so it is hidden and the
            // scratcher description is shown directly.
            imageCard.setVisibility(View.INVISIBLE);
            descriptionText.setDisplayText(view.getScratcher().getDescription().getText().get(locale));
        }

        // Runs on every data load, including after recreation, so the grid is rebuilt each time.
        setupScratch(scratch, view);
    }

    private void setupScratch(Scratch scratch, DetailView view) {
        scratchView.setViewModel(viewModel);
        // A claim already in progress shows the loader, and the button text, style and background
        // are skipped.
        if (claimPressed) {
            showLoader();
        } else {
            // The button says "collect" for a "win" or "pending" status, or when there is no lose
            // text at all. Any other status with lose text gets "ok".
            if (scratch.getStatus().equals("win")
                    || scratch.getStatus().equals("pending")
                    || view.getLoseText() == null) {
                actionButton.setText(stringResolver.getLocalizedString("collect")).initViews();
            } else {
                actionButton.setText(stringResolver.getLocalizedString("ok")).initViews();
            }
            actionButton.applyStyle(loyaltyManager.theme.getLoyalty().getButtons().getEnabledButton().getTitle().getStyle());
            WPAsset background = loyaltyManager.theme.getLoyalty().getButtons().getEnabledButton().getBackground();
            if (background instanceof WPImage) {
                // A background given as an image is downloaded and applied when it arrives. Other
                // background types leave the button's background unchanged.
                Syrira.getInstance().getImageLoader().loadAll(((WPImage) background).getUrl(loyaltyManager.getLocale()), new BitmapDownloader.Callback<Bitmap>() {
                    @Override
                    public void onSuccess(Loader<Bitmap> source, List<Bitmap> loadedObjects) {
                        actionButton.setBackgroundImages(loadedObjects);
                    }

                    @Override
                    public void onError(Loader<Bitmap> source) {

                    }
                });
            }
        }

        // counts and images share the keys 0 to n-1 in grid icon order. images starts with null
        // placeholders that GridImageCallback replaces. Example: icons A (count 3) and B (count 2,
        // win) give counts {0:3, 1:2}, images {0:null, 1:null}, urls [A, B] and winIndex 1.
        HashMap<Integer, Integer> counts = new HashMap<>();
        HashMap<Integer, Bitmap> images = new HashMap<>();
        List<String> urls = new ArrayList<>();

        List<GridIcon> gridIcons = scratch.getGridIcons();
        for (int i = 0; i < gridIcons.size(); i++) {
            GridIcon gridIcon = gridIcons.get(i);
            counts.put(i, gridIcon.getCount());
            images.put(i, null);
            urls.add(gridIcon.getUrl());
            // If several icons are marked as a win, the last one's index is kept.
            if (gridIcon.getWin()) {
                winIndex = i;
            }
        }

        boolean hasLoseIcon = false;

        // The lose icon URL goes last. This order is what lets GridImageCallback treat the final
        // bitmap as the lose icon.
        if (view.getLoseIcon() != null) {
            urls.add(((WPImage) view.getLoseIcon()).getUrl(locale).get(0));
            hasLoseIcon = true;
        }

        if (urls.size() > 0)
            Syrira.getInstance().getImageLoader().loadAll(urls, new GridImageCallback(this, hasLoseIcon, images, counts, view));
    }

    /**
     * pair.first is a status string and pair.second a NetworkResponse or null. "stated" and
     * unknown statuses do nothing.
     */
    private void onOfferStatusChanged(Pair pair) {
        String status = (String) pair.first;
        switch (status) {
            case "stated":
                break;
            case "completed_reward":
                showFragment((NetworkResponse) pair.second);
                break;
            // A points completion has no server response: a bare 200 drives the success dialog.
            case "completed_points":
                showFragment(new NetworkResponse(200, null));
                break;
            // A failure shows the dialog only when a server response came with it.
            case "failed":
                if (pair.second != null)
                    showFragment((NetworkResponse) pair.second);
                break;
        }
    }
}

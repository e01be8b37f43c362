/*
 * Shows one featured loyalty offer as a tappable card and opens the screen that fits the offer's
 * type. It reads language and direction from its arguments, and in onCreate it takes the
 * activity-scoped FeaturedViewModel and that model's LoyaltyRefresher. In onViewCreated it finds
 * its views and observes featuredOffers. bindOffers styles the card from the theme and from the
 * offer's assets. For timed offers that are not yet live, it registers this fragment with the
 * refresher, whose ticks arrive in update to rewrite the countdown text until onDestroyView
 * removes the registration.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.safedk.android.utils.Logger;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.image.loader.BitmapDownloader.Callback;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyRefresher;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPResizedText;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPShape;
import com.syrira.syriraSDK.loyalty.model.loyalty.FeaturedView;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.model.loyalty.RewardGroup;
import com.syrira.syriraSDK.loyalty.model.start.LoyTheme;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementActivity;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsActivity;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchActivity;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the refresher can hand the registered status and time-left pair back
 * through update.
 */
public final class FeaturedFragment extends Fragment implements Observer {

    WPImageView backgroundView;

    ImageView icon;

    /**
     * Language key used to pick localized image URLs and description text; empty when the argument
     * is missing, and null when the fragment has no arguments at all.
     */
    private String language;

    private boolean rtl;

    private WPImageView activeTimeBackground;

    /**
     * The offer most recently bound by bindOffers; it stays null until featuredOffers first emits,
     * and until then clicks are ignored.
     */
    private Offer offer;

    private FeaturedViewModel viewModel;

    private LoyaltyRefresher refresher;

    private FrameLayout activeTimeContainer;

    private WPResizedText activeTimeText;

    private WPResizedText descriptionText;

    private LoyTheme theme;

    private LoyaltyStringResolver localizer;

    /**
     * Arguments go into a Bundle so they come back when the system re-creates the fragment;
     * onCreate reads them out again.
     */
    public static FeaturedFragment newInstance(String language, boolean rtl) {
        FeaturedFragment fragment = new FeaturedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("language", language);
        bundle.putBoolean("rtl", rtl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            language = getArguments().getString("language", "");
            rtl = getArguments().getBoolean("rtl");
        }

        // Scoped to the activity, so every fragment that asks this provider from the same activity
        // gets the same instance and the same refresher.
        viewModel = new ViewModelProvider(requireActivity()).get(FeaturedViewModel.class);
        refresher = viewModel.refresher;

        // Read once here; onViewCreated binds nothing if the theme or its loyalty part is null,
        // and bindOffers relies on that check having passed.
        theme = LoyaltyManager.getInstance().theme;

        localizer = new LoyaltyStringResolver(requireActivity(), LoyaltyManager.getInstance());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a loyalty theme no view is bound and no click listener is set, so the card stays
        // inert.
        if (theme == null || theme.getLoyalty() == null) {
            return;
        }
        ConstraintLayout container = view.findViewById(R.id.featured_view);

        backgroundView = view.findViewById(R.id.featured_view_bg);

        icon = view.findViewById(R.id.featured_view_icon);

        activeTimeContainer = view.findViewById(R.id.featured_view_active_time);
        activeTimeBackground = view.findViewById(R.id.active_time_bg);

        activeTimeText = view.findViewById(R.id.active_time_text);

        descriptionText = view.findViewById(R.id.featured_view_description);

        // Tied to the view lifecycle so emissions stop after onDestroyView; each emission rebinds
        // the whole card.
        viewModel.featuredOffers.observe(getViewLifecycleOwner(), this::bindOffers);

        container.setOnClickListener(this::onOfferClicked);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresher is the activity's: stop its ticks reaching this fragment's dead views.
        refresher.observers.remove(this);
    }

    /**
     * Routes by offer type. SCRATCH opens the scratch screen unless the status is "inactive".
     * HAPPY_HOUR and HAPPY_DAY show the redeem dialog only while the status is "active".
     * ACHIEVEMENTS and EARN_POINTS pass the offer's reward group ids on, and any other type does
     * nothing.
     */
    private void onOfferClicked(View v) {
        if (offer == null) {
            return;
        }
        switch (offer.getType()) {
            case "SCRATCH":
                if (!offer.getStatus().equals("inactive")) {
                    startFragmentActivity(this, ScratchActivity.createIntent(requireActivity(), offer.getId()));
                }
                break;
            case "HAPPY_HOUR":
            case "HAPPY_DAY":
                if (offer.getStatus().equals("active")) {
                    RedeemDialog dialog = RedeemDialog.newInstance(offer.getId());
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    // Added with a null tag and no container view, on the activity's fragment
                    // manager rather than this fragment's child manager.
                    transaction.add(dialog, null);
                    transaction.commit();
                }
                break;
            case "ACHIEVEMENTS":
                // Ids keep reward-group order; an offer with no groups passes an empty list.
                ArrayList<String> ids = new ArrayList<>();
                for (RewardGroup group : offer.getRewardGroups()) {
                    ids.add(group.getId());
                }
                startFragmentActivity(this, AchievementActivity.newIntent(requireActivity(), offer.getId(), ids));
                break;
            case "EARN_POINTS":
                ids = new ArrayList<>();
                for (RewardGroup group : offer.getRewardGroups()) {
                    ids.add(group.getId());
                }
                startFragmentActivity(this, EarnPointsActivity.newIntent(requireActivity(), ids));
                break;
        }
    }

    /**
     * A null arg is ignored. An arg that is not a Pair throws ClassCastException, which is printed
     * and otherwise dropped.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg == null) {
            return;
        }
        try {
            Pair<String, Long> pair = (Pair<String, Long>) arg;
            // Measured from the current clock on each call, so repeated calls with the same pair
            // give a shrinking remaining time.
            String remaining = SyriraUtils.calculateRemainingDays(pair.second, System.currentTimeMillis(), localizer);
            // A countdown that has run out ("active") is shown as active, whatever the stored
            // status says.
            if (remaining.equals("active")) {
                activeTimeText.setText(localizer.getLocalizedString("active_now"));
                return;
            }
            // Otherwise the stored status decides: "active" and "pending" read as active now, and
            // any other status shows the remaining-time text.
            if (pair.first.equals("active") || pair.first.equals("pending")) {
                activeTimeText.setText(localizer.getLocalizedString("active_now"));
            } else {
                activeTimeText.setText(remaining);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per emission and writes the same views for each offer in turn, so after the loop
     * the card shows the last offer in the list and clicks act on it. An empty list leaves both
     * the card and the stored offer as they were.
     */
    private void bindOffers(List<Offer> offers) {
        for (Offer offer : offers) {
            // Remember the bound offer for click handling
            this.offer = offer;
            FeaturedView featuredView = offer.getAssets().getFeaturedView();
            boolean showActiveTime = false;
            // Only the three timed types get the status badge; all other types hide its container.
            switch (offer.getType()) {
                case "SCRATCH":
                case "HAPPY_HOUR":
                case "HAPPY_DAY":
                    showActiveTime = true;
                    break;
            }

            WPShape shape = new WPShape();
            shape.setCornerRadius(theme.getLoyalty().getFeaturedView().getContainer().getCornerRadius());
            backgroundView.setRoundCorners(shape);

            // Handle background asset
            WPAsset background = featuredView.getBackground();
            // A colour background is applied at once. An image background loads every URL for the
            // language and sets the returned bitmaps on success, while a failed load keeps the
            // previous background.
            if (background instanceof WPColor) {
                backgroundView.setColorStyle(background.getStyle().getColor());
            } else if (background instanceof WPImage) {
                List<String> urls = ((WPImage) background).getUrl(language);
                Syrira.getInstance().getImageLoader().loadAll(urls, new Callback<Bitmap>() {
                    @Override
                    public void onError(Loader<Bitmap> loader) {
                        // Do nothing
                    }

                    @Override
                    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> items) {
                        backgroundView.setBackgroundImage(items);
                    }
                });
            }

            // Handle icon
            if (featuredView.getIcon() != null) {
                // Only the first icon URL for the language is used.
                String url = featuredView.getIcon().getUrl(language).get(0);
                Syrira.getInstance().getImageLoader().load(url, new Callback<Bitmap>() {
                    @Override
                    public void onError(Loader<Bitmap> loader) {
                        // Do nothing
                    }

                    @Override
                    public void onSuccess(Loader<Bitmap> loader, List<Bitmap> items) {
                        icon.setImageBitmap(items.get(0));
                    }
                });
            }

            if (showActiveTime) {
                // Handle status background asset
                WPAsset statusBackground = theme.getLoyalty().getFeaturedView().getContainer().getStatusBackground();
                if (statusBackground != null) {
                    WPShape statusShape = new WPShape();
                    // The badge's corner radius comes from the theme's status background, not from
                    // the offer.
                    statusShape.setCornerRadius(statusBackground.getStyle().getShape().getCornerRadius());
                    activeTimeBackground.setRoundCorners(statusShape);

                    // The colour applied is the theme's, but only when the offer's own info view
                    // background is a colour.
                    if (offer.getAssets().getInfoView().getBackground() instanceof WPColor) {
                        activeTimeBackground.setColorStyle(statusBackground.getStyle().getColor());
                    }

                    activeTimeText.applyStyle(offer.getAssets().getInfoView().getTitle().getStyle());

                    if (offer.getStatus().equals("active") || offer.getStatus().equals("pending")) {
                        activeTimeText.setText(localizer.getLocalizedString("active_now"));
                    } else {
                        // isRegistered stops repeated emissions from adding this fragment twice.
                        // The pair holds the status and time left as they stood at this bind.
                        if (!refresher.isRegistered(this)) {
                            refresher.register(this, new Pair<>(offer.getStatus(), offer.getTimeLeft()));
                        }
                        // start is called on every bind of a not-yet-live timed offer, including
                        // when the fragment was already registered.
                        refresher.start();
                    }
                }
            } else {
                activeTimeContainer.setVisibility(View.GONE);
            }

            // Handle description
            if (featuredView.getDescription() != null) {
                // Text is looked up in the description's map by the language key, and the view is
                // only switched to visible here.
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(featuredView.getDescription().getText().get(language));
                descriptionText.applyStyle(featuredView.getDescription().getStyle());
            }
        }
    }

    /**
     * Logs a fixed message, then launches the intent from the given fragment; a null intent
     * launches nothing.
     */
    public static void startFragmentActivity(final Fragment fragment, final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}

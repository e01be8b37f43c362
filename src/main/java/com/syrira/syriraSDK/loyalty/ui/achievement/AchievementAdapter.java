/*
 * Shows a list of loyalty rewards in a RecyclerView and picks one of two row kinds from each
 * reward's status. A claimed reward gets a completed row with a tick icon. Any other reward gets
 * an achievement row, whose action area may show a locked icon, a percentage, a claim button or a
 * blinking loader. Rows take their styling from the theme held by LoyaltyManager and, when layout
 * is 2, from the row assets in loyalty; images load asynchronously through the Syrira image
 * loader. The host sets the public fields (layout before holders are created, animating and
 * selectedPosition around a claim) and receives claim taps through clickListener.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.AnimatedImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.ProgressBar;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.start.Accumulator;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class AchievementAdapter extends ListAdapter<Reward, RecyclerView.ViewHolder> {
    /**
     * Lets submitList work out minimal updates: rows are matched by id, and a matched row is
     * rebound only when one of the compared display fields differs.
     */
    private static final DiffUtil.ItemCallback<Reward> diffCallback = new DiffUtil.ItemCallback<Reward>() {
        @Override
        public boolean areItemsTheSame(@NonNull final Reward oldItem, @NonNull final Reward newItem) {
            // Identity is the reward id alone, so a status change on the same id counts as a
            // content change, not a remove and insert.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull final Reward oldItem, @NonNull final Reward newItem) {
            // Texts and the icon URL are compared under the en_US key only, whatever language the
            // adapter binds with. A change in another locale's text alone does not cause a rebind.
            // The description check allows a missing description on either side, but title, icon
            // and status are dereferenced directly.
            boolean equals = oldItem.getAssets().getInfoView().getTitle().getText().get("en_US").equals(newItem.getAssets().getInfoView().getTitle().getText().get("en_US"))
                    && oldItem.getAmount() == (newItem.getAmount())
                    && Objects.equals(oldItem.getAssets().getInfoView().getDescription() == null ? null : oldItem.getAssets().getInfoView().getDescription().getText().get("en_US"),
                            newItem.getAssets().getInfoView().getDescription() == null ? null : newItem.getAssets().getInfoView().getDescription().getText().get("en_US"))
                    && oldItem.getAssets().getInfoView().getIcon().getUrl("en_US").equals(newItem.getAssets().getInfoView().getIcon().getUrl("en_US"))
                    && oldItem.getStatus().equals(newItem.getStatus());
            // The first accumulator's progress counts only when both rewards have one. If only one
            // side has accumulators, progress is left out: an old reward with none and a new one
            // at 2/5 still count as the same content when the other fields match.
            if (oldItem.getAccumulators() != null && oldItem.getAccumulators().size() > 0
                    && newItem.getAccumulators() != null && newItem.getAccumulators().size() > 0) {
                equals = equals && oldItem.getAccumulators().get(0).getCurrent() == (newItem.getAccumulators().get(0).getCurrent())
                        && oldItem.getAccumulators().get(0).getTotal() == (newItem.getAccumulators().get(0).getTotal());
            }
            return equals;
        }
    };

    /**
     * Set by the host while a claim is running. Together with selectedPosition it makes the
     * matching row show the blink loader on rebind, and it blocks new claim taps in onClick.
     */
    public boolean animating;
    public int selectedPosition;
    /**
     * A value of 2 selects the alternate item layouts and the card and background styling in
     * BaseViewHolder; any other value uses the default layouts.
     */
    public int layout;
    /**
     * Read only in layout 2, for the row background and the default card color; when it is null
     * the card is left unstyled.
     */
    public LoyList loyalty;
    public OnItemClickListener<Reward> clickListener;
    /**
     * Shared by all holders, so the one-second tap filter in onClick applies across rows rather
     * than per row.
     */
    private long lastClickTime;
    private final String lockedStatus = "locked";
    private final String inactiveStatus = "inactive";
    /**
     * Key used to pick localized text and image URLs from the reward and theme assets at bind
     * time.
     */
    private final String language;

    public AchievementAdapter(final String language) {
        super(diffCallback);
        this.language = language;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The layout for each type depends on the layout value when the holder is created. Changing
        // layout after holders exist only affects rows inflated later.
        switch (viewType) {
            // getItemViewType returns type 0 for every reward that is not claimed.
            case 0: {
                if (layout == 2)
                    return new AchievementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement2, parent, false));
                return new AchievementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false));
            }
            case 1: {
                if (layout == 2)
                    return new CompletedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement_completed2, parent, false));
                return new CompletedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement_completed, parent, false));
            }
            default: {
                // getItemViewType only ever returns 0 or 1, so this branch is not reached through
                // it.
                return new AchievementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_achievement, parent, false));
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only achievement rows contain this bar; on completed rows the lookup returns null and
        // nothing is reset.
        final ProgressBar progressBar = holder.itemView.findViewById(R.id.achievement_progress_bar);
        if (progressBar != null) {
            progressBar.setRecycled(true);
            // bind hides the bar in the locked-at-zero and claimable branches but never makes it
            // visible again. This reset is what lets a recycled holder show the bar for a partly
            // filled reward.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: {
                // The cast holds because onCreateViewHolder builds an AchievementViewHolder for
                // type 0 in every layout.
                final AchievementViewHolder achievementViewHolder = (AchievementViewHolder) holder;
                achievementViewHolder.bind(getItem(position));
                break;
            }
            case 1: {
                final CompletedViewHolder completedViewHolder = (CompletedViewHolder) holder;
                completedViewHolder.bind(getItem(position));
            }
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Only the exact status "claimed" uses the completed row; every other status, including
        // ones bind does not recognize, maps to type 0.
        if (getItem(position).getStatus().equals("claimed")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Binds what both row kinds share: the title, description and icon, plus the card background
     * in layout 2.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so that onClick reports the reward last bound to this holder.
         */
        Reward reward;
        private final WPImageView iconImage;
        private final WPTextView titleView;
        private final WPTextView descriptionView;
        private CardView cardView;
        private WPImageView backgroundImage;

        BaseViewHolder(final View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.imageview_achievement_item_image);
            titleView = itemView.findViewById(R.id.textview_achievement_item_title);
            descriptionView = itemView.findViewById(R.id.textview_achievement_item_description);
            // The card and background views are only looked up in layout 2. In any other layout they
            // stay null, and bind only touches them when layout is 2.
            if (layout == 2) {
                cardView = itemView.findViewById(R.id.item_layout);
                backgroundImage = itemView.findViewById(R.id.achievements_item_background);
            }
        }

        public void bind(final Reward reward) {
            this.reward = reward;
            // The text map lookup yields null when the language key is absent, and that value goes
            // to setDisplayText unchanged.
            titleView.setDisplayText(reward.getAssets().getInfoView().getTitle().getText().get(language))
                    .applyStyle(reward.getAssets().getInfoView().getTitle().getStyle());
            if (reward.getAssets().getInfoView().getDescription() != null) {
                // The amount uses US digit grouping whatever the language, so 12500 becomes
                // "12,500" and "Earn $$REWARD_AMOUNT$$ coins" becomes "Earn 12,500 coins".
                final String amount = NumberFormat
                        .getIntegerInstance(Locale.US)
                        .format(reward.getAmount());
                // requireNonNull throws NullPointerException when the description has no entry for
                // language.
                final String fullDescription = Objects.requireNonNull(reward.getAssets()
                        .getInfoView().getDescription().getText().get(language))
                        .replace("$$REWARD_AMOUNT$$", amount);
                descriptionView.setDisplayText(fullDescription).applyStyle(reward.getAssets().getInfoView().getDescription().getStyle());
            }
            Syrira.getInstance()
                    .getImageLoader()
                    .display(reward.getAssets().getInfoView().getIcon().getUrl(language), iconImage);

            if (layout == 2) {
                if (loyalty != null && loyalty.getRow() != null) {
                    final WPAsset background = loyalty.getRow().getBackground();
                    final WPAsset defaultBackgroundColor = loyalty.getRow().getDefaultBackgroundColor();
                    // The card fill is the first entry of the color list. Color.parseColor throws
                    // IllegalArgumentException if that string is not a recognized color.
                    if (defaultBackgroundColor instanceof WPColor) {
                        final WPColor color = (WPColor) defaultBackgroundColor;
                        cardView.setCardBackgroundColor(Color.parseColor(color.getStyle().getColor().getColors().get(0)));
                    }

                    if (background instanceof WPColor) {
                        final WPColor color = (WPColor) background;
                        final String type = color.getStyle().getColor().getType();
                        // Only gradient types are painted onto the background image. For a solid
                        // WPColor background, only the corner radius below is applied.
                        if (type.equals("linear") || type.equals("radial")) {
                            backgroundImage.setColorStyle(color.getStyle().getColor());
                        }
                        cardView.setRadius(background.getStyle().getShape().getCornerRadius());
                    } else if (background instanceof WPImage) {
                        final WPImage image = (WPImage) background;
                        // Loading is asynchronous: on success the bitmaps are set on this holder's
                        // background view, and on failure that view is left as it was.
                        Syrira.getInstance()
                                .getImageLoader()
                                .loadAll(image.getUrl(language), new BitmapDownloader.Callback<Bitmap>() {
                                    @Override
                                    public void onSuccess(final Loader<Bitmap> loader,
                                                          final List<Bitmap> result) {
                                        backgroundImage.setBackgroundImage(result);
                                    }

                                    @Override
                                    public void onError(final Loader<Bitmap> loader) {
                                    }
                                });
                        // The corner radius comes from the background asset's shape, for color and
                        // image backgrounds alike.
                        cardView.setRadius(background.getStyle().getShape().getCornerRadius());
                    }
                }
            }
        }
    }
    /**
     * Row for rewards not yet claimed. The action area in buttonContainer is cleared and rebuilt
     * on each bind according to status and progress.
     */
    public final class AchievementViewHolder extends BaseViewHolder implements View.OnClickListener {
        private final ViewGroup buttonContainer;
        private final ProgressBar progressBar;
        private WPBlinkLoader blinkLoader;

        AchievementViewHolder(final View itemView) {
            super(itemView);
            buttonContainer = itemView.findViewById(R.id.view_button);
            progressBar = itemView.findViewById(R.id.achievement_progress_bar);
            // Mirrors the bar's direction for right-to-left locales.
            progressBar.reversed = Syrira.getInstance().isRtl();

            // Bar colors and corner radii are read from the theme once per holder, not on each
            // bind. If the theme has no accumulator, the bar keeps its own defaults.
            final Accumulator accumulator = LoyaltyManager.getInstance().theme.getLoyalty().getAccumulator();
            if (accumulator == null) {
                return;
            }
            progressBar.setColorBar(Color.parseColor(accumulator.getBackground().getStyle().getColor().getColors().get(0)));
            progressBar.setColorProgress(Color.parseColor(accumulator.getProgress().getStyle().getColor().getColors().get(0)));
            progressBar.setRoundCornerBar(accumulator.getBackground().getStyle().getShape().getCornerRadius());
            progressBar.setRoundCornerProgress(accumulator.getProgress().getStyle().getShape().getCornerRadius());
        }

        @Override
        public void bind(final Reward reward) {
            super.bind(reward);
            // A new button and image view are built on each bind. The asynchronous image callbacks
            // below capture these instances, not the holder.
            final WPTextResizedButton button = new WPTextResizedButton(buttonContainer.getContext());
            final AnimatedImageView animatedImage = new AnimatedImageView(buttonContainer.getContext());


            // The animation flag fires once: it is copied to the bar and then cleared on the
            // reward, so a later rebind of the same reward draws the progress without animating.
            if (reward.isFlagAnimation()) {
                progressBar.setFlagAnimation(true);
                reward.setFlagAnimation(false);
            } else {
                progressBar.setFlagAnimation(false);
            }
            // current and total stay 0 when the reward has no accumulator. A locked or inactive
            // reward then takes the locked-icon branch.
            long current = 0;
            long total = 0;
            if (reward.getAccumulators() != null && reward.getAccumulators().size() > 0) {
                current = reward.getAccumulators().get(0).getCurrent();
                total = reward.getAccumulators().get(0).getTotal();
                progressBar.setCurrentProgress(current);
                progressBar.setTargetProgress(total);
            }

            // Created fresh on each bind and kept in the field, so onClick swaps in the loader
            // that belongs to the current binding.
            blinkLoader = new WPBlinkLoader(buttonContainer.getContext());
            blinkLoader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            blinkLoader.setGravity(Gravity.CENTER);
            blinkLoader.setBlinkingColor(Color.parseColor("#FEF295"));
            blinkLoader.setNeutralColor(Color.parseColor("#2841B2"));
            blinkLoader.setOnClickListener(this);

            // Locked or inactive with no progress: the bar is hidden, and the container shows the
            // disabled-button background with the locked icon laid over it.
            if ((reward.getStatus().equals("locked") || reward.getStatus().equals("inactive")) && current == 0) {
                progressBar.setVisibility(View.GONE);
                // A null link skips the overlay load; the disabled background is still loaded.
                final List<String> imageLink = LoyaltyManager.getInstance().theme.getLoyalty().getIcons().getLockedIcon().getUrl(language);
                final WPAsset asset = LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getDisabledButton().getBackground();
                if (asset instanceof WPImage)
                    Syrira.getInstance().getImageLoader()
                            .loadAll(((WPImage) asset).getUrl(language), new BitmapDownloader.Callback<Bitmap>() {
                                @Override
                                public void onSuccess(final Loader<Bitmap> loader, final List<Bitmap> result) {
                                    animatedImage.setBackgroundImages(result);
                                }

                                @Override
                                public void onError(final Loader<Bitmap> loader) {

                                }
                            });
                if (imageLink != null) {
                    Syrira.getInstance().getImageLoader().loadAll(imageLink, new BitmapDownloader.Callback<Bitmap>() {
                        @Override
                        public void onSuccess(final Loader<Bitmap> loader, final List<Bitmap> result) {
                            // Only the first loaded bitmap is used as the overlay.
                            animatedImage.setOverlayImage(result.get(0));
                        }

                        @Override
                        public void onError(final Loader<Bitmap> loader) {

                        }
                    });
                }
                buttonContainer.removeAllViews();
                buttonContainer.addView(animatedImage);
                buttonContainer.invalidate();
            } else if ((reward.getStatus().equals("locked") || reward.getStatus().equals("inactive")) && (current > 0) && (current < total)) {
                // This branch is reached only when 0 < current < total, so total is positive and
                // never zero here. Integer division truncates: 3 of 8 gives 300 / 8 = 37, shown as
                // "37%". This button gets no click listener, so a partly filled reward cannot be
                // claimed.
                button.setText(((current * 100) / total) + "%")
                        .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getTitle().getStyle());
                final WPAsset asset = LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getBackground();
                if (asset instanceof WPImage)
                    Syrira.getInstance().getImageLoader()
                            .loadAll(((WPImage) asset).getUrl(language), new BitmapDownloader.Callback<Bitmap>() {
                                @Override
                                public void onSuccess(final Loader<Bitmap> loader, final List<Bitmap> result) {
                                    button.setBackgroundImages(result);
                                }

                                @Override
                                public void onError(final Loader<Bitmap> loader) {

                                }
                            });

                buttonContainer.removeAllViews();
                buttonContainer.addView(button);
                buttonContainer.invalidate();


            } else if (reward.getStatus().equals("unlocked") || reward.getStatus().equals("active")) {
                // Unlocked or active. While a claim is animating, the selected row shows the
                // blinking loader instead of the claim button, so a rebind during a claim keeps
                // the loading state.
                if (animating && selectedPosition == getBindingAdapterPosition()) {
                    progressBar.setVisibility(View.GONE);
                    buttonContainer.removeAllViews();
                    buttonContainer.addView(blinkLoader);
                    blinkLoader.start();
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Only this claim button and the blink loader route taps to onClick.
                    button.setOnClickListener(this);
                    button.sizeFitPending = true;
                    button.setText(new LoyaltyStringResolver(buttonContainer.getContext(), LoyaltyManager.getInstance()).getLocalizedString("claim"))
                            .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getTitle().getStyle());


                    final WPAsset asset = LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getBackground();
                    if (asset instanceof WPImage)
                        Syrira.getInstance().getImageLoader()
                                .loadAll(((WPImage) asset).getUrl(language), new BitmapDownloader.Callback<Bitmap>() {
                                    @Override
                                    public void onSuccess(final Loader<Bitmap> loader, final List<Bitmap> result) {
                                        button.setBackgroundImages(result);
                                    }

                                    @Override
                                    public void onError(final Loader<Bitmap> loader) {

                                    }
                                });

                    buttonContainer.removeAllViews();
                    buttonContainer.addView(button);
                    buttonContainer.invalidate();
                }
            }
        }

        @Override
        public void onClick(final View v) {
            // Taps on locked or inactive rewards return before the tap timer is touched, so they
            // do not hold back a following valid tap.
            if (reward.getStatus().equals("locked") || reward.getStatus().equals("inactive")) {
                return;
            }
            if (clickListener != null) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                // The timestamp has already been updated at this point, so a tap blocked by an
                // ongoing animation still restarts the one-second window.
                if (animating)
                    return;
                // The loader replaces the claim button before the listener runs. The listener then
                // receives the holder's current adapter position and the bound reward.
                buttonContainer.removeAllViews();
                buttonContainer.addView(blinkLoader);
                blinkLoader.start();
                clickListener.onClick(getBindingAdapterPosition(), reward);
            }
        }
    }

    /**
     * Row for claimed rewards: the shared fields plus the theme's claimed icon in the tick view.
     */
    public final class CompletedViewHolder extends BaseViewHolder {
        private final WPImageView tickImage;

        CompletedViewHolder(final View itemView) {
            super(itemView);
            tickImage = itemView.findViewById(R.id.imageview_tick);
        }

        @Override
        public void bind(final Reward reward) {
            super.bind(reward);
            // The claimed icon URL is looked up under the adapter's language, like the other
            // images in the row.
            Syrira.getInstance().getImageLoader()
                    .display(LoyaltyManager.getInstance().theme.getLoyalty().getIcons().getClaimedIcon().getUrl(language), tickImage);
        }
    }

}

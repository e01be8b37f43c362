/*
 * Binds rewards into rows of the reward group list, using one of two row layouts chosen by
 * layoutType. ListAdapter uses DIFF_CALLBACK to decide which rows to rebind, and onBindViewHolder
 * fills the text, icon and price button, styling the button as enabled or disabled by comparing
 * the price with currentPoints. Image downloads started during binding report to callbacks that
 * write into the same view holder. The activity sets currentPoints, the two button backgrounds and
 * clickListener after construction, and a tap on a row's button reports its position and reward to
 * clickListener.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class RewardListAdapter extends ListAdapter<Reward, RewardListAdapter.RewardViewHolder> {

    /**
     * Rows count as the same item when their ids match; contents count as unchanged only when
     * title, description, icon URL, amount, price and notification count all match.
     */
    private static final DiffUtil.ItemCallback<Reward> DIFF_CALLBACK = new DiffUtil.ItemCallback<Reward>() {
        @Override
        public boolean areItemsTheSame(@NonNull Reward oldItem, @NonNull Reward newItem) {
            return oldItem.getId().equals(newItem.getId());
        }

        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull Reward oldItem, @NonNull Reward newItem) {
            // Contents are always compared in en_US, independent of the language the adapter
            // displays.
            String locale = "en_US";

            String rewardTitle = oldItem.getAssets().getInfoView().getTitle().getText().get(locale);
            // Throws when the old reward has no en_US title, so a diff on such a reward fails
            // rather than returning false.
            Objects.requireNonNull(rewardTitle);

            if (rewardTitle.equals(newItem.getAssets().getInfoView().getTitle().getText().get(locale))) {
                String rewardDescription = oldItem.getAssets().getInfoView().getDescription().getText().get(locale);
                Objects.requireNonNull(rewardDescription);

                if (rewardDescription.equals(newItem.getAssets().getInfoView().getDescription().getText().get(locale))
                        && oldItem.getAmount() == newItem.getAmount()
                        && oldItem.getAssets().getInfoView().getIcon().getUrl(locale).equals(newItem.getAssets().getInfoView().getIcon().getUrl(locale))
                        && oldItem.getPrice().getPoints() == newItem.getPrice().getPoints()
                        && oldItem.getNotifications() == newItem.getNotifications()
                ) {
                    return true;
                }
            }
            return false;
        }

    };

    /**
     * Key used to pick localized text and image URLs from each asset.
     */
    final private String language;
    final private LoyaltyStringResolver textProvider;
    final private LoyList loyList;
    final private int layoutType;
    /**
     * Balance that prices are compared with when binding; set by the activity and 0 until then.
     */
    long currentPoints;
    /**
     * Button backgrounds for affordable and unaffordable rewards; only a WPImage background
     * triggers a download.
     */
    WPAsset enabledBackground;
    WPAsset disabledBackground;

    public RewardListAdapter(String language, @NonNull LoyaltyStringResolver textProvider, LoyList loyList, int layoutType) {
        super(DIFF_CALLBACK);
        this.language = language;
        this.textProvider = textProvider;
        this.loyList = loyList;
        this.layoutType = layoutType;

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder rewardViewHolder, int position) {
        try {
            Reward reward = getItem(position);
            // Stored so a later tap reports the reward this holder currently shows.
            rewardViewHolder.reward = reward;
            WPText title = reward.getAssets().getInfoView().getTitle();
            WPText description = reward.getAssets().getInfoView().getDescription();

            if (title != null) {
                rewardViewHolder.titleView.setDisplayText(title.getText().get(rewardViewHolder.adapter.language)).applyStyle(title.getStyle());
            }

            if (description != null) {
                // Example: an amount of 2500 replaces $$REWARD_AMOUNT$$ with "2,500", using US
                // grouping regardless of language.
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
                String amount = nf.format(reward.getAmount());
                rewardViewHolder.descriptionView.setDisplayText(description.getText().get(rewardViewHolder.adapter.language).replace("$$REWARD_AMOUNT$$", amount)).applyStyle(description.getStyle());
            }

            WPImage image = reward.getAssets().getInfoView().getIcon();
            if (image != null) {
                Syrira.getInstance().getImageLoader().display(image.getUrl(rewardViewHolder.adapter.language), rewardViewHolder.imageView);
            }

            if (reward.getPrice() != null) {
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
                // Example: a price of 1500 is formatted as "1,500" and passed into the points_p
                // string for the button label.
                String points = nf.format(reward.getPrice().getPoints());
                WPTextResizedButton button = rewardViewHolder.actionButton.setText(rewardViewHolder.adapter.textProvider.getLocalizedString("points_p", points));
                button.sizeFitPending = true;
                // The same price-to-balance test picks the title style here and the background
                // below: with 1000 points, a 1000 point reward is enabled and a 1001 point one is
                // disabled.
                button.applyStyle(
                        (reward.getPrice().getPoints() <= rewardViewHolder.adapter.currentPoints ? LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton() : LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getDisabledButton()).getTitle().getStyle()
                );

                WPAsset buttonBackground = reward.getPrice().getPoints() <= rewardViewHolder.adapter.currentPoints ? rewardViewHolder.adapter.enabledBackground : rewardViewHolder.adapter.disabledBackground;
                if (buttonBackground instanceof WPImage) {
                    List<String> url = ((WPImage) buttonBackground).getUrl(rewardViewHolder.adapter.language);
                    // Loads every URL of the image background; ButtonIconCallback hands the whole
                    // bitmap list to the button.
                    Syrira.getInstance().getImageLoader().loadAll(
                            url,
                            new ButtonIconCallback(rewardViewHolder)
                    );
                }

                if (reward.getNotifications() > 0) {
                    // Uses the first notification icon URL from the theme, and skips loading when
                    // it is null or empty.
                    String iconUrl = LoyaltyManager.getInstance().theme.getLoyalty().getIcons().getNotificationIcon().getUrl(rewardViewHolder.adapter.language).get(0);
                    if (iconUrl != null && !TextUtils.isEmpty(iconUrl)) {
                        Syrira.getInstance().getImageLoader().load(iconUrl, new NotificationIconCallback(rewardViewHolder));
                    }
                } else {
                    // Clears the badge so a recycled holder does not keep an earlier row's
                    // notification icon.
                    rewardViewHolder.actionButton.setNotificationBitmap(null);
                }

            }

            // Row styling applies only to layout 2, whose holders are the ones that look up
            // cardView and backgroundView.
            if (rewardViewHolder.adapter.layoutType == 2 && rewardViewHolder.adapter.loyList != null && rewardViewHolder.adapter.loyList.getRow() != null) {
                WPAsset backgroundAsset = rewardViewHolder.adapter.loyList.getRow().getBackground();
                WPAsset defaultBackgroundColor = rewardViewHolder.adapter.loyList.getRow().getDefaultBackgroundColor();

                if (defaultBackgroundColor instanceof WPColor) {
                    // Only the first colour of the default background colour is used as the card's
                    // solid colour.
                    @ColorInt int color = Color.parseColor(defaultBackgroundColor.getStyle().getColor().getColors().get(0));
                    rewardViewHolder.cardView.setCardBackgroundColor(color);
                }

                if (backgroundAsset instanceof WPColor) {
                    String type = backgroundAsset.getStyle().getColor().getType();
                    // Only linear and radial gradients are drawn on the background view; other
                    // colour types just set the card's corner radius.
                    if (type.equals("linear") || type.equals("radial")) {
                        rewardViewHolder.backgroundView.setColorStyle(backgroundAsset.getStyle().getColor());
                    }
                    rewardViewHolder.cardView.setRadius(backgroundAsset.getStyle().getShape().getCornerRadius());
                } else if (backgroundAsset instanceof WPImage) {
                    // BackgroundImageCallback applies the downloaded bitmaps to the row's
                    // background view when they arrive.
                    Syrira.getInstance().getImageLoader().loadAll(((WPImage) backgroundAsset).getUrl(rewardViewHolder.adapter.language), new BackgroundImageCallback(rewardViewHolder));
                    rewardViewHolder.cardView.setRadius(backgroundAsset.getStyle().getShape().getCornerRadius());
                }
            }

        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is logged instead of ending the bind with an exception.
            Logger2.log("Offers are empty");
        }
    }

    @Override
    @NonNull
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Layout 2 inflates item_reward2 and any other value item_reward; the holder looks up its
        // extra views under the same condition.
        if (this.layoutType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_reward2, viewGroup, false);
            return new RewardViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_reward, viewGroup, false);
            return new RewardViewHolder(view);
        }
    }

    /**
     * Holds one row's views and forwards taps on its action button to the adapter's click
     * listener.
     */
    public final class RewardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final WPTextView titleView;
        final WPTextView descriptionView;
        final WPImageView imageView;
        CardView cardView;
        WPImageView backgroundView;
        final WPTextResizedButton actionButton;

        /**
         * The enclosing adapter, from which binding reads language, balance, backgrounds and
         * layout.
         */
        private final RewardListAdapter adapter;

        private Reward reward;

        RewardViewHolder(View view) {
            super(view);
            this.adapter = RewardListAdapter.this;
            this.titleView = view.findViewById(R.id.reward_title);
            this.descriptionView = view.findViewById(R.id.reward_description);
            this.imageView = view.findViewById(R.id.reward_image);
            this.actionButton = view.findViewById(R.id.CButton);
            // Only the action button reports taps; the rest of the row is not clickable.
            this.actionButton.setOnClickListener(this);

            if (this.adapter.layoutType == 2) {
                cardView = view.findViewById(R.id.item_layout);
                backgroundView = view.findViewById(R.id.spend_points_item_background);
            }

        }

        @Override
        public void onClick(View v) {
            if (adapter.clickListener != null) {
                // The position can be RecyclerView.NO_POSITION while the row is being removed, but
                // the reward passed is still the one last bound to this holder.
                adapter.clickListener.onClick(getBindingAdapterPosition(), reward);
            }
        }
    }

    /**
     * Set by the activity; while it is null, taps are ignored.
     */
    OnItemClickListener<Reward> clickListener;
}

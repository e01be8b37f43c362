/*
 * Lists the Reward entries the activity submits, diffing successive lists with DIFF_CALLBACK. Each
 * row shows the reward's localized title and a description with the reward amount filled in. The
 * layout number given to the constructor picks the row layout; for layout 2 the view holder also
 * finds a card and a background image, which onBindViewHolder styles from the LoyList row settings
 * with a color, a gradient or downloaded images, plus a corner radius.
 */
package com.syrira.syriraSDK.loyalty.ui.earnpoints;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.loyalty.InfoView;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class RewardsAdapter extends ListAdapter<Reward, RewardsAdapter.RewardViewHolder> {

    private static final DiffUtil.ItemCallback<Reward> DIFF_CALLBACK = new DiffUtil.ItemCallback<Reward>() {
        @Override
        public boolean areItemsTheSame(@NonNull Reward oldItem, @NonNull Reward newItem) {
            // Rows count as the same reward when their ids are equal.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Reward oldItem, @NonNull Reward newItem) {
            // Contents match when the en_US title text, the amount and the en_US description text
            // are equal; en_US is compared whatever locale is displayed, and requireNonNull throws
            // if the old reward lacks an en_US title or description.
            return Objects.requireNonNull(oldItem.getAssets().getInfoView().getTitle().getText().get("en_US")).equals(newItem.getAssets().getInfoView().getTitle().getText().get("en_US")) &&
                    oldItem.getAmount() == newItem.getAmount() &&
                    Objects.requireNonNull(oldItem.getAssets().getInfoView().getDescription().getText().get("en_US")).equals(newItem.getAssets().getInfoView().getDescription().getText().get("en_US"));
        }
    };
    /**
     * Row styling for layout 2; when it or its row is null, rows keep their layout's own look.
     */
    private final LoyList loyList;
    /**
     * Key used to pick text from each localized text map and to choose the background image URL.
     */
    private final String locale;
    /**
     * 2 selects item_earn_points2 and the extra card views; any other value uses item_earn_points.
     */
    private final int layoutType;

    public RewardsAdapter(@NonNull final String locale, LoyList loyList, int layout) {
        super(DIFF_CALLBACK);
        this.locale = locale;
        this.loyList = loyList;
        this.layoutType = layout;
        }


    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        if(layoutType == 2) {
            return new RewardViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_earn_points2, parent, false));
        } else {
            return new RewardViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_earn_points, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RewardViewHolder holder, final int position) {
        final Reward reward = getItem(position);

        if (reward != null) {
            if (reward.getAssets() != null) {
                InfoView infoView = reward.getAssets().getInfoView();

                // Title and description are each shown only when present, with text for the
                // current locale and the style from the same info view.
                if(infoView.getTitle() != null) {
                    holder.titleView.setDisplayText(infoView.getTitle().getText().get(locale))
                            .applyStyle(reward.getAssets().getInfoView().getTitle().getStyle());
                }

                if(infoView.getDescription() != null) {
                    // Example: amount 12500 formats as "12,500" with US grouping whatever the
                    // display locale, and that string replaces every $$REWARD_AMOUNT$$ in the
                    // text.
                    String rewardAmount = NumberFormat.getIntegerInstance(Locale.US).format(reward.getAmount());
                    // A description without text for the current locale is shown empty.
                    String description = infoView.getDescription().getText().get(locale);
                    description = description == null ? "" : description.replace("$$REWARD_AMOUNT$$", rewardAmount);
                    holder.descriptionView.setDisplayText(description)
                            .applyStyle(reward.getAssets().getInfoView().getDescription().getStyle());

                }

            }
        }


        // Background styling runs only for layout 2, the only case where itemCard and
        // backgroundImage were found.
        if (layoutType == 2) {
            if (loyList != null && loyList.getRow() != null) {
                WPAsset backgroundAsset = loyList.getRow().getBackground();
                WPAsset defaultBackgroundColor = loyList.getRow().getDefaultBackgroundColor();

                if (defaultBackgroundColor instanceof WPColor) {
                    // The default color is the first entry of the color list, parsed as an Android
                    // color string; parseColor throws on a string it cannot read.
                    holder.itemCard.setCardBackgroundColor(Color.parseColor(defaultBackgroundColor.getStyle().getColor().getColors().get(0)));
                }

                if (backgroundAsset instanceof WPColor) {
                    String colorType = backgroundAsset.getStyle().getColor().getType();
                    // Only linear and radial types set a gradient on the background image; other
                    // types keep just the default card color.
                    if (colorType.equals("linear") || colorType.equals("radial"))
                        holder.backgroundImage.setColorStyle(backgroundAsset.getStyle().getColor());

                    holder.itemCard.setRadius(backgroundAsset.getStyle().getShape().getCornerRadius());
                    // Returning here skips the image branch, so a color background and an image
                    // background never both apply.
                    return;
                }

                if (backgroundAsset instanceof WPImage) {

                    // Images for the current locale's URL load asynchronously and are set on this
                    // holder's background view on success; errors leave the view unchanged.
                    Syrira.getInstance().getImageLoader().loadAll(((WPImage) backgroundAsset).getUrl(locale), new BitmapDownloader.Callback<Bitmap>() {
                        @Override
                        public void onError(Loader<Bitmap> loader) {
                        }

                        @Override
                        public void onSuccess(Loader<Bitmap> loader, List<Bitmap> resource) {
                            holder.backgroundImage.setBackgroundImage(resource);
                        }
                    });

                    // The radius is set right away, without waiting for the images.
                    holder.itemCard.setRadius(backgroundAsset.getStyle().getShape().getCornerRadius());

                }


            }
        }
    }

    public final class RewardViewHolder extends RecyclerView.ViewHolder {
        final WPTextView titleView;
        final WPTextView descriptionView;
        CardView itemCard;
        WPImageView backgroundImage;

        /**
         * itemCard and backgroundImage are looked up only for layout 2 and stay null otherwise;
         * onBindViewHolder touches them only under the same condition.
         */
        RewardViewHolder(final View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                descriptionView = itemView.findViewById(R.id.description);

                if(layoutType == 2) {
                    itemCard = itemView.findViewById(R.id.item_layout);
                    backgroundImage = itemView.findViewById(R.id.earn_points_item_background);
                }

        }
    }
}

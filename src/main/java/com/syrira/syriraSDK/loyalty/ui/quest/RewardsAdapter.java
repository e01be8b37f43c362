/*
 * Builds one row per group of the quest's current group list. Each row shows a vertical step
 * indicator, the reward's localized title and description with the amount filled in, and a reward
 * icon and optional row background loaded asynchronously. A claim button appears only on groups
 * whose status is "completed". Pressing it hides the button, starts that row's loader and reports
 * the position and reward id to itemClickListener. Nothing in this class sets quest, loading or
 * selectedIndex, so a rebind during a claim shows the loader only if those fields were set from
 * outside.
 */
package com.syrira.syriraSDK.loyalty.ui.quest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.Indicator;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.quest.Group;
import com.syrira.syriraSDK.loyalty.model.quest.Quest;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * One row per current group of the quest, showing its reward on a vertical step indicator; a
 * completed group can be claimed, which reports its position and reward id.
 */
public final class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.RewardViewHolder> {

    /**
     * Used both as the key for getText().get and for getUrl, so it picks the localized strings and
     * image URLs alike.
     */
    private final String locale;
    private final LoyaltyStringResolver stringResolver;
    /**
     * May be null; row backgrounds are then skipped.
     */
    private final LoyList loyList;
    /**
     * Only the value 2 turns on row backgrounds in onBindViewHolder.
     */
    private final int layoutType;
    /**
     * Receives the row position and the reward id as a String; while it is null, claim clicks do
     * nothing.
     */
    OnItemClickListener<String> itemClickListener;
    /**
     * getItemCount reports 0 while this is null, so no row binds until it is set.
     */
    Quest quest;
    // Set while a claim runs; the row at selectedIndex shows the loader when bound.
    boolean loading;
    /**
     * At -1 it matches no adapter position, so no bound row shows the loader.
     */
    int selectedIndex = -1;

    public RewardsAdapter(String locale, LoyaltyStringResolver stringResolver, LoyList loyList, int layout) {
        this.locale = locale;
        this.stringResolver = stringResolver;
        this.loyList = loyList;
        this.layoutType = layout;
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflate call passes attachToRoot false because RecyclerView attaches the row view
        // itself.
        return new RewardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quest_reward, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
        // Positions index straight into this list, so it has to be the same list that getItemCount
        // measured.
        List<Group> groups = quest.getCurrentQuestGroup();
        Group group = groups.get(position);
        holder.group = group;

        // The selected step is the first group not yet claimed.
        int selected = -1;
        // This loop finds the first group not yet claimed. For statuses claimed, claimed,
        // completed, locked, selected is 2; if every group is claimed, it stays -1.
        for (int i = 0; i < groups.size(); i++) {
            if (!"claimed".equals(groups.get(i).getStatus())) {
                selected = i;
                break;
            }
        }
        // The indicator takes these values as plain fields, so the invalidate call below is what
        // redraws it with them.
        holder.questImage.count = groups.size();
        holder.questImage.position = position;
        holder.questImage.selectedPosition = selected;
        holder.questImage.state = group.getStatus();
        holder.questImage.invalidate();

        // When the reward or its assets is null, the title, description and icon of this row are
        // not touched.
        if (group.getReward() != null && group.getReward().getAssets() != null) {
            WPText title = group.getReward().getAssets().getInfoView().getTitle();
            WPText description = group.getReward().getAssets().getInfoView().getDescription();
            if (title != null) {
                holder.titleView.setDisplayText(title.getText().get(locale)).applyStyle(title.getStyle());
            }
            if (description != null) {
                // Grouping always follows US format whatever the locale; 12500 becomes "12,500".
                String amount = NumberFormat.getIntegerInstance(Locale.US).format(group.getReward().getAmount());
                // A description without text for the locale is shown empty.
                String text = description.getText().get(locale);
                // The replace call substitutes every occurrence of the placeholder, so "Win
                // $$REWARD_AMOUNT$$ coins" becomes "Win 12,500 coins".
                holder.descriptionView.setDisplayText(text == null ? "" : text.replace("$$REWARD_AMOUNT$$", amount))
                        .applyStyle(description.getStyle());
            }
            WPImage icon = group.getReward().getAssets().getInfoView().getIcon();
            if (icon != null) {
                // The load is asynchronous; RewardIconCallback puts the first bitmap on the
                // indicator later.
                Syrira.getInstance().getImageLoader().loadAll(icon.getUrl(locale), new RewardIconCallback(holder));
            }
        }

        // Only a completed group has a claim button; the claiming row shows the loader instead.
        boolean claimable = "completed".equals(group.getStatus());
        // The loader and the claim button never show together: the loader appears only on the
        // completed row at selectedIndex while loading is true, and there the button is hidden.
        // For example, a completed row with loading false shows the button and stops its loader,
        // and a locked row shows neither.
        holder.showLoader(claimable && loading && selectedIndex == position);
        holder.claimButton.setVisibility(claimable && !(loading && selectedIndex == position) ? View.VISIBLE : View.GONE);
        if (claimable) {
            // The label is the localized "claim" string, styled like the theme's enabled button
            // title.
            holder.claimButton.setText(stringResolver.getLocalizedString("claim"))
                    .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getTitle().getStyle());
        }

        // Row backgrounds apply to layout 2 only, as in the other lists.
        if (layoutType == 2 && loyList != null && loyList.getRow() != null) {
            // Only a WPImage background is loaded; any other WPAsset kind leaves the row's
            // background view as it is.
            WPAsset background = loyList.getRow().getBackground();
            if (background instanceof WPImage) {
                Syrira.getInstance().getImageLoader().loadAll(((WPImage) background).getUrl(locale),
                        new BackgroundImageCallback(holder, holder.backgroundView));
            }
        }
    }

    @Override
    public int getItemCount() {
        // This counts the current groups, and gives 0 when the quest or its group list is null.
        return (quest == null || quest.getCurrentQuestGroup() == null) ? 0 : quest.getCurrentQuestGroup().size();
    }

    /**
     * The holder is a non-static inner class, so its click handler can read the adapter's
     * itemClickListener.
     */
    final class RewardViewHolder extends RecyclerView.ViewHolder {

        final Indicator questImage;
        final WPImageView backgroundView;
        final WPTextView titleView;
        final WPTextView descriptionView;
        final WPTextResizedButton claimButton;
        final WPBlinkLoader loader;
        /**
         * onBindViewHolder replaces this on every bind; the click handler reads the reward id from
         * it.
         */
        Group group;

        RewardViewHolder(@NonNull View itemView) {
            super(itemView);
            questImage = itemView.findViewById(R.id.quest_indicator);
            backgroundView = itemView.findViewById(R.id.quest_reward_background);
            titleView = itemView.findViewById(R.id.reward_title);
            descriptionView = itemView.findViewById(R.id.reward_description);
            claimButton = itemView.findViewById(R.id.CButton);
            loader = itemView.findViewById(R.id.dotLoading1);

            // The indicator draws with these paints and sizes; colours as the quest loader's.
            questImage.barHalfWidth = SyriraUtils.convertDpToPixel(2, itemView.getContext());
            // These sizes are given in dp and converted to pixels for this device; for example,
            // the gap is 8 dp and the dot radius is 6 dp.
            questImage.gapHalf = SyriraUtils.convertDpToPixel(8, itemView.getContext());
            questImage.dotRadius = SyriraUtils.convertDpToPixel(6, itemView.getContext());
            questImage.baseColor = Color.parseColor("#2841B2");
            questImage.highlightColor = Color.parseColor("#FEF295");
            questImage.gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            questImage.selectedPaint = paint(questImage.highlightColor);
            questImage.inactivePaint = paint(questImage.baseColor);
            questImage.lockedPaint = paint(Color.GRAY);

            claimButton.setOnClickListener(v -> {
                // This position is NO_POSITION while the adapter is between updates, and the check
                // below drops such clicks.
                int position = getBindingAdapterPosition();
                if (itemClickListener != null && group != null && position != RecyclerView.NO_POSITION) {
                    // The row switches to the loader before the listener runs, so it reacts at
                    // once; a later rebind redraws it from loading and selectedIndex.
                    showLoader(true);
                    claimButton.setVisibility(View.GONE);
                    itemClickListener.onClick(position, group.getReward().getId());
                }
            });
        }

        /**
         * This sets visibility and starts or stops the loader together, so its animation state
         * follows what is shown.
         */
        void showLoader(boolean show) {
            loader.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                loader.start();
            } else {
                loader.stop();
            }
        }

        /**
         * This returns an anti-aliased paint of the single given colour, used for the indicator's
         * selected, inactive and locked states.
         */
        private Paint paint(int color) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            return paint;
        }
    }

    /**
     * The callback is static and keeps only the holder, not the adapter; a failed download leaves
     * the indicator image unchanged.
     */
    static final class RewardIconCallback implements BitmapDownloader.Callback<Bitmap> {
        final RewardsAdapter.RewardViewHolder holder;

        RewardIconCallback(RewardsAdapter.RewardViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onSuccess(Loader<Bitmap> loader, List<Bitmap> response) {
            this.holder.questImage.setQuestImage(response.get(0));
        }

        @Override
        public void onError(Loader<Bitmap> loader) {
        }
    }

    /**
     * This callback hands the whole bitmap list to the background view; errors are ignored, so the
     * background stays as it was.
     */
    static final class BackgroundImageCallback implements BitmapDownloader.Callback<Bitmap> {
        final RewardsAdapter.RewardViewHolder holder;
        final WPImageView imageView;

        BackgroundImageCallback(RewardsAdapter.RewardViewHolder holder, WPImageView imageView) {
            this.holder = holder;
            this.imageView = imageView;
        }

        @Override
        public void onSuccess(Loader<Bitmap> loader, List<Bitmap> response) {
            this.imageView.setBackgroundImage(response);
        }

        @Override
        public void onError(Loader<Bitmap> loader) {
        }
    }
}

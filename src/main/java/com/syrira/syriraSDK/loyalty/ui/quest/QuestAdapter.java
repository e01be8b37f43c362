/*
 * Renders the single header row of the quest details list from the first group of the quest's
 * current group list. The activity sets quest and clickListener after construction, and each view
 * holder copies clickListener when it is created. Binding fills the title, reward text and images,
 * then acts on the group status. A "completed" group whose steps are all claimed starts a blink
 * loader and reports the reward id to clickListener, while a "claimed" group shows a check icon.
 * Layout type 2 uses a separate item layout without the reward image and amount.
 */
package com.syrira.syriraSDK.loyalty.ui.quest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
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
import com.syrira.syriraSDK.loyalty.base.wrappers.AnimatedImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.quest.Group;
import com.syrira.syriraSDK.loyalty.model.quest.Quest;
import com.syrira.syriraSDK.loyalty.model.quest.Step;
import com.syrira.syriraSDK.loyalty.ui.adapter.ResultCallback;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class QuestAdapter extends RecyclerView.Adapter {

    /**
     * A value of 2 selects item_quest2 and skips the reward views; any other value uses
     * item_quest.
     */
    private final int layoutType;
    private final String language;
    /**
     * The activity assigns this and calls notifyDataSetChanged; while it is null the row is bound
     * with nothing.
     */
    Quest quest;
    /**
     * Must be set before the first view holder is created, because holders copy it at creation and
     * later changes never reach them.
     */
    ResultCallback<String> clickListener;

    public QuestAdapter(String language, int layoutType) {
        this.language = language;
        this.layoutType = layoutType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutType == 2) {
            return new QuestViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quest2, parent, false),
                    clickListener,
                    layoutType,
                    language);
        }
        return new QuestViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quest, parent, false),
                clickListener,
                layoutType,
                language);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates QuestViewHolder.
        QuestViewHolder viewHolder = (QuestViewHolder) holder;

        // Only index 0 is ever bound; with no current group the row stays empty.
        if ((quest != null) && (quest.getCurrentQuestGroup() != null) && !quest.getCurrentQuestGroup().isEmpty()) {
            Group group = quest.getCurrentQuestGroup().get(position);

            // Holders are recycled, so the container is emptied first; otherwise views from an
            // earlier bind would pile up, and re-adding blinkLoader while it still has a parent
            // would throw IllegalStateException.
            viewHolder.buttonContainer.removeAllViews();

            // Only the subtitle is optional; the group's assets and detail view are expected to be
            // present.
            if (null != group.getAssets().getDetailView().getSubTitle()) {
                viewHolder.groupTitle
                        .setDisplayText(group.getAssets().getDetailView().getSubTitle().getText().get(viewHolder.language))
                        .applyStyle(group.getAssets().getDetailView().getSubTitle().getStyle());
            }

            // rewardAmount is null for layout 2, so the reward line is written only for the other
            // layouts.
            if (viewHolder.layoutType != 2 && null != group.getReward().getAssets().getInfoView().getDescription()) {

                // US integer formatting groups the digits: an amount of 12500 gives "12,500", so
                // "Earn $$REWARD_AMOUNT$$" becomes "Earn 12,500".
                String amountFormatted = NumberFormat.getIntegerInstance(Locale.US).format(group.getReward().getAmount());
                String description = group.getReward().getAssets().getInfoView().getDescription().getText().get(viewHolder.language);

                // A description without text for the locale is shown empty.
                description = description == null ? "" : description.replace("$$REWARD_AMOUNT$$", amountFormatted);

                // The style comes from the global theme's quest settings, not from the group.
                viewHolder.rewardAmount
                        .setDisplayText(description)
                        .applyStyle(LoyaltyManager.getInstance().theme.getLoyalty().getQuest().getRewardAmount().getStyle());
            }

            // The group icon is loaded for both layouts; the reward icon below is loaded only for
            // layouts other than 2.
            WPImage icon = group.getAssets().getDetailView().getIcon();
            if (icon != null) {
                Syrira.getInstance().getImageLoader().display(icon.getUrl(viewHolder.language), viewHolder.groupImage);
            }

            if (viewHolder.layoutType != 2) {
                WPImage assetsIcon = group.getReward().getAssets().getInfoView().getIcon();
                if (assetsIcon != null) {
                    Syrira.getInstance().getImageLoader().display(assetsIcon.getUrl(viewHolder.language),
                            viewHolder.rewardImage);
                }
            }

            // Starts true, so a group with no steps counts as all claimed; steps [claimed,
            // pending] give false at the second step.
            boolean allClaimed = true;
            for (Step step : group.getSteps()) {
                if (!step.getStatus().equals("claimed")) {
                    allClaimed = false;
                    break;
                }
            }

            // Statuses other than these two leave the button container empty.
            switch (group.getStatus()) {
                case "completed":
                    // The claim is triggered during binding rather than by a tap, so each rebind
                    // of such a group calls clickListener again with the reward id.
                    if (allClaimed) {
                        viewHolder.buttonContainer.addView(viewHolder.blinkLoader);
                        viewHolder.blinkLoader.start();
                        viewHolder.buttonContainer.invalidate();
                        viewHolder.clickListener.onResult(group.getReward().getId());
                    }
                    break;
                case "claimed":
                    // The check view is 45 dp tall, converted to pixels for the current screen.
                    int size = 45;
                    int pixels = (int) SyriraUtils.convertDpToPixel(size, viewHolder.itemView.getContext());

                    final AnimatedImageView checkView = new AnimatedImageView(viewHolder.itemView.getContext());
                    checkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            pixels));

                    List<String> url = LoyaltyManager.getInstance().theme.getLoyalty().getIcons().getClaimedIcon()
                            .getUrl(viewHolder.language);

                    // The check view is added right away and receives its overlay only when the
                    // asynchronous download finishes; only the first bitmap is used.
                    Syrira.getInstance().getImageLoader().loadAll(url, new BitmapDownloader.Callback<Bitmap>() {
                        @Override
                        public void onSuccess(Loader<Bitmap> loader, List<Bitmap> response) {
                            // Assumes the loader returns at least one bitmap on success.
                            checkView.setOverlayImage(response.get(0));
                        }

                        @Override
                        public void onError(Loader<Bitmap> loader) {
                            Logger2.warn("NoImage");
                        }
                    });

                    viewHolder.buttonContainer.addView(checkView);
                    viewHolder.buttonContainer.invalidate();
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, even before a quest arrives; binding leaves it blank in
        // that case.
        return 1;
    }

    static final class QuestViewHolder extends RecyclerView.ViewHolder {

        final int layoutType;
        final String language;
        final WPImageView groupImage;
        final WPTextView groupTitle;
        final ViewGroup buttonContainer;
        final WPBlinkLoader blinkLoader;
        /**
         * Not final because these views are looked up only for layouts other than 2 and stay null
         * otherwise.
         */
        WPImageView rewardImage;
        WPTextView rewardAmount;
        final ResultCallback<String> clickListener;

        public QuestViewHolder(@NonNull View itemView, ResultCallback<String> clickListener, int layoutType, String language) {
            super(itemView);
            this.clickListener = clickListener;
            this.layoutType = layoutType;
            this.language = language;

            groupImage = itemView.findViewById(R.id.quest_group_image);
            groupTitle = itemView.findViewById(R.id.quest_group_title);
            buttonContainer = itemView.findViewById(R.id.view_button);

            if (layoutType != 2) {
                rewardImage = itemView.findViewById(R.id.quest_group_reward);
                rewardAmount = itemView.findViewById(R.id.quest_group_amount);
            }

            // One blink loader per holder, created once and re-added to the container on each bind
            // of a completed group; it fills the container and centres its content.
            blinkLoader = new WPBlinkLoader(buttonContainer.getContext());
            blinkLoader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            blinkLoader.setGravity(Gravity.CENTER);

            // The colours are fixed hex strings, not values taken from the theme.
            blinkLoader.setBlinkingColor(Color.parseColor("#FEF295"));
            blinkLoader.setNeutralColor(Color.parseColor("#2841B2"));
        }
    }
}

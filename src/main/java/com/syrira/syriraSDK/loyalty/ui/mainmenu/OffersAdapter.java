/*
 * Shows a list of Offer items as tiles in a RecyclerView. setOffers swaps the list and redraws it,
 * onCreateViewHolder inflates one tile layout per row, and onBindViewHolder passes the offer at
 * the holder's binding position to OfferViewHolder.bind. bind fills the title, icon, background,
 * notification badge and inactive overlay from the offer's assets and the loyalty theme. For
 * countdown-style offers that are not active or pending, it registers the holder with the shared
 * LoyaltyRefresher, whose later Observer.update calls rewrite the countdown text. Set cardRadius
 * before holders are created and clickListener before any tile is tapped.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyRefresher;
import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPResizedText;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.InfoBox;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.loyalty.ui.adapter.decor.CustomCardView;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class OffersAdapter extends RecyclerView.Adapter {
    private final String language;
    private final LoyaltyStringResolver translator;
    /**
     * Shared refresher that pushes (status, timeLeft) pairs to registered holders through
     * Observer.update; isRegistered keeps each holder from registering twice.
     */
    private final LoyaltyRefresher countdownManager;
    /**
     * Receives (position, offer) on a tap; it starts as null, so onClick would throw if it is
     * tapped before this is assigned.
     */
    OnItemClickListener<Offer> clickListener;
    /**
     * Read only in the holder constructor, so changing it later does not affect holders that
     * already exist.
     */
    int cardRadius;
    /**
     * setOffers replaces the whole list and may set it to null, which getItemCount treats as zero
     * items.
     */
    private List<Offer> offers;

    public OffersAdapter(String language, LoyaltyStringResolver translator, LoyaltyRefresher countdownManager) {
        this.language = language;
        this.offers = new ArrayList<>();
        this.translator = translator;
        this.countdownManager = countdownManager;
    }

    @Override
    public int getItemCount() {
        return offers == null ? 0 : offers.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an offer's id changes if it moves in the list.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OfferViewHolder offerViewHolder = (OfferViewHolder) holder;
        try {
            // Uses the holder's current binding position rather than the position argument.
            // NO_POSITION (-1) or an index past a shrunken list makes offers.get throw, which is
            // caught below, and the tile keeps its old content.
            final int indexToBind = offerViewHolder.getBindingAdapterPosition();
            offerViewHolder.bind(offers.get(indexToBind));
            // With recycling disabled, a holder that registered with the refresher is never
            // rebound to a different offer.
            offerViewHolder.setIsRecyclable(false);
        } catch (IndexOutOfBoundsException e){
            Logger2.debug("Offers are empty");
        }


    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false leaves attaching the item view to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tactic, parent, false);
        return new OfferViewHolder(view);
    }

    /**
     * Set the offers to adapter and redraw them.
     *
     * @param offers the list with offers to set
     */
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * One tile. It is also an Observer so that the refresher can push countdown updates straight
     * to it.
     */
    protected final class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Observer {

        protected CustomCardView cardView;
        protected WPResizedText title;
        protected WPImageView tacticImage;
        protected WPResizedText countDown;
        protected Offer offer;
        protected WPImageView bgImage;
        protected WPImageView countDownBg;
        protected ConstraintLayout constraint;
        protected WPImageView notificationIcon;
        protected WPImageView overlay;

        OfferViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.tactic_title);
            tacticImage = itemView.findViewById(R.id.tactic_image);
            countDown = itemView.findViewById(R.id.tactic_count_down);
            bgImage = itemView.findViewById(R.id.bg_imageView);
            countDownBg = itemView.findViewById(R.id.tactic_count_down_bg);
            constraint = itemView.findViewById(R.id.constraint);
            notificationIcon = itemView.findViewById(R.id.notification_icon);
            overlay = itemView.findViewById(R.id.overlay);

            itemView.setOnClickListener(this);
            cardView.setRadius(cardRadius);
        }

        /**
         * Bind the offer.
         *
         * @param offer The offer to bind.
         */
        public void bind(Offer offer){
            this.offer = offer;
            InfoBox infoBox = offer.getAssets().getInfoView().getInfoBox();
            WPText wpText = offer.getAssets().getInfoView().getTitle();

            if (wpText != null) {
                // The text comes from a per-language map keyed by the adapter's language, and
                // setText returns the view so the style can be applied in the same chain.
                title.setText(wpText.getText().get(language)).applyStyle(wpText.getStyle());
            }

            // Gift-pack, quest and achievement offers hide the countdown. Every other type shows
            // it, either as the localized active_now text or as a value driven by the refresher.
            switch (offer.getType()){
                case "MASTERGIFTPACK":
                case "QUEST":
                case "ACHIEVEMENTS":
                    countDownBg.setVisibility(View.INVISIBLE);
                    countDown.setVisibility(View.INVISIBLE);
                    break;
                default:
                    countDownBg.setVisibility(View.VISIBLE);
                    countDown.setVisibility(View.VISIBLE);
                    if(infoBox != null && infoBox.getTitle()!=null){
                        countDown.applyStyle(infoBox.getTitle().getStyle());
                    }
                    try {
                        // Active and pending offers get fixed text. Any other status registers
                        // this holder once with (status, timeLeft), so update can render the
                        // remaining time.
                        if (offer.getStatus().equals("active") || offer.getStatus().equals("pending")) {
                            countDown.setText(translator.getLocalizedString("active_now"));
                        } else {
                            if (!countdownManager.isRegistered(this))
                                countdownManager.register(this, new Pair<>(offer.getStatus(), offer.getTimeLeft()));
                        }


                        // A null infoBox or status in this branch raises NullPointerException. The
                        // catch below only logs it with the offer id, so whatever was set before
                        // the failure stays.
                        WPAsset wpAsset = infoBox.getBackground();
                        if (wpAsset != null) {
                            if (wpAsset instanceof WPColor) {
                                countDownBg.setColorStyle(wpAsset.getStyle().getColor());
                            } else if (wpAsset instanceof WPImage) {
                                List url = ((WPImage) wpAsset).getUrl(language);
                                Syrira.getInstance().getImageLoader().display(url, countDownBg);
                            }
                        }
                    }catch (NullPointerException e){
                        Logger2.error("Error on InfoBox Error :" + offer.getId());
                    }

            }

            try {
                // The badge uses the theme's notification icon and shows only for a positive
                // notification count.
                if (offer.getNotifications() > 0) {
                    List url = LoyaltyManager.getInstance().theme.getLoyalty().getIcons().getNotificationIcon().getUrl(language);
                    Syrira.getInstance().getImageLoader().display(url, notificationIcon);
                    notificationIcon.setVisibility(View.VISIBLE);
                } else {
                    notificationIcon.setVisibility(View.INVISIBLE);
                }

                Syrira.getInstance().getImageLoader().display(offer.getAssets().getInfoView().getIcon().getUrl(language), tacticImage);


                WPAsset wpAsset = offer.getAssets().getInfoView().getBackground();
                if (wpAsset instanceof WPColor) {
                    bgImage.setColorStyle(wpAsset.getStyle().getColor());
                } else if (wpAsset instanceof WPImage) {
                    List url = ((WPImage) wpAsset).getUrl(language);
                    Syrira.getInstance().getImageLoader().display(url, bgImage);
                }

                // Inactive offers get the theme's disabled overlay, as a colour or an image. Other
                // statuses hide the overlay. If the theme asset is neither type, visibility is
                // left unchanged.
                if (offer.getStatus().equals("inactive")) {
                    WPAsset disabledOfferColor = LoyaltyManager.getInstance().theme.getLoyalty().getTacticTiles().getDisabledOfferColor();
                    if (disabledOfferColor instanceof WPColor) {
                        overlay.setColorStyle(disabledOfferColor.getStyle().getColor());
                        overlay.setVisibility(View.VISIBLE);
                    } else if (disabledOfferColor instanceof WPImage) {
                        List url = ((WPImage) disabledOfferColor).getUrl(language);
                        Syrira.getInstance().getImageLoader().display(url, overlay);
                        overlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    overlay.setVisibility(View.INVISIBLE);
                }
            }catch (NullPointerException e){
                Logger2.error("Error on Images Error :" + offer.getId());
            }
        }

        @Override
        public void onClick(View v) {
            int clickedPosition = getBindingAdapterPosition();
            // NO_POSITION means the holder has no current binding position, so the tap is dropped.
            if (clickedPosition != RecyclerView.NO_POSITION) {
                clickListener.onClick(clickedPosition, offer);
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Null data is ignored. Otherwise data must be a Pair of a String status and a Long
            // time left; a wrong type is printed as a ClassCastException and the text stays
            // unchanged.
            if (data == null) return;
            try {
                Pair updatedPair = (Pair) data;
                // The remaining time is recomputed against the current clock on every update.
                String countdown = SyriraUtils.calculateRemainingDays((Long) updatedPair.second, System.currentTimeMillis(), translator);
                // A computed countdown of "active" is handled like an active status: the overlay
                // is hidden and the text becomes active_now.
                if (((String) updatedPair.first).equals("active") || ((String) updatedPair.first).equals("pending")|| countdown.equals("active")) {
                    overlay.setVisibility(View.INVISIBLE);
                    countDown.setText(translator.getLocalizedString("active_now"));
                } else countDown.setText(countdown);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

}

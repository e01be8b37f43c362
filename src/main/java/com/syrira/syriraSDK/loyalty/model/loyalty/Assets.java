package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * What an offer, reward or group shows: its info view (tiles, rows), detail view (screens, dialogs) and featured view.
 */
public class Assets {

    /**
     * Each view is null unless set, so an item may lack any of the three.
     */
    private InfoView infoView;
    private DetailView detailView;
    private FeaturedView featuredView;

    public InfoView getInfoView() {
        return infoView;
    }

    public DetailView getDetailView() {
        return detailView;
    }

    public FeaturedView getFeaturedView() {
        return featuredView;
    }
}

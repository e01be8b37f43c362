/*
 * Loads the loyalty card and its offers from the API and splits them into LiveData streams that
 * the main-menu fragments observe. loadOffers sends one getLoyaltyV2 request. On success, a worker
 * thread holding the lock on offersById rebuilds the offer-by-id and section-by-type maps, then
 * posts points and the offer list for each section. Which points are posted depends on the
 * component names in the card's HeaderSection, and the last-seen balance is kept in storage to
 * work out the latest gain. The shared refresher's observers are dropped at each load and when the
 * ViewModel is cleared.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.loyalty.base.LoyaltyRefresher;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.loyalty.model.loyalty.Card;
import com.syrira.syriraSDK.loyalty.model.loyalty.LoyaltyModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.model.loyalty.Points;
import com.syrira.syriraSDK.loyalty.model.loyalty.Section;
import com.syrira.syriraSDK.loyalty.model.loyalty.SectionComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeaturedViewModel extends ViewModel {

    final RequestApi api;

    final PrefsStore storage;

    /**
     * Points gained since the previous load, measured against the stored "old_points"; never
     * negative.
     */
    final SingleLiveEvent<Long> latestPoints;

    final SingleLiveEvent<Long> rewardPoints;

    /**
     * Null is posted when the header does not list TOTAL_POINTS.
     */
    final SingleLiveEvent<Long> totalPoints;

    final MutableLiveData<List<Offer>> cardOffers;

    final MutableLiveData<List<Offer>> howToOffers;

    final MutableLiveData<List<Offer>> chipOffers;

    final MutableLiveData<List<Offer>> featuredOffers;

    final SingleLiveEvent<Boolean> loading;

    final LoyaltyRefresher refresher;

    boolean initialized;

    /**
     * Components of each section, keyed by section type; when a type repeats, only the last
     * section's components are kept.
     */
    private final HashMap<String, List<SectionComponent>> sectionsByType;

    /**
     * Every tactic from the latest model, keyed by id; it is also the lock that keeps two loads
     * from filling the maps at once.
     */
    private final HashMap<String, Offer> offersById;

    public FeaturedViewModel(RequestApi api, PrefsStore storage) {
        this.api = api;
        this.storage = storage;
        cardOffers = new MutableLiveData<>();
        howToOffers = new MutableLiveData<>();
        chipOffers = new MutableLiveData<>();
        featuredOffers = new MutableLiveData<>();
        loading = new SingleLiveEvent<>();
        rewardPoints = new SingleLiveEvent<>();
        latestPoints = new SingleLiveEvent<>();
        totalPoints = new SingleLiveEvent<>();
        sectionsByType = new HashMap<>();
        offersById = new HashMap<>();
        refresher = new LoyaltyRefresher();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops any fragment still registered, so the refresher keeps no observers once this
        // ViewModel is gone.
        refresher.observers.clear();
    }

    public void loadOffers() {
        // Each load starts with no countdown observers; FeaturedFragment registers again when the
        // new offers are bound.
        refresher.observers.clear();
        loading.setValue(true);
        if (api == null) {
            return;
        }
        HashMap<String, String> queries = new HashMap<>();
        queries.put("assetLevel", "1");
        queries.put("card", "1");
        queries.put("offers", "1");
        queries.put("level", "1");

        api.getLoyaltyV2(queries, new ApiCallback<LoyaltyModel>() {
            @Override
            public void onSucceed(@Nullable LoyaltyModel model, NetworkResponse response) {
                if (model == null) {
                    loading.setValue(false);
                    return;
                }
                // postValue is used because handleModel runs on a background thread where setValue
                // is not allowed. One load at a time fills the shared maps.
                loading.postValue(false);
                new Thread(() -> {
                    synchronized (offersById) {
                        handleModel(model);
                    }
                }).start();
            }

            private void handleModel(LoyaltyModel model) {
                // Each load starts afresh, so what a later card no longer has is not shown again.
                offersById.clear();
                sectionsByType.clear();
                if (!model.getTactics().isEmpty()) {
                    // When an id repeats, the later offer replaces the earlier one.
                    for (Offer offer : model.getTactics()) {
                        offersById.put(offer.getId(), offer);
                    }
                }
                Card card = model.getCard();
                if (card == null) {
                    return;
                }
                for (Section section : card.getSections()) {
                    sectionsByType.put(section.getType(), section.getComponents());
                }
                if (model.getBalances() != null) {
                    Points points = model.getBalances().getPoints();
                    // A card without a "HeaderSection" gives no names, so no points are shown.
                    List<SectionComponent> headerComponents = sectionsByType.get("HeaderSection");
                    List<String> paths = getComponentNames(headerComponents);
                    if (points != null) {
                        totalPoints.postValue(paths.contains("TOTAL_POINTS") ? points.getTotal() : null);
                        long currentPoints = points.getCurrent();
                        if (paths.contains("LATEST_POINTS")) {
                            if (storage != null) {
                                long oldPoints = storage.getLong("old_points");
                                // Example: a stored 120 with a current 150 posts 30, and a stored
                                // 150 with a current 140 posts 0. The current value is then
                                // stored, so the next load measures from it.
                                if (oldPoints < currentPoints) {
                                    latestPoints.postValue(currentPoints - oldPoints);
                                } else {
                                    latestPoints.postValue(0L);
                                }
                                storage.putLong("old_points", currentPoints);
                            } else {
                                latestPoints.postValue(0L);
                            }
                        }
                        if (paths.contains("REWARD_POINTS")) {
                            // Reward points are the current balance, not the total.
                            rewardPoints.postValue(currentPoints);
                        }
                    }
                }
                // Each list is posted even when empty, so observers get a fresh value after every
                // load whose model has a card.
                cardOffers.postValue(collectOffers(offersById, sectionsByType.get("CardsCarouselSection")));
                howToOffers.postValue(collectOffers(offersById, sectionsByType.get("HowToSection")));
                chipOffers.postValue(collectOffers(offersById, sectionsByType.get("ChipsCarouselSection")));
                featuredOffers.postValue(collectOffers(offersById, sectionsByType.get("FeaturedSection")));
            }

            @Override
            public void onError(NetworkResponse response) {
                loading.setValue(false);
            }
        });
    }

    /**
     * Returns the names in component order and skips null names; a null list gives an empty list.
     */
    public static List<String> getComponentNames(List<SectionComponent> components) {
        if (components == null) {
            return new ArrayList<>();
        }
        List<String> data = new ArrayList<>();
        for (SectionComponent component : components) {
            if (component.getName() != null) {
                data.add(component.getName());
            }
        }
        return data;
    }

    /**
     * Keeps component order, then id order within each component. Returns an empty list when the
     * map is null or empty, when the components are null, or when any component lacks data or ids,
     * even if earlier components already added offers. An id missing from the map adds a null
     * entry.
     */
    public static List<Offer> collectOffers(HashMap<String, Offer> offersById, List<SectionComponent> components) {
        if (offersById == null || offersById.isEmpty() || components == null) {
            return new ArrayList<>();
        }
        List<Offer> offers = new ArrayList<>();
        for (SectionComponent component : components) {
            if (component.getData() == null || component.getData().getIds() == null) {
                return new ArrayList<>();
            }
            for (String id : component.getData().getIds()) {
                offers.add(offersById.get(id));
            }
        }
        return offers;
    }
}

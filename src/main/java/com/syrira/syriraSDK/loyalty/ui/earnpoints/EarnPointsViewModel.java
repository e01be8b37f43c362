/*
 * Loads the earn-points data from two requests and publishes it as one map. onLoadRequested asks
 * for the detail view of one reward group, which fills title and style, and for the items of all
 * groups, which fills the merged Item and drives the loading flag. Each of the three live data
 * sources feeds the mediator through a handler that puts its value into one HashMap created in the
 * constructor, and the mediator is set to that same map instance whenever it holds all three keys.
 * Parts whose live data already holds a non-null value are not requested again.
 */
package com.syrira.syriraSDK.loyalty.ui.earnpoints;

import androidx.annotation.Nullable;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailView;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailViewQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Item;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EarnPointsViewModel extends ViewModel {
    /**
     * Source of both network calls; results come back through ApiCallback.
     */
    final RequestApi repository;
    /**
     * Emits the same map instance each time, so the map observers receive is the one later
     * handlers keep changing.
     */
    final MediatorLiveData<HashMap<String, Object>> dataMediator;
    final MutableLiveData<Item> itemLiveData;
    final MutableLiveData<WPText> titleLiveData;
    final MutableLiveData<WPStyle> styleLiveData;
    /**
     * Posted rather than set, so the flag can be updated from any thread.
     */
    final SingleLiveEvent<Boolean> loadingLiveData;
    /**
     * Keys the activity uses to read the published map.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_STYLE = "background";
    public static final String KEY_REWARD = "howToWin";

    public EarnPointsViewModel(RequestApi repositoryParam) {
        repository = repositoryParam;
        dataMediator = new MediatorLiveData<>();
        itemLiveData = new MutableLiveData<>();
        titleLiveData = new MutableLiveData<>();
        styleLiveData = new MutableLiveData<>();
        loadingLiveData = new SingleLiveEvent<>();

        // Captured by the three source lambdas; it is the only store of the combined data and
        // lives as long as the view model.
        HashMap<String, Object> mDataHashMap = new HashMap<>();

        // The combined data is published once title, style and item have all arrived.
        dataMediator.addSource(titleLiveData, value -> onTitleLoaded(mDataHashMap,  value) );
        dataMediator.addSource(styleLiveData, value -> onStyleLoaded(mDataHashMap,  value) );
        dataMediator.addSource(itemLiveData, value -> onItemLoaded(mDataHashMap, value));
    }

    /**
     * Requests the detail view of the first reward group and the items of all groups,
     * skipping whatever has already been loaded.
     */
    void onLoadRequested(ArrayList<String> rewardGroupIds, String rewardGroup) {
        if (rewardGroupIds != null && !rewardGroupIds.isEmpty()) {
            // Requested only when both are null; an earlier failure or missing assets leaves them
            // null, so a retry asks again.
            if (titleLiveData.getValue() == null && styleLiveData.getValue() == null) {
                repository.viewDetails(rewardGroup, "REWARD_GROUP", new ApiCallback() {
                    @Override
                    public void onError(NetworkResponse response) {
                        // As without assets: the screen shows the default title with the items.
                        titleLiveData.setValue(null);
                        styleLiveData.setValue(null);
                    }

                    @Override
                    public void onSucceed(@Nullable Object result, NetworkResponse response) {
                        try {
                            // response.response is parsed directly as JSON; the result argument is
                            // not used.
                            DetailViewQueryModel model = JsonMapper.fromJson(DetailViewQueryModel.class,
                                    new JSONObject(response.response));
                            if (model != null && model.getAssets() != null && model.getAssets().getDetailView() != null) {
                                DetailView detailView = model.getAssets().getDetailView();
                                titleLiveData.setValue(detailView.getTitle());
                                if (detailView.getBackground() != null && detailView.getBackground().getGradient() != null) {
                                    styleLiveData.setValue(detailView.getBackground().getGradient().getStyle());
                                    return;
                                }
                                // A null style is still emitted so the map is complete without a
                                // gradient.
                                styleLiveData.setValue(null);
                                return;
                            }
                            // Reached when the model, its assets or its detail view is missing:
                            // both parts are emitted as null so the map can still complete.
                            titleLiveData.setValue(null);
                            styleLiveData.setValue(null);
                        } catch (ModelParseException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Items are requested only while itemLiveData holds no value.
            if (itemLiveData.getValue() == null) {
                loadingLiveData.postValue(Boolean.TRUE);
                repository.viewLoyaltyItems(rewardGroupIds, "REWARD_GROUP", "2", "1", new ApiCallback() {
                    @Override
                    public void onError(NetworkResponse response) {
                        // On error only the loading flag clears; itemLiveData stays null, so a
                        // later onLoadRequested asks for items again.
                        loadingLiveData.postValue(Boolean.FALSE);
                    }

                    @Override
                    public void onSucceed(@Nullable Object result, NetworkResponse response) {
                        try {
                            ItemsQueryModel model = JsonMapper.fromJson(ItemsQueryModel.class,
                                    new JSONObject(response.response));
                            if (model != null) {
                                // An empty item list makes mergeItems return null, which still
                                // fills the item slot of the map.
                                itemLiveData.setValue(mergeItems(model.getItems()));
                            }
                        } catch (ModelParseException | JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared whether parsing succeeded or threw.
                            loadingLiveData.postValue(Boolean.FALSE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Appends the rewards of every further item to the first item and returns it.
     */
    private static Item mergeItems(List<Item> items) {
        // Example: items A with rewards [r1] and B with [r2, r3] return A with [r1, r2, r3]; A's
        // own reward list is changed in place, and an empty list returns null.
        Item merged = null;
        for (Item item : items) {
            if (merged == null) {
                merged = item;
                continue;
            }
            merged.getRewards().addAll(item.getRewards());
        }
        return merged;
    }


    private void onStyleLoaded(HashMap mDataHashMap, WPStyle value) {
        mDataHashMap.put(KEY_STYLE, value);
        // Published once title, style and item have each arrived (null counts); a part loaded
        // again on a retry publishes the map again.
        if (mDataHashMap.size() == 3) {
            dataMediator.setValue(mDataHashMap);
        }
    }

    private void onTitleLoaded(HashMap mDataHashMap, WPText value) {
        // Same completion rule as onStyleLoaded; putting a null value still adds the key, which is
        // why null parts count as arrived.
        mDataHashMap.put(KEY_TITLE, value);
        if (mDataHashMap.size() == 3) {
            dataMediator.setValue(mDataHashMap);
        }
    }

    private void onItemLoaded(HashMap mDataHashMap, Item value) {
        // Stores the merged Item that the activity reads back under KEY_REWARD.
        mDataHashMap.put(KEY_REWARD, value);
        if (mDataHashMap.size() == 3) {
            dataMediator.setValue(mDataHashMap);
        }
    }
}

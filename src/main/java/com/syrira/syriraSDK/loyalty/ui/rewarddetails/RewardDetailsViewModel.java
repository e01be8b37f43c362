/*
 * Backs the reward-group detail screen. init requests the group's detail view through
 * DetailCallback and its rewards through loadRewardGroup. The four resulting LiveData feed one
 * MediatorLiveData map, published once all four have reported. claimReward fetches one reward's
 * details into loyaltyData. startRedemption hands pendingRewardId to the RewardRedemption; the
 * start outcome comes back through RedemptionStartListener, and completion through this class's
 * success and failure. Every LiveData here is set with setValue, so these methods and callbacks
 * must run on the main thread.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.Item;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.redemption.RewardRedemption;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardDetailsViewModel extends ViewModel implements RedemptionCompleteResultListener {
    final RequestApi repository;
    final RewardRedemption redeemer;
    final MediatorLiveData<HashMap<String, Object>> mergedData;
    final MutableLiveData<WPText> title;
    final MutableLiveData<WPStyle> background;
    final MutableLiveData<Pair<Long, WPText>> subTitle;
    final SingleLiveEvent<Boolean> loading;
    /**
     * Carries the redemption flow as a key with an optional response: "stated",
     * "completed_points", "completed_reward" or "failed".
     */
    final SingleLiveEvent<Pair<String, NetworkResponse>> redemptionResult;
    final MutableLiveData<List<Reward>> rewards;
    final SingleLiveEvent<JSONObject> loyaltyData;
    /**
     * Counts source updates since construction or since loadRewardGroup reset it. The map is
     * published only when the count reaches exactly 4, so updates 5, 6 and on change the map
     * without a new emission.
     */
    private final AtomicInteger pendingCount;
    /**
     * Current points balance, paired with the subtitle text and refreshed from a completed
     * redemption's balances.
     */
    long points;

    public RewardDetailsViewModel(RequestApi repository) {
        this.repository = repository;
        this.mergedData = new MediatorLiveData<>();
        // The redeemer reports completion back to this object through success and failure.
        redeemer = new RewardRedemption(this, repository);
        title = new MutableLiveData<>();
        background = new MutableLiveData<>();
        subTitle = new MutableLiveData<>();
        loading = new SingleLiveEvent<>();
        redemptionResult = new SingleLiveEvent<>();
        rewards = new MutableLiveData<>();
        loyaltyData = new SingleLiveEvent<>();
        pendingCount = new AtomicInteger();

        // All four sources write into this one map, and mergedData publishes that same instance,
        // so later writes show in the published value.
        HashMap<String, Object> map = new HashMap<>();
        mergedData.addSource(title, t -> putTitle(map, t));
        mergedData.addSource(subTitle, s -> putPoints(map, s));
        mergedData.addSource(background, st -> putBackground(map, st));
        mergedData.addSource(rewards, r -> putRewards(map, r));
    }

    @Override
    public void success(JSONObject result) {
        // The completion JSON is wrapped as an HTTP 200 response, so observers read it like other
        // results.
        redemptionResult.setValue(new Pair<>("completed_reward", new NetworkResponse(HttpURLConnection.HTTP_OK, result.toString())));
        if (result.has("balances")) {
            try {
                // Example: balances {"POINTS":{"current":120}} sets points to 120; a missing
                // POINTS or current throws JSONException and leaves points unchanged.
                points = result.getJSONObject("balances").getJSONObject("POINTS").getLong("current");
                // subTitle must already hold a pair here, or requireNonNull throws; a pair with
                // null text is left as it was.
                WPText subTitleText = Objects.requireNonNull(subTitle.getValue()).second;
                if (subTitleText != null) {
                    // postValue delivers the new pair later on the main thread, firing the points
                    // source of the merged map again.
                    subTitle.postValue(new Pair<>(points, subTitleText));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void failure(NetworkResponse networkResponse) {
        // A failed completion uses the same "failed" key as a failed start.
        redemptionResult.setValue(new Pair<>("failed", networkResponse));
    }

    @Override
    protected void onCleared() {
        // Detaches this view model from the redeemer so callbacks arriving after clearing
        // do not touch it.
        redeemer.clearListener();
        super.onCleared();
    }

    public final void loadRewardGroup(String rewardGroupId) {
        // The request filters on this single group ID.
        ArrayList<String> filters = new ArrayList<>();
        filters.add(rewardGroupId);

        // With rewards already loaded, one more rewards update completes the merged state
        if (rewards.getValue() != null) {
            pendingCount.set(3);
        }

        // Paired with false in onError and in the finally below, so the indicator clears on every
        // outcome, parse errors included.
        loading.setValue(true);
        repository.viewLoyaltyItems(filters, "REWARD_GROUP", "2", "1", new ApiCallback() {
            @Override
            public void onError(NetworkResponse response) {
                loading.setValue(false);
            }

            @Override
            public void onSucceed(@Nullable Object result, NetworkResponse networkResponse) {
                try {
                    JSONObject json = new JSONObject(networkResponse.response);
                    ItemsQueryModel items = JsonMapper.fromJson(ItemsQueryModel.class, json);
                    if (items != null && items.getItems() != null && items.getItems().size() != 0) {
                        for (Item item : items.getItems()) {
                            // Only an item whose ID matches the requested group supplies rewards;
                            // if none matches, rewards is not set and the count does not move.
                            if (rewardGroupId.equals(item.getId())) {
                                rewards.setValue(item.getRewards());
                                ArrayList<String> rewardIds = new ArrayList<>();
                                // Rewards with pending notifications are posted in one call; e.g.
                                // counts 0, 2, 1 post the second and third reward IDs.
                                for (Reward reward : item.getRewards()) {
                                    if (reward.getNotifications() > 0) {
                                        rewardIds.add(reward.getId());
                                    }
                                }
                                if (rewardIds.size() > 0) {
                                    repository.postNotifications("REWARD", "REWARD", rewardIds.toArray(new String[0]));
                                }
                            }
                        }
                    }
                } catch (ModelParseException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    loading.setValue(false);
                }
            }
        });
    }

    /**
     * Loads the group once per view model: its detail view (title, subtitle, background) and its
     * rewards, the four sources of the merged state.
     */
    public final void init(String rewardGroupId) {
        // Once the merged map has been published, later calls return without new requests.
        if (mergedData.getValue() != null) {
            return;
        }
        // DetailCallback fills title, subtitle and background, and loadRewardGroup fills rewards.
        repository.viewDetails(rewardGroupId, "REWARD_GROUP", new DetailCallback(this));
        loadRewardGroup(rewardGroupId);
    }

    /**
     * Fetches the reward's detail view for the confirmation dialog.
     */
    public final void claimReward(String rewardId) {
        repository.viewDetails(rewardId, "REWARD", new LoyaltyDataListener(this));
    }

    /**
     * The user confirmed: the dialog turns to its claiming state and the redemption starts.
     */
    public final void startRedemption() {
        // Emits "stated" first, so observers switch to the claiming state before any start result
        // is emitted.
        redemptionResult.setValue(new Pair<>("stated", null));
        redeemer.startReward(pendingRewardId, new RedemptionStartListener(this));
    }

    /**
     * Reward started by startRedemption; package-visible and null until assigned.
     */
    String pendingRewardId;

    /**
     * Each put method stores its value under a fixed key and bumps pendingCount. E.g. from 0:
     * title gives 1, points 2, background 3 and rewards 4, which publishes the map, whatever order
     * they arrive in.
     */
    private void putTitle(HashMap<String, Object> map, WPText title) {
        map.put("title", title);
        if (pendingCount.incrementAndGet() == 4) {
            mergedData.setValue(map);
        }
    }

    private void putBackground(HashMap<String, Object> map, WPStyle style) {
        map.put("background", style);
        if (pendingCount.incrementAndGet() == 4) {
            mergedData.setValue(map);
        }
    }

    private void putPoints(HashMap<String, Object> map, Pair<Long, WPText> subTitle) {
        map.put("points", subTitle);
        if (pendingCount.incrementAndGet() == 4) {
            mergedData.setValue(map);
        }
    }

    private void putRewards(HashMap<String, Object> map, List<Reward> rewards) {
        map.put("rewards", rewards);
        if (pendingCount.incrementAndGet() == 4) {
            mergedData.setValue(map);
        }
    }
}

/*
 * Holds the state of the achievement screen and merges four separately loaded sections (title,
 * background style, active rewards and claimed rewards) into one map. That map is published only
 * after every section has reported. The title and background are set from outside, for example by
 * DetailViewCallback, while loadRewardGroup fills both reward lists from a single network call.
 * The view model also receives redemption outcomes, clears the claiming flag and turns each
 * outcome into a one-shot result event. Fragments share one instance through the activity and read
 * combinedData, claiming and claimingPosition.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.Item;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;
import com.syrira.syriraSDK.loyalty.redemption.AchievementRedemption;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.session.SessionManager;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the completion listener for its own AchievementRedemption, so redemption outcomes arrive
 * at success and failure below.
 */
public class AchievementViewModel extends ViewModel implements RedemptionCompleteResultListener {

    final RequestApi repository;
    final MutableLiveData<WPText> title;
    final MutableLiveData<WPStyle> background;
    final MutableLiveData<ArrayList<Reward>> activeRewards;
    final MutableLiveData<ArrayList<Reward>> historyRewards;
    final SingleLiveEvent<Boolean> loading;
    /**
     * Reuses the same map instance on every publication, so each publication carries the latest
     * value for all four keys.
     */
    public final MediatorLiveData<HashMap<String, Object>> combinedData;
    public final MutableLiveData<LoyList> loyList;
    public final MutableLiveData<Integer> layout;
    /**
     * One-shot event pairing a result label ("failed", "completed_reward" or "completed_points")
     * with a response, which is null for "completed_points".
     */
    final SingleLiveEvent<Pair<String, NetworkResponse>> redemptionResult;
    public final AchievementRedemption redemptionManager;
    public final MutableLiveData<Boolean> claiming;
    public final MutableLiveData<Integer> claimingPosition;

    /**
     * Equals the number of sources added to combinedData, and the map is published only when
     * loadCounter equals this value exactly.
     */
    private final int sectionCount = 4;
    private final AtomicInteger loadCounter;

    public AchievementViewModel(RequestApi repository) {
        this.repository = repository;
        title = new MutableLiveData<>();
        background = new MutableLiveData<>();
        activeRewards = new MutableLiveData<>();
        historyRewards = new MutableLiveData<>();
        loading = new SingleLiveEvent<>();
        combinedData = new MediatorLiveData<>();
        loyList = new MutableLiveData<>();
        layout = new MutableLiveData<>();
        redemptionResult = new SingleLiveEvent<>();
        // Passes this view model in as the completion listener, which is why onCleared detaches
        // it.
        redemptionManager = new AchievementRedemption(this, repository);
        claiming = new MutableLiveData<>();
        claimingPosition = new MutableLiveData<>();
        loadCounter = new AtomicInteger();

        // A single map shared by all four source lambdas, so the map holds one entry per section
        // that has reported.
        HashMap<String, Object> map = new HashMap<>();
        // A source fires on every setValue, including null, so a section set to null still counts
        // toward the four.
        combinedData.addSource(title, title -> putTitle(map, title));
        combinedData.addSource(background, background -> putBackground(map, background));
        combinedData.addSource(activeRewards, rewards -> putActiveRewards(map, rewards));
        combinedData.addSource(historyRewards, rewards -> putHistoryRewards(map, rewards));
    }

    private void putTitle(HashMap<String, Object> map, WPText title) {
        map.put("title", title);
        // On first load, title, background, active and history each arrive once and take the
        // counter through 1, 2, 3, 4, so only the fourth call publishes, whatever order the
        // sections arrive in.
        if (loadCounter.incrementAndGet() == sectionCount) {
            combinedData.setValue(map);
        }
    }

    private void putBackground(HashMap<String, Object> map, WPStyle background) {
        map.put("background", background);
        if (loadCounter.incrementAndGet() == sectionCount) {
            combinedData.setValue(map);
        }
    }

    private void putActiveRewards(HashMap<String, Object> map, ArrayList<Reward> rewards) {
        map.put("achievementActiveRewards", rewards);
        if (loadCounter.incrementAndGet() == sectionCount) {
            combinedData.setValue(map);
        }
    }

    private void putHistoryRewards(HashMap<String, Object> map, ArrayList<Reward> rewards) {
        map.put("achievementHistoryRewards", rewards);
        if (loadCounter.incrementAndGet() == sectionCount) {
            combinedData.setValue(map);
        }
    }

    /**
     * Requests the reward group for the given ids and splits the rewards of the first returned
     * item into active and claimed lists.
     */
    public final void loadRewardGroup(ArrayList<String> ids) {
        // On a reload only the two reward lists report again, so the counter restarts at 2
        if (activeRewards.getValue() != null && historyRewards != null) {
            loadCounter.set(2);
        }
        // Shows the loading indicator before the request, and both callback paths set it back to
        // false.
        loading.setValue(true);

        repository.viewLoyaltyItems(ids, "REWARD_GROUP", "2", "1", new ApiCallback() {
            @Override
            public void onSucceed(@Nullable Object obj, NetworkResponse response) {
                try {
                    JSONObject json = new JSONObject(response.response);
                    ItemsQueryModel model = JsonMapper.fromJson(ItemsQueryModel.class, json);
                    if (model != null) {
                        List<Item> items = model.getItems();
                        // A missing or empty item list leaves both reward lists untouched, so the
                        // counter does not advance.
                        if (items != null && items.size() > 0) {
                            ArrayList<Reward> active = new ArrayList<>();
                            ArrayList<Reward> claimed = new ArrayList<>();
                            for (Reward reward : items.get(0).getRewards()) {
                                // The match is exact and case-sensitive, and any status other than
                                // "claimed" counts as active.
                                if (reward.getStatus().equals("claimed")) {
                                    claimed.add(reward);
                                } else {
                                    active.add(reward);
                                }
                            }
                            sendNotifications(active);
                            // Active is set before history, so on a reload the counter goes to 3
                            // and then 4, and the map is published on the history update.
                            activeRewards.setValue(active);
                            historyRewards.setValue(claimed);
                        }
                    }
                } catch (ModelParseException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Also runs after a parse error, so a successful response always clears the
                    // indicator.
                    loading.setValue(false);
                }
            }

            @Override
            public void onError(NetworkResponse response) {
                loading.setValue(false);
            }
        });
    }

    /**
     * Collects the ids of rewards with a positive notification count but posts a notification for
     * the first one only; nothing is sent when no reward qualifies.
     */
    private void sendNotifications(List<Reward> rewards) {
        ArrayList<String> ids = new ArrayList<>();
        for (Reward reward : rewards) {
            if (reward.getNotifications() > 0) {
                ids.add(reward.getId());
            }
        }
        if (ids.size() > 0) {
            repository.postNotifications("OFFER", "OFFER", ids.get(0));
        }
    }

    @Override
    public void failure(NetworkResponse response) {
        claiming.setValue(false);
        // For response code 555, a session is restarted through the session manager from Syrira,
        // but only when one is returned.
        if (response.code == 555) {
            SessionManager sessionManager = Syrira.getInstance().getStartConfigCallback();
            if (sessionManager != null) {
                sessionManager.startSession();
            }
        }
        redemptionResult.setValue(new Pair<>("failed", response));
    }

    @Override
    protected void onCleared() {
        // Detaches this view model from the redemption manager, which holds it as its listener,
        // before the view model is released.
        redemptionManager.clearListener();
        super.onCleared();
    }

    @Override
    public void success(JSONObject data) {
        claiming.setValue(false);
        // Wraps the returned JSON in a 200 response so observers can handle it like any network
        // response.
        redemptionResult.setValue(new Pair<>("completed_reward", new NetworkResponse(200, data.toString())));
    }
}

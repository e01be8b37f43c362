/*
 * Holds the quest screen's state and runs its two network flows. loadQuest fetches a quest, parses
 * it into questLiveData, and brackets the request with loadingEvents true and false. redeemReward
 * sets loadingLiveData and starts a redemption through QuestRedemption. A start result with status
 * "complete" emits "completed_points", and a failed start only resets state. Later completion
 * arrives through success or failure on this object, which reset claimingIndex and loadingLiveData
 * and emit "completed_reward" or "failed". onCleared detaches this object from the redeemer.
 */
package com.syrira.syriraSDK.loyalty.ui.quest;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.quest.Quest;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.loyalty.redemption.QuestRedemption;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestViewModel extends ViewModel implements RedemptionCompleteResultListener {

    private final QuestRedemption redeemer;
    private final RequestApi repository;

    final MutableLiveData<Quest> questLiveData;
    final SingleLiveEvent<Pair<String, NetworkResponse>> statusEvents;

    final MutableLiveData<Boolean> loadingLiveData;
    final SingleLiveEvent<Boolean> loadingEvents;

    /**
     * -1 means no reward row is being claimed; onClick in the activity sets a row index.
     */
    final MutableLiveData<Integer> claimingIndex;

    public QuestViewModel(RequestApi repository) {
        this.repository = repository;
        questLiveData = new MutableLiveData<>();

        statusEvents = new SingleLiveEvent<>();
        loadingLiveData = new MutableLiveData<>();
        loadingEvents = new SingleLiveEvent<>();

        claimingIndex = new MutableLiveData<>(-1);

        // Passes itself as the completion listener, so success and failure below receive the final
        // result.
        redeemer = new QuestRedemption(this, this.repository);
    }

    public final void redeemReward(String rewardId) {
        loadingLiveData.setValue(true);
        redeemer.startQuest(rewardId, new RedemptionStartResultListener() {

            @Override
            public void success(Object result) {
                LoyTransaction transaction = (LoyTransaction) result;
                // A "complete" start emits only the points event and leaves claimingIndex and
                // loadingLiveData as they are; any other status emits nothing and waits for
                // success or failure.
                if (transaction.getRedeem().getRedemption().getStatus().equals("complete")) {
                    statusEvents.setValue(new Pair<>("completed_points", null));
                }
            }

            @Override
            public void failure(NetworkResponse response) {
                // A failed start resets the row and the flag but emits no status event, so no
                // dialog is shown.
                claimingIndex.setValue(-1);
                loadingLiveData.setValue(false);
            }
        });
    }

    public final void loadQuest(String questId, int position) {
        // postValue is used here, but setValue below requires onSucceed to run on the main thread.
        loadingEvents.postValue(true);
        repository.viewQuest(questId, position, new ApiCallback() {
            @Override
            public void onError(NetworkResponse networkResponse) {
                loadingEvents.postValue(false);
            }

            @Override
            public void onSucceed(@Nullable Object o, NetworkResponse response) {
                try {
                    JSONObject data = new JSONObject(response.response);
                    Quest quest = JsonMapper.fromJson(Quest.class, data);
                    // A null parse result leaves the previously loaded quest in place.
                    if (null != quest) {
                        questLiveData.setValue(quest);
                    }
                } catch (ModelParseException | JSONException e) {
                    // Parse errors are only printed; the finally block still clears the loading
                    // state.
                    e.printStackTrace();
                } finally {
                    loadingEvents.postValue(false);
                }
            }
        });
    }

    @Override
    public void success(JSONObject data) {
        claimingIndex.setValue(-1);
        loadingLiveData.setValue(false);
        // The completion data is turned back into a string and wrapped in a 200 response for the
        // result dialog.
        statusEvents.setValue(new Pair<>("completed_reward", new NetworkResponse(200, data.toString())));
    }

    @Override
    public void failure(NetworkResponse response) {
        claimingIndex.setValue(-1);
        loadingLiveData.setValue(false);
        statusEvents.setValue(new Pair<>("failed", response));
    }

    @Override
    protected void onCleared() {
        // Detaches this view model from the redeemer before the view model is discarded.
        redeemer.clearListener();
        super.onCleared();
    }
}

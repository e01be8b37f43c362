/*
 * Drives a scratch card screen. loadUIModel sends two requests, and their callbacks fill
 * detailView and scratchData, which combinedData merges into one map once both have arrived.
 * checkScratchResult then reads the scratch data, raises a win or no-reward event, and on a win
 * starts redemption through ScratchRedemption. Redemption outcomes come back through this class's
 * listener methods and are published on resultEvent as tagged pairs. The public lists are held for
 * the screen and are set to null in onCleared.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.session.SessionManager;
import com.syrira.syriraSDK.loyalty.base.wrappers.PointLabel;
import com.syrira.syriraSDK.loyalty.redemption.ScratchRedemption;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.detailviewmodel.DetailView;
import com.syrira.syriraSDK.loyalty.model.scratch.Scratch;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.loyalty.viewmodel.SingleLiveEvent;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ScratchViewModel extends ViewModel implements RedemptionCompleteResultListener {

    /**
     * The same instance is handed to ScratchRedemption, so loading and redemption go through one
     * RequestApi.
     */
    final RequestApi api;
    private final ScratchRedemption redemptionHelper;
    /**
     * Emits the map of both loaded models, keyed "dt" for the detail view and "sv" for the scratch
     * card.
     */
    final MediatorLiveData<HashMap<String, Object>> combinedData;
    final MutableLiveData<DetailView> detailView;
    final MutableLiveData<Scratch> scratchData;
    /**
     * One-shot result tags for the screen: "completed_points" with no response, and
     * "completed_reward" or "failed" with the response attached.
     */
    final SingleLiveEvent<Pair<String, NetworkResponse>> resultEvent;
    final SingleLiveEvent<Boolean> loading;
    final SingleLiveEvent<Boolean> scratchWon;
    final SingleLiveEvent<Boolean> noReward;

    public int pendingLoads;
    /**
     * The number of source emissions that must be counted before combinedData is published: one
     * from detailView and one from scratchData.
     */
    private final int requiredLoads = 2;
    public List<PointLabel> wrappers;
    /**
     * These lists are set to null in onCleared, so nothing may use them after the ViewModel is
     * cleared.
     */
    public List<Rect> scratchBounds;
    public List<Bitmap> bitmaps;
    public List<Pair<Integer, Rect>> pixelRegions;
    public HashMap<Integer, Integer> counts;

    public ScratchViewModel(RequestApi api) {
        this.api = api;
        this.combinedData = new MediatorLiveData<>();
        this.detailView = new MutableLiveData<>();
        this.scratchData = new MutableLiveData<>();
        this.resultEvent = new SingleLiveEvent<>();
        this.loading = new SingleLiveEvent<>();
        this.scratchWon = new SingleLiveEvent<>();
        this.noReward = new SingleLiveEvent<>();
        this.redemptionHelper = new ScratchRedemption(this, api);

        this.wrappers = new ArrayList<>();
        this.scratchBounds = new ArrayList<>();
        this.bitmaps = new ArrayList<>();
        this.pixelRegions = new ArrayList<>();
        this.counts = new HashMap<>();

        // Both source lambdas capture this counter and this map, and they keep them for the
        // ViewModel's lifetime, so every emission of either source is counted. For example, a
        // detail value followed by a scratch value brings the count to 2 and publishes the map.
        // Any later emission pushes the count to 3 or more and publishes nothing further.
        final AtomicInteger loadCount = new AtomicInteger();
        final HashMap<String, Object> results = new HashMap<>();

        // MediatorLiveData observes its sources only while combinedData has an active observer. A
        // value set before that point is delivered when observation starts.
        combinedData.addSource(detailView, detailView -> onDetailLoaded(results, loadCount, detailView));
        combinedData.addSource(scratchData, scratch -> onScratchLoaded(results, loadCount, scratch));
    }

    // Results are published only once both the detail view and the scratch data have arrived
    private void onDetailLoaded(HashMap<String, Object> results, AtomicInteger loadCount, DetailView detailView) {
        results.put("dt", detailView);
        if (loadCount.incrementAndGet() == requiredLoads) {
            // The shared results map itself is posted, and postValue hands it to observers on a
            // later main-thread pass.
            loading.setValue(false);
            combinedData.postValue(results);
        }
    }

    private void onScratchLoaded(HashMap<String, Object> results, AtomicInteger loadCount, Scratch scratch) {
        results.put("sv", scratch);
        if (loadCount.incrementAndGet() == requiredLoads) {
            loading.setValue(false);
            combinedData.postValue(results);
        }
    }

    @Override
    protected void onCleared() {
        // Detaches this ViewModel from the redemption helper before the public lists are released.
        redemptionHelper.clearListener();
        wrappers = null;
        scratchBounds = null;
        bitmaps = null;
        pixelRegions = null;
        counts = null;
        super.onCleared();
    }

    /**
     * Both "win" and "pending" count as winning, and a null status throws.
     */
    private static boolean isWinningStatus(String status) {
        return status.equals("win") || status.equals("pending");
    }

    /**
     * Does nothing until scratch data has loaded. A missing reward, or a status other than win or
     * pending, raises noReward. A winning status raises scratchWon and starts redemption of that
     * reward as a "Scratch" activity.
     */
    public final void checkScratchResult() {
        if(scratchData.getValue() == null) return;
        Scratch result = scratchData.getValue();
        if (result.getReward() == null) {
            noReward.setValue(true);
        } else {
            if (isWinningStatus(result.getStatus())){
                scratchWon.setValue(true);
                redeem(result.getReward().getRewardId(), "Scratch");
            } else {
                noReward.setValue(true);
            }
        }
    }

    private void redeem( String rewardId, String activityType){
        // On success, only a transaction whose redemption status is "complete" produces an event.
        // Any other status emits nothing.
        redemptionHelper.startScratch(rewardId, activityType, new RedemptionStartResultListener() {
            @Override
            public void success(Object result) {
                LoyTransaction transObject = (LoyTransaction) result;
                if (transObject.getRedeem().getRedemption().getStatus().equals("complete")) {
                    resultEvent.setValue(new Pair<>("completed_points", null));
                }
            }

            @Override
            public void failure(NetworkResponse response) {
                resultEvent.setValue(new Pair<>("failed", response));
            }
        });
    }


    /**
     * Loads the offer's detail view and its scratch card, the two sources of combinedData.
     */
    public final void loadUIModel(String scratchId) {
        // The loading flag goes up before both requests are sent. It comes down on either
        // callback's error, or once both results have been counted.
        loading.setValue(true);
        api.viewDetails(scratchId, "OFFER", new DetailViewCallback(this));
        api.viewScratch(scratchId, new ScratchCallback(this));
    }

    public final void updateScratchStatus(String scratchId, String status) {
        // The status update is sent without a callback, so its outcome is not observed here.
        api.updateScratchStatus(scratchId, status);
    }

    /**
     * A completed redemption arrives as JSON. It is wrapped as a NetworkResponse with code 200, so
     * observers get the same pair shape as for failures.
     */
    @Override
    public void success(JSONObject result) {
        resultEvent.setValue(new Pair<>("completed_reward", new NetworkResponse(200, result.toString())));
    }
    @Override
    public void failure(NetworkResponse response) {
        // For response code 555, a new session is started through the SessionManager, if one is
        // configured. The failure is still reported as "failed" afterwards.
        if (response.code == 555) {
            SessionManager sessionManager = Syrira.getInstance().getStartConfigCallback();
            if (sessionManager != null) {
                sessionManager.startSession();
            }
        }
        resultEvent.setValue(new Pair<>("failed", response));
    }
}

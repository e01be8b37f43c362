/*
 * Shows one quest as a header row from QuestAdapter followed by RewardsAdapter rows in a single
 * ConcatAdapter. onCreate reads the quest id and position, builds QuestViewModel with the network
 * manager and the session handler, and binds five LiveData streams to UI methods. Loading goes
 * through the presenter, which is the guarded loadQuest. Reward taps (onClick) and automatic
 * claims from the header (onResult) both call redeemReward. The result comes back as status events
 * that open a result dialog, and closing or confirming that dialog reloads the quest.
 */
package com.syrira.syriraSDK.loyalty.ui.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailView;
import com.syrira.syriraSDK.loyalty.model.quest.Group;
import com.syrira.syriraSDK.loyalty.model.quest.Quest;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.loyalty.ui.adapter.ResultCallback;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;
import com.syrira.syriraSDK.utils.SoundPlayer;

public class QuestDetailsActivity extends LoyaltyPopupActivity implements RedeemDialog.Listener, OnItemClickListener, ResultCallback {

    private String questId;
    /**
     * Sent with the quest id to viewQuest; Bundle.getInt yields 0 when the extra is absent.
     */
    private int position;

    private QuestViewModel viewModel;

    private QuestAdapter questAdapter;
    private RewardsAdapter rewardsAdapter;

    @Override
    public final Presenter getPresenter() {
        // Because of the guard in loadQuest, presenter calls after the first successful load do
        // not fetch again.
        return this::loadQuest;
    }

    @Override
    public final String getScreenName() {
        return "Quest";
    }

    public static Intent createIntent(Context context, String questId, int position) {

        Intent intent = new Intent(context, QuestDetailsActivity.class);
        intent.putExtra("questId", questId);
        intent.putExtra("position", position);
        // CLEAR_TOP replaces an existing instance with one for this quest and position.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public final int getLayoutId() {
        return (loyaltyManager.theme == null || loyaltyManager.theme.getLoyalty() == null) ? R.layout.activity_base :
                (loyaltyManager.theme.getLoyalty().getLayout() == 2) ? R.layout.activity_base2 : R.layout.activity_base;
    }

    /**
     * This and onDialogConfirmed are reused as reload triggers: each clears the rewards loading flag
     * and fetches the quest again, bypassing the guard in loadQuest.
     */
    @Override
    public final void onDialogClosed(int dialogType) {
        if (viewModel != null) {
            viewModel.loadingLiveData.setValue(false);
            viewModel.loadQuest(questId, position);
        }
    }

    @Override
    public final void onDialogConfirmed(int dialogType) {
        if (viewModel != null) {
            viewModel.loadingLiveData.setValue(false);
            viewModel.loadQuest(questId, position);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Intent intent = getIntent();
        // The extras are flat, unlike the nested bundle of the objectives screen.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            questId = extras.getString("questId");
            position = extras.getInt("position");
        }

        // The id and position are read before super.onCreate, so they are set before the base
        // class runs.
        super.onCreate(savedInstanceState);

        LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(this, savedInstanceState,
                Syrira.getInstance().networkManager,
                Syrira.getInstance().sSessionHandler);

        viewModel = new ViewModelProvider(this, factory).get(QuestViewModel.class);
        // The activity is the lifecycle owner, so these observers deliver only while it is started
        // and are removed when it is destroyed.
        viewModel.questLiveData.observe(this, this::showQuest);
        viewModel.statusEvents.observe(this, this::handleStatusUpdate);
        viewModel.loadingEvents.observe(this, this::setLoading);
        // loadingLiveData drives the rewards adapter flag, while loadingEvents drives the
        // full-screen progress bar.
        viewModel.loadingLiveData.observe(this, this::setRewardsLoading);
        viewModel.claimingIndex.observe(this, this::setSelectedIndex);

        // Without a loyalty theme no adapters are built and showQuest and the setters below return
        // early; onResume finishes.
        if (theme.getLoyalty() != null) {
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            int layout = theme.getLoyalty().getLayout();
            questAdapter = new QuestAdapter(locale, layout);
            rewardsAdapter = new RewardsAdapter(locale, stringResolver, theme.getLoyalty().getList(), layout);

            // The activity takes automatic claims from the header through onResult and row taps
            // from the rewards list through onClick.
            questAdapter.clickListener = this;

            rewardsAdapter.itemClickListener = this;
            // The ConcatAdapter puts QuestAdapter's single row first and the reward rows after it.
            recyclerView.setAdapter(new ConcatAdapter(questAdapter, rewardsAdapter));
        }
    }

    private void loadQuest() {
        // A null or empty quest id skips loading.
        if (!TextUtils.isEmpty(questId)) {
            // Only load when no quest has been loaded yet
            if (viewModel.questLiveData.getValue() == null) {
                viewModel.loadQuest(questId, position);
            }
        }
    }

    private void setLoading(Boolean loading) {
        // The progress bar and the list swap: while loading is true the list is hidden.
        findViewById(R.id.progress_bar).setVisibility(loading ? View.VISIBLE : View.GONE);
        findViewById(R.id.recycler_view).setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void handleStatusUpdate(Pair<String, NetworkResponse> status) {
        // "stated" is a no-op; a "failed" status with no response shows nothing.
        switch (status.first) {
            case "stated":
                break;
            case "completed_reward":
                // The redemption response, a 200 wrapping the server data, is handed to
                // showFragment.
                showFragment(status.second);
                break;
            // A points completion has no server response: a bare 200 drives the success dialog.
            case "completed_points":
                showFragment(new NetworkResponse(200, null));
                break;
            case "failed":
                if (status.second != null) {
                    showFragment(status.second);
                }
                break;
        }
    }

    private void showQuest(Quest quest) {

        if (theme.getLoyalty() == null) {
            return;
        }

        // The quest's assets are expected to be present; only the detail view and its background
        // are checked.
        DetailView questDetailView = quest.getAssets().getDetailView();
        int layout = theme.getLoyalty().getLayout();
        if (layout == 2 && questDetailView != null &&
                questDetailView.getBackground() != null) {

            // The gradient is cast to WPColor, and the glow is applied only for layout 2.
            WPColor background = (WPColor) questDetailView.getBackground().getGradient();
            if (background != null) {
                backgroundImageView.setGlowBackground(background.getStyle());
            }
        }

        // The title comes from the first group's info view, with the localized "quest_title" as
        // the fallback; a text map without the current locale gives setTitle null.
        if (quest.getCurrentQuestGroup().size() > 0) {
            Group group = quest.getCurrentQuestGroup().get(0);
            WPText title = group.getAssets().getInfoView().getTitle();

            setTitle((title == null) ? stringResolver.getLocalizedString("quest_title") : title.getText().get(locale));
        }

        // Both adapters share the same quest object and are refreshed in full.
        questAdapter.quest = quest;
        questAdapter.notifyDataSetChanged();

        rewardsAdapter.quest = quest;
        rewardsAdapter.notifyDataSetChanged();
    }

    private void setRewardsLoading(Boolean status) {
        if (rewardsAdapter != null) {
            // The flag is stored without a notify call, so it takes effect on the next bind.
            rewardsAdapter.loading = status;
        }
    }

    private void setSelectedIndex(Integer selectedIndex) {
        // claimingIndex starts at -1, so this runs on start even without a loyalty theme.
        if (rewardsAdapter != null) {
            rewardsAdapter.selectedIndex = selectedIndex;
        }
    }

    @Override
    public void onClick(int position, Object item) {

        // RewardsAdapter passes the reward id as the item; any other item type fails this cast.
        String rewardId = (String) item;
        // The row index is set before redeeming so the rewards list can mark the row; the view
        // model resets it to -1 when redemption ends.
        viewModel.claimingIndex.setValue(position);
        SoundPlayer.getInstance().playSound(this, "claimButtonClicked");
        viewModel.redeemReward(rewardId);
    }

    @Override
    public final void onResult(Object item) {

        // Called from QuestAdapter's automatic claim; unlike onClick it leaves claimingIndex
        // unchanged.
        String rewardId = (String) item;
        SoundPlayer.getInstance().playSound(this, "claimButtonClicked");
        viewModel.redeemReward(rewardId);
    }
}

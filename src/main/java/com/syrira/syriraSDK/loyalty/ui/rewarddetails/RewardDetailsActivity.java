/*
 * Shows one reward group's rewards as a list with the user's point balance, and drives claiming a
 * reward through a redeem dialog. createIntent packs the group id and starting points into a
 * bundle that onCreate reads before building the view model, whose live data then drives the
 * screen: mergedData binds title, points and rewards, loyaltyData opens the confirmation dialog,
 * redemptionResult moves the dialog through claiming, completion or failure, and loading toggles
 * the spinner. Tapping an affordable row calls claimReward, and confirming a dialog either starts
 * redemption or reloads the group. Every add and lookup of the dialog uses the tag redeem_tag.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.spendpoints.RewardGroup;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;
import com.syrira.syriraSDK.utils.SoundPlayer;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RewardDetailsActivity extends LoyaltyPopupActivity implements RedeemDialog.Listener, OnItemClickListener<Reward> {

    /**
     * Created only when the theme has a loyalty section; otherwise it stays null.
     */
    private RewardListAdapter rewardAdapter;
    private WPTextView pointsTextView;

    private RewardDetailsViewModel viewModel;
    /**
     * Read from the launch bundle in onCreate; stays null when the intent carries no bundle.
     */
    private String rewardGroupId;

    @Override
    public final void onDialogClosed(int dialogType) {
    }

    @Override
    public final Presenter getPresenter() {
        // The returned presenter initializes the view model with the group id, so it relies on
        // onCreate having set both viewModel and rewardGroupId first.
        return this::loadRewardGroup;
    }

    @Override
    public final String getScreenName() {
        return "RewardGroup";
    }

    private void loadRewardGroup() {
        viewModel.init(rewardGroupId);
    }

    @Override
    public final int getLayoutId() {
        // A missing theme or loyalty section falls back to the default layout; only layout 2
        // selects the alternate one.
        if (loyaltyManager.theme != null && loyaltyManager.theme.getLoyalty() != null) {
            if (loyaltyManager.theme.getLoyalty().getLayout() == 2) {
                return R.layout.activity_base2;
            }
        }
        return R.layout.activity_base;
    }

    @Override
    public void onClick(int position, Reward reward) {
        // Taps that arrive before onCreate has created the view model are ignored.
        if (viewModel != null) {
            long points = reward.getPrice().getPoints();
            // A price equal to the balance is affordable: with 500 points a 300 or 500 point
            // reward proceeds, while a 600 point one does nothing and gives no feedback.
            boolean canAfford = viewModel.points >= points;
            if (canAfford) {
                // Stored first so that onDialogConfirmed can later tell which reward the open dialog
                // is about.
                viewModel.pendingRewardId = reward.getId();
                SoundPlayer.getInstance().playSound(this, "claimButtonClicked");
                viewModel.claimReward(reward.getId());
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing bundle leaves rewardGroupId null and the starting balance at 0.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        long points = 0;

        if (bundle != null) {
            // Sets the class loader so values unparcelled from the bundle resolve against the
            // SDK's classes.
            bundle.setClassLoader(RewardGroup.class.getClassLoader());
            rewardGroupId = bundle.getString("rewardGroupId");
            points = bundle.getLong("currentPoints");
        }
        super.onCreate(savedInstanceState);

        LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(this, savedInstanceState, Syrira.getInstance().networkManager, Syrira.getInstance().sSessionHandler);
        // The view model survives configuration changes, but its points field is overwritten on
        // every creation with the value from the intent.
        viewModel = new ViewModelProvider(this, factory).get(RewardDetailsViewModel.class);
        viewModel.points = points;
        // Observers are bound to this activity's lifecycle, so they deliver only while it is
        // started and are removed when it is destroyed.
        viewModel.mergedData.observe(this, this::bindState);
        viewModel.loyaltyData.observe(this, this::showRedeemDialog);
        viewModel.redemptionResult.observe(this, this::onRedeemStateChanged);
        viewModel.loading.observe(this, this::setLoading);

        // With no loyalty theme the list, adapter and points view stay null and bindState returns
        // early (a recreated screen's view model may still hold its data); onResume finishes.
        if (theme.getLoyalty() != null) {

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            pointsTextView = findViewById(R.id.points_textView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            rewardAdapter = new RewardListAdapter(locale, stringResolver, theme.getLoyalty().getList(), theme.getLoyalty().getLayout());
            rewardAdapter.clickListener = this;
            WPAsset enabledButton = theme.getLoyalty().getButtons().getEnabledButton().getBackground();
            WPAsset disabledButton = theme.getLoyalty().getButtons().getDisabledButton().getBackground();
            rewardAdapter.enabledBackground = enabledButton;
            rewardAdapter.disabledBackground = disabledButton;
            recyclerView.setAdapter(rewardAdapter);
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Closes any redeem dialog still visible when the user returns to the screen after it was
        // stopped.
        dismissRedeemDialog();
    }

    public static Intent createIntent(Context context, String rewardGroupId, long currentPoints) {
        // The bundle keys written here must match the ones onCreate reads.
        Bundle args = new Bundle();
        Intent intent = new Intent(context, RewardDetailsActivity.class);
        // CLEAR_TOP replaces an existing instance with one for this group instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        args.putString("rewardGroupId", rewardGroupId);
        args.putLong("currentPoints", currentPoints);
        intent.putExtra("bundle", args);
        return intent;
    }

    @Override
    public final void onDialogConfirmed(int dialogType) {
        if (viewModel == null) {
            return;
        }
        String rewardId = viewModel.pendingRewardId;
        // An empty pending id means no claim is in progress, so the dialog is simply closed.
        if (rewardId.isEmpty()) {
            dismissRedeemDialog();
            return;
        }

        Logger2.log("User Accepts the Reward with ID : " + rewardId);
        // 3 comes from the confirmation dialog, 5 from the completion dialog
        if (dialogType == 3) {
            // Starts the actual redemption; its progress comes back through redemptionResult into
            // onRedeemStateChanged.
            viewModel.startRedemption();
        } else if (dialogType == 5) {
            // Reloads the group so the balance and the reward list reflect the finished
            // redemption.
            viewModel.loadRewardGroup(rewardGroupId);
        }

    }

    /**
     * Reacts to the state string in result.first: "stated" switches a visible dialog to its
     * claiming look, either completed state replaces the dialog with a completion dialog, and
     * "failed" closes it and shows result.second as a NetworkResponse when present. Any other
     * string changes nothing.
     */
    private void onRedeemStateChanged(Pair<String, ?> result) {
        String state = result.first;
        if (state.equals("stated")) {
            try {
                RedeemDialog redeemDialog = (RedeemDialog) getSupportFragmentManager().findFragmentByTag("redeem_tag");
                if (redeemDialog != null && redeemDialog.isVisible()) {
                    redeemDialog.setClaimingState();
                }
            } catch (IllegalStateException ise) {
                // Fragment operations after the activity's state is saved throw
                // IllegalStateException; it is printed and the dialog step is skipped.
                ise.printStackTrace();
            }

        }
        if (state.equals("completed_reward") || state.equals("completed_points")) {
            dismissRedeemDialog();
            try {
                // Type 5 is the completion dialog, which onDialogConfirmed answers by reloading
                // the group.
                RedeemDialog redeemDialog = RedeemDialog.newInstance(200, 5);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(redeemDialog, "redeem_tag");
                fragmentTransaction.commit();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

        } else if (state.equals("failed")) {
            dismissRedeemDialog();
            final Object data = result.second;
            if (data != null) {
                showFragment((NetworkResponse) data);
            }
        }
    }

    private void setLoading(Boolean isLoading) {
        // Swaps the progress bar and the list so exactly one of them is visible.
        findViewById(R.id.progress_bar).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        findViewById(R.id.recycler_view).setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds the map delivered by mergedData, read under the keys title, points, background and
     * rewards.
     */
    private void bindState(HashMap<String, Object> data) {
        if (theme.getLoyalty() == null) {
            return;
        }

        if (data.get("title") == null) {
            // Without a title the localized spend_points string is used.
            setTitle(stringResolver.getLocalizedString("spend_points"));
        } else {
            setTitleFromText((WPText) Objects.requireNonNull(data.get("title")));
        }

        // Pairs the raw balance with its styled text template.
        Pair<Long, WPText> points = (Pair<Long, WPText>) data.get("points");
        if (points != null) {
            long pointsValue = points.first;
            WPText pointsText = points.second;

            @SuppressWarnings("ConstantConditions")
            String text = pointsText.getText().get(locale);
            if (text != null) {
                // Example: the template "You have $$CURRENT_POINTS$$" with 12500 becomes "You have
                // 12,500"; US grouping is used whatever the display language.
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
                String currentPointsFormatted = nf.format(pointsValue);
                text = text.replace("$$CURRENT_POINTS$$", currentPointsFormatted);
                pointsTextView.setDisplayText(text).applyStyle(pointsText.getStyle());
                pointsTextView.setVisibility(View.VISIBLE);
                if(rewardAdapter != null){
                    // The adapter compares prices with this balance to choose enabled or disabled
                    // button styling for rows bound afterwards.
                    this.rewardAdapter.currentPoints = pointsValue;
                }
            }
        }

        WPStyle background = (WPStyle) data.get("background");
        // The glow background is applied only for layout 2; other layouts ignore it.
        if (theme.getLoyalty().getLayout() == 2) {
            this.backgroundImageView.setGlowBackground(background);
        }

        // ListAdapter diffs the new list against the current one off the main thread and rebinds
        // only rows that changed.
        rewardAdapter.submitList((List<Reward>) data.get("rewards"));


    }

    public void showRedeemDialog(JSONObject result) {

        // Instantiate the custom alert dialog fragment.
        try {
            // Wraps the JSON from loyaltyData as an HTTP 200 response so the dialog can read it,
            // and opens it as type 3, the confirmation dialog.
            RedeemDialog redeemDialog = RedeemDialog.newInstance(new NetworkResponse(HttpsURLConnection.HTTP_OK, result.toString()), 3);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(redeemDialog, "redeem_tag");
            fragmentTransaction.commit();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

    }

    private void dismissRedeemDialog() {
        try {
            RedeemDialog redeemDialog = (RedeemDialog) getSupportFragmentManager().findFragmentByTag("redeem_tag");
            if (redeemDialog != null && redeemDialog.isVisible()) {
                // Dismissing while allowing state loss lets the dialog close even after the
                // activity's state has been saved; a dialog that is not visible is left alone.
                redeemDialog.dismissAllowingStateLoss();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

}

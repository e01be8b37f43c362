/*
 * Shows the ways to earn loyalty points for the reward group ids passed through newIntent's
 * bundle. onCreate reads the ids before calling super, builds the view model through
 * LoyaltyViewModelFactory and, when the theme has a loyalty section, attaches a RewardsAdapter to
 * the recycler view. The Presenter returned by getPresenter calls loadRewards, which asks the view
 * model to load. The view model's combined map reaches showData, which sets the title, the layout
 * 2 glow background and the reward list, while the loading flag toggles the progress bar.
 */
package com.syrira.syriraSDK.loyalty.ui.earnpoints;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.Item;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class EarnPointsActivity extends LoyaltyPopupActivity {

    /**
     * {@link Bundle} Id key for rewardGroups as {@link ArrayList} of {@link String}.
     */
    private static final String ARGS_REWARDS_GROUPS = "earn_rewardGroup_ids";

    private EarnPointsViewModel viewModel;

    private ArrayList<String> rewardGroupIds;
    private RewardsAdapter adapter;

    @Override
    public final int getLayoutId()
    {
        // Layout 2 is used only when the loyalty manager holds a theme, it has a loyalty, and the
        // theme asks for layout 2; every other case falls back to activity_base.
        if(loyaltyManager.theme != null)
            if (loyaltyManager.theme.getLoyalty() != null) {
                if (theme.getLoyalty().getLayout() == 2) {
                    return R.layout.activity_base2;
                } else {
                    return R.layout.activity_base;
                }
            } else {
                return R.layout.activity_base;
            }
        else {
            return R.layout.activity_base;
        }

    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        // Read before super.onCreate; without the "bundle" extra, rewardGroupIds stays null.
        final Bundle extra = getIntent().getBundleExtra("bundle");
        if (extra != null) {
            rewardGroupIds = extra.getStringArrayList(ARGS_REWARDS_GROUPS);
        }

        super.onCreate(savedInstance);

        // The factory gets this activity, the saved state and the shared network manager and
        // session handler from the Syrira singleton; ViewModelProvider returns the same view model
        // across configuration changes, so loaded data is kept.
        final LoyaltyViewModelFactory viewModelFactory = new LoyaltyViewModelFactory(this, savedInstance,
                Syrira.getInstance().networkManager, Syrira.getInstance().sSessionHandler);
        viewModel = new ViewModelProvider(this, viewModelFactory).get(EarnPointsViewModel.class);

        // Without a loyalty theme no adapter is built and showData returns early; onResume finishes.
        if (theme.getLoyalty() != null) {
            final RecyclerView view = findViewById(R.id.recycler_view);
            // The adapter gets the theme's list styling and layout number; layout 2 selects the
            // alternate row layout and background styling.
            adapter = new RewardsAdapter(locale, theme.getLoyalty().getList(), theme.getLoyalty().getLayout());
            view.setLayoutManager(new LinearLayoutManager(this));
            view.setAdapter(adapter);
        }


        // showData is called only once the view model's map holds title, style and item.
        viewModel.dataMediator.observe(this, this::showData);
        viewModel.loadingLiveData.observe(this, this::setProgressVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // notifyDataSetChanged rebinds every visible row, including its background styling.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final Presenter getPresenter() {
        // Method reference adapted to the Presenter interface; invoking it runs loadRewards.
        return EarnPointsActivity.this::loadRewards;
    }

    @Override
    public final String getScreenName() {
        return "Earn";
    }

    /**
     * The id list goes under ARGS_REWARDS_GROUPS inside the "bundle" extra, the same pair onCreate
     * reads back.
     */
    public static Intent newIntent(Context context, @NonNull final ArrayList<String> id) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(ARGS_REWARDS_GROUPS, id);
        Intent intent = new Intent(context, EarnPointsActivity.class);
        // CLEAR_TOP replaces an existing instance with one for these reward groups instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    private void loadRewards() {
        // Only the first id drives the detail-view request, while the whole list is used for
        // items; an empty list starts no request.
        if(rewardGroupIds.size() > 0) {
            final String rewardGroup = rewardGroupIds.get(0);
            viewModel.onLoadRequested(rewardGroupIds, rewardGroup);
        }
    }

    private void setProgressVisible(final Boolean visible) {
        // The Boolean from the live data is unboxed, and the progress bar is looked up on each
        // change.
        findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showData(final HashMap params) {

        if (theme.getLoyalty() == null) {
            return;
        }

        // A title that is missing from the map or null falls back to the localized default string.
        if (params.get(EarnPointsViewModel.KEY_TITLE) == null) {
            setTitle(stringResolver.getLocalizedString("learn_how_to_win_points"));
        } else {
            setTitleFromText((WPText) Objects.requireNonNull(params.get(EarnPointsViewModel.KEY_TITLE)));
        }

        // The style may be null when the detail view had no gradient or failed; it is used only
        // for layout 2.
        WPStyle wpstyle = (WPStyle) params.get(EarnPointsViewModel.KEY_STYLE);
        if(theme.getLoyalty().getLayout() == 2){
            backgroundImageView.setGlowBackground(wpstyle);
        }

        // A null item (no items answered for the groups) leaves the list empty.
        Item item = (Item) params.get(EarnPointsViewModel.KEY_REWARD);
        if (item != null) {
            adapter.submitList(item.getRewards());
        }
    }

}

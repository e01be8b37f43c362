/*
 * Shows the active rewards list from the shared AchievementViewModel and starts a claim when a row
 * is tapped. The view model comes from the activity, so this fragment and the history fragment see
 * the same data. The values of its LiveData fields are copied straight into adapter fields. While
 * a claim runs, the claiming flag and the tapped position are copied into the animating and
 * selectedPosition fields of the adapter.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement.a;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.start.LoyList;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementAdapter;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementViewModel;
import com.syrira.syriraSDK.loyalty.ui.achievement.RedemptionStartCallback;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public final class AvailableRewardsFragment extends Fragment implements OnItemClickListener {

    private AchievementViewModel viewModel;
    private AchievementAdapter adapter;
    private String language;

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel.loyList.observe(getViewLifecycleOwner(), this::setLoyList);
        viewModel.layout.observe(getViewLifecycleOwner(), this::setLayout);
        viewModel.combinedData.observe(getViewLifecycleOwner(), this::showRewards);
        viewModel.claiming.observe(getViewLifecycleOwner(), this::setClaiming);
        viewModel.claimingPosition.observe(getViewLifecycleOwner(), this::setClaimingPosition);
    }

    @Override
    public final void onClick(int position, Object item) {
        Reward reward = (Reward) item;
        viewModel.claimingPosition.setValue(position);
        SoundPlayer.getInstance().playSound(getContext(), "claimButtonClicked");
        viewModel.claiming.setValue(Boolean.TRUE);
        viewModel.redemptionManager.startAchievement(reward.getId(), String.valueOf(reward.getAmount()),
                new RedemptionStartCallback(viewModel));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The language falls back to an empty string when the key is absent and stays null
            // when there are no arguments; newInstance always supplies them.
            language = getArguments().getString("language", "");
        }
        // Activity scope makes this the same instance that HistoryRewardsFragment gets.
        viewModel = new ViewModelProvider(requireActivity()).get(AchievementViewModel.class);
        adapter = new AchievementAdapter(language);
        adapter.clickListener = this;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_available, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stores the language in the arguments so it survives fragment recreation and is read back in
     * onCreate.
     */
    public static AvailableRewardsFragment newInstance(String language) {
        final AvailableRewardsFragment fragment = new AvailableRewardsFragment();
        final Bundle args = new Bundle();
        args.putString("language", language);
        fragment.setArguments(args);
        return fragment;
    }

    private void setLayout(Integer layout) {
        adapter.layout = layout;
    }

    private void setClaimingPosition(Integer position) {
        adapter.selectedPosition = position;
    }

    private void setLoyList(LoyList loyList) {
        adapter.loyalty = loyList;
    }

    private void setClaiming(Boolean claiming) {
        adapter.animating = claiming;
    }

    private void showRewards(@NonNull HashMap<String, Object> data) {
        // Submits only once all four keys are in the map, reading the active list under the key
        // that putActiveRewards writes.
        if (data.size() == 4) {
            //noinspection unchecked
            adapter.submitList((ArrayList<Reward>) data.get("achievementActiveRewards"));
        }
    }

}

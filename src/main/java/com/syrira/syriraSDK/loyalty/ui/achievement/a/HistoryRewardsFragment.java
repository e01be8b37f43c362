/*
 * Shows the claimed rewards list from the activity-scoped AchievementViewModel, with no click
 * handling. It mirrors the available rewards screen. The loyalty list and layout from the view
 * model are copied into adapter fields, and the combined map gives the adapter the history list
 * once all four sections have loaded.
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

import java.util.ArrayList;
import java.util.HashMap;

public final class HistoryRewardsFragment extends Fragment {

    private AchievementViewModel viewModel;
    private AchievementAdapter adapter;
    private String language;

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewModel.loyList.observe(getViewLifecycleOwner(), this::setLoyList);
        viewModel.layout.observe(getViewLifecycleOwner(), this::setLayout);
        viewModel.combinedData.observe(getViewLifecycleOwner(), this::showRewards);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to an empty string when the key is absent and stays null when there are
            // no arguments.
            language = getArguments().getString("language", "");
        }
        // Shared with AvailableRewardsFragment through the activity, so one reward load updates
        // both lists.
        viewModel = new ViewModelProvider(requireActivity()).get(AchievementViewModel.class);
        adapter = new AchievementAdapter(language);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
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
     * Puts the language into the arguments that onCreate reads.
     */
    public static HistoryRewardsFragment newInstance(String language) {
        final HistoryRewardsFragment fragment = new HistoryRewardsFragment();
        final Bundle args = new Bundle();
        args.putString("language", language);
        fragment.setArguments(args);
        return fragment;
    }

    private void setLoyList(LoyList loyList) {
        adapter.loyalty = loyList;
    }

    private void setLayout(Integer layout) {
        adapter.layout = layout;
    }

    private void showRewards(@NonNull HashMap<String, Object> data) {
        // The size check waits until the title, the background and both reward lists are present;
        // after a reload the same map is published again with the new history list.
        if (data.size() == 4) {
            //noinspection unchecked
            adapter.submitList((ArrayList<Reward>) data.get("achievementHistoryRewards"));
        }
    }
}

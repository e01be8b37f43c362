/*
 * Builds the loyalty screens' view models through the AndroidX saved-state factory, giving each
 * the shared RequestApi and FeaturedViewModel the PrefsStore as well. create tests the requested
 * class against each known view model in a fixed order and throws IllegalArgumentException when
 * none matches.
 */
package com.syrira.syriraSDK.loyalty.viewmodel;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementViewModel;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsViewModel;
import com.syrira.syriraSDK.loyalty.ui.mainmenu.FeaturedViewModel;
import com.syrira.syriraSDK.loyalty.ui.objectives.ObjectivesViewModel;
import com.syrira.syriraSDK.loyalty.ui.quest.QuestViewModel;
import com.syrira.syriraSDK.loyalty.ui.rewarddetails.RewardDetailsViewModel;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchViewModel;

public final class LoyaltyViewModelFactory extends AbstractSavedStateViewModelFactory {

    /**
     * One API instance goes to every view model this factory creates; the store only goes to
     * FeaturedViewModel.
     */
    private final RequestApi redemptionApi;
    private final PrefsStore dataSource;

    public LoyaltyViewModelFactory(@NonNull SavedStateRegistryOwner owner,
                                   @Nullable Bundle defaultArgs,
                                   RequestApi redemptionApi, PrefsStore dataSource) {
        super(owner, defaultArgs);
        this.redemptionApi = redemptionApi;
        this.dataSource = dataSource;
    }

    @NonNull
    @Override
    protected final <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass, @NonNull SavedStateHandle handle) {
        // isAssignableFrom passes when modelClass is the named class or a supertype of it, so
        // order matters for broad requests: asking for ViewModel.class returns a
        // FeaturedViewModel. A new view model needs its own branch before the throw.
        if (modelClass.isAssignableFrom(FeaturedViewModel.class)) {
            return (T) new FeaturedViewModel(redemptionApi, dataSource);
        } else if (modelClass.isAssignableFrom(EarnPointsViewModel.class)) {
            return (T) new EarnPointsViewModel(redemptionApi);
        } else if (modelClass.isAssignableFrom(ScratchViewModel.class)) {
            return (T) new ScratchViewModel(redemptionApi);
        } else if (modelClass.isAssignableFrom(AchievementViewModel.class)) {
            return (T) new AchievementViewModel(redemptionApi);
        } else if (modelClass.isAssignableFrom(QuestViewModel.class)) {
            return (T) new QuestViewModel(redemptionApi);
        } else if (modelClass.isAssignableFrom(RewardDetailsViewModel.class)) {
            return (T) new RewardDetailsViewModel(redemptionApi);
        } else if (modelClass.isAssignableFrom(ObjectivesViewModel.class)) {
            return (T) new ObjectivesViewModel(redemptionApi);
        }
        // Reached for any class not matched above, such as an unrelated ViewModel subclass.
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}

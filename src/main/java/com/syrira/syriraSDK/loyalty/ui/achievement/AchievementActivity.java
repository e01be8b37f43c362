/*
 * Shows one achievement's rewards in a popup activity. It reads an achievement id and reward-group
 * ids from its launch intent, builds an AchievementViewModel, and observes that model's header
 * data, redemption results and loading flag. When the theme has loyalty settings, it adds
 * "available" and "history" tabs styled from the theme, and each tab selection swaps the matching
 * fragment into the frame layout. The presenter runs loadData, which seeds the view model from the
 * theme, starts the outstanding requests and shows the first tab. Closing or confirming a redeem
 * dialog clears the claiming flag and reloads the reward groups.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.ui.achievement.a.AvailableRewardsFragment;
import com.syrira.syriraSDK.loyalty.ui.achievement.a.HistoryRewardsFragment;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;
import com.syrira.syriraSDK.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class AchievementActivity extends LoyaltyPopupActivity
      implements TabLayout.OnTabSelectedListener, RedeemDialog.Listener {
   private TabLayout tabLayout;

   private String achId;

   private ArrayList<String> rewardGroupIds;

   private AchievementViewModel viewModel;

   /**
    * Position 0 shows available rewards and position 1 shows history, both built with the
    * activity's locale. Any other position leaves the current fragment in place.
    */
   private void showTab(int tabNo) {
      if (tabNo == 0)
         showFragment(AvailableRewardsFragment.newInstance(locale));
      else if (tabNo == 1) {
         showFragment(HistoryRewardsFragment.newInstance(locale));
      }
   }

   @Override
   public final int getLayoutId() {

      // Layout value 2 picks activity_achievement2. Any other value, or no loyalty theme, gives
      // activity_achievement.
      if (loyaltyManager.theme != null && loyaltyManager.theme.getLoyalty() != null) {
         if (theme.getLoyalty().getLayout() == 2){

            return R.layout.activity_achievement2;
         } else {

            return R.layout.activity_achievement;
         }
      }
      return R.layout.activity_achievement;

   }

   @Override
   public final void onDialogClosed(int dialogType) {
      // Clears the claiming flag and reloads the reward groups; onDialogConfirmed does the same.
      viewModel.claiming.setValue(false);
      viewModel.loadRewardGroup(rewardGroupIds);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Without a bundle extra, achId and rewardGroupIds stay null and are passed on as null by
      // loadData and the dialog callbacks.
      Bundle bundle = this.getIntent().getBundleExtra("bundle");
      if (bundle != null) {
         achId = bundle.getString("ach_id");
         rewardGroupIds = bundle.getStringArrayList("rewardGroup_ids");
      }


      super.onCreate(savedInstanceState);

      LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(this, savedInstanceState, Syrira.getInstance().networkManager, Syrira.getInstance().sSessionHandler);

      // The provider is scoped to this activity, so the same view model, with any title and
      // rewards it already holds, is returned after a configuration change.
      viewModel = new ViewModelProvider(this, factory).get(AchievementViewModel.class);

      viewModel.combinedData.observe(this, this::bindHeader);

      viewModel.redemptionResult.observe(this, this::handleEvent);

      viewModel.loading.observe(this, this::setLoading);

      // The tabs are only built here. Without a loyalty theme, tabLayout stays null.
      if (this.theme.getLoyalty() != null) {
         Typeface selectedTypeface = loyaltyManager.getTypeface(this.theme.getLoyalty().getTabs().getSelectedTabText().getStyle().getFont().getFontName());

         tabLayout = findViewById(R.id.tablayout);

         tabLayout.addTab(tabLayout.newTab().setText(stringResolver.getLocalizedString("available")));

         tabLayout.addTab(tabLayout.newTab().setText(stringResolver.getLocalizedString("history")));

         // The first argument is the unselected colour and the second the selected one. Each is
         // the first entry of its style's colour list, and the indicator reuses the selected
         // colour.
         tabLayout.setTabTextColors(Color.parseColor(this.theme.getLoyalty().getTabs().getUnselectedTabText().getStyle().getColor().getColors().get(0)), Color.parseColor(this.theme.getLoyalty().getTabs().getSelectedTabText().getStyle().getColor().getColors().get(0)));

         tabLayout.setSelectedTabIndicatorColor(Color.parseColor(this.theme.getLoyalty().getTabs().getSelectedTabText().getStyle().getColor().getColors().get(0)));


         tabLayout.addOnTabSelectedListener(this);

         // This runs after both tabs are added because applyTabTypeface only walks tab views that
         // already exist.
         applyTabTypeface(selectedTypeface);
      }
   }

   @Override
   public void onTabReselected(TabLayout.Tab tab) { }

   @Override
   public void onTabSelected(TabLayout.Tab tab) {
      showTab(tab.getPosition());
      SoundPlayer.getInstance().playSound(getApplicationContext(), "buttonClicked");
   }
   @Override
   public void onTabUnselected(TabLayout.Tab tab) {  }

   public static Intent newIntent(Context context, String achId, ArrayList<String> rewardGroupId) {
      Bundle bundle = new Bundle();

      bundle.putString("ach_id", achId);

      bundle.putStringArrayList("rewardGroup_ids", rewardGroupId);

      Intent intent = new Intent(context, AchievementActivity.class);


      // If an instance is already in the task, the activities above it are cleared and that
      // instance receives the intent instead of a new one being created.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


      intent.putExtra("bundle", bundle);

      return intent;
   }

   @Override
   public final Presenter getPresenter() {
      // Invoking the presenter runs loadData.
      return this::loadData;
   }

   @Override
   public final String getScreenName() {
      return "Achievement";
   }

   private void loadData() {
      // loadData reads theme.getLoyalty() and tabLayout without null checks, so both must be set
      // up by onCreate.
      viewModel.loyList.setValue(this.theme.getLoyalty().getList());
      viewModel.layout.setValue(this.theme.getLoyalty().getLayout());

      // Request only what has not been loaded yet
      if (viewModel.title.getValue() == null) {
         // The callback gets the view model so it can store the details result there.
         viewModel.repository.viewDetails(achId, "OFFER", new DetailViewCallback(viewModel));
      }

      if (viewModel.activeRewards.getValue() == null) {
         viewModel.loadRewardGroup(rewardGroupIds);
      }

      // Tab 0 was selected when it was added first, before the listener existed, so select() only
      // reports a reselection, which is ignored. This explicit showTab(0) is what puts the
      // fragment in place.
      showTab(0);
      tabLayout.getTabAt(0).select();
   }

   @Override
   public final void onDialogConfirmed(int dialogType) {
      viewModel.claiming.setValue(false);
      viewModel.loadRewardGroup(rewardGroupIds);
   }

   private void applyTabTypeface(Typeface typeface) {
      // The first child of the TabLayout is treated as the strip holding one ViewGroup per tab.
      // Each AppCompatTextView inside a tab gets the typeface and an 18sp text size.
      ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
      int tabsCount = tabStrip.getChildCount();

      for (int i = 0; i < tabsCount; i++) {
         ViewGroup tabViewChild = (ViewGroup) tabStrip.getChildAt(i);
         int childCount = tabViewChild.getChildCount();

         for (int j = 0; j < childCount; j++) {
            View tabChild = tabViewChild.getChildAt(j);

            if (tabChild instanceof AppCompatTextView) {
               ((TextView) tabChild).setTypeface(typeface);
               ((TextView) tabChild).setTextSize(18);
            }
         }
      }
   }

   /**
    * "stated" and unknown statuses do nothing. "completed_points" builds a response with code 200.
    * "completed_reward" passes the received response. "failed" shows the response only when it is
    * non-null.
    */
   private void handleEvent(Pair<String, NetworkResponse> event) {
      String status = event.first;

      switch (status) {
         case "stated":
            return;

         case "completed_points": {
            NetworkResponse dismissResponse = new NetworkResponse();
            dismissResponse.code = 200;
            showFragment(dismissResponse);
            return;
         }

         case "completed_reward":
            showFragment(event.second);
            return;

         case "failed":
            if (event.second != null) showFragment(event.second);
      }
   }

   private void showFragment(Fragment fragment) {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      // replace removes whatever fragment is in framelayout, so switching tabs swaps views rather
      // than stacking them. Nothing is added to the back stack.
      fragmentTransaction.replace(R.id.framelayout, fragment);
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.commit();
   }

   private void setLoading(Boolean loading) {
      // The progress bar and the content layout are always shown in opposite states.
      findViewById(R.id.progress_bar).setVisibility(loading ? View.VISIBLE : View.GONE);

      findViewById(R.id.linearLayout).setVisibility(loading ? View.GONE : View.VISIBLE);
   }

   private void bindHeader(HashMap<String, Object> objects) {
      // Without a loyalty theme nothing is bound (a recreated screen's view model may still hold
      // its data); onResume finishes.
      if (this.theme.getLoyalty() == null) {
         return;
      }
      // Binding happens only when the map has exactly four entries. With three entries, for
      // example, the header is left unchanged.
      if (objects.size() == 4) {
         // A missing or null title falls back to the localized "achievement_title" string.
         if (objects.get("title") == null)
            setTitle(stringResolver.getLocalizedString("achievement_title"));

         else setTitleFromText((WPText) Objects.requireNonNull(objects.get("title")));

         WPStyle wpStyle = (WPStyle) objects.get("background");

         // The background style is applied only for layout 2.
         if(this.theme.getLoyalty().getLayout() == 2) {

            super.backgroundImageView.setGlowBackground(wpStyle);
         }

      }
   }
}

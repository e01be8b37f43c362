/*
 * Shows the loyalty home screen: a toolbar title with the current points, latest and total points
 * buttons, a row or grid of offer tiles, a strip of spend-points chips, and a featured area made
 * of a bubble and a fragment. onCreate builds the view model through a factory, binds the views
 * and registers one LiveData observer per part of the screen. onResume calls reloadData, which
 * clears the tiles and asks the view model to load offers; each observer then restyles its part
 * from the theme's loyalty section. Clicks on tiles, chips and toolbar buttons first check the
 * network and show an error dialog when offline; otherwise they start another screen or open a
 * redeem dialog. The ticker's pending task is posted in onResume and removed in onPause.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.internal.util.f;
import com.safedk.android.utils.Logger;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.analytics.session.AnalyticsTracker;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.loyalty.base.LoyaltyBaseActivity;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.base.wrappers.BubbleView;
import com.syrira.syriraSDK.loyalty.base.wrappers.ShadowView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPChip;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPProgress;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPButton;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.loyalty.FeaturedView;
import com.syrira.syriraSDK.loyalty.model.loyalty.Offer;
import com.syrira.syriraSDK.loyalty.model.loyalty.RewardGroup;
import com.syrira.syriraSDK.loyalty.model.start.Bubble;
import com.syrira.syriraSDK.loyalty.model.start.Card;
import com.syrira.syriraSDK.loyalty.model.start.SpendPointsStart;
import com.syrira.syriraSDK.loyalty.model.start.TacticTiles;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementActivity;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsActivity;
import com.syrira.syriraSDK.loyalty.ui.objectives.ObjectivesActivity;
import com.syrira.syriraSDK.loyalty.ui.rewarddetails.RewardDetailsActivity;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchActivity;
import com.syrira.syriraSDK.loyalty.viewmodel.LoyaltyViewModelFactory;
import com.syrira.syriraSDK.utils.log.Logger2;
import com.syrira.syriraSDK.utils.LoyaltyTicker;
import com.syrira.syriraSDK.utils.NetworkState;
import com.syrira.syriraSDK.utils.SoundPlayer;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own view clicks, and receives RedeemDialog results so that a closed or confirmed
 * dialog either finishes the screen or reloads the offers.
 */
public class MainMenuActivity extends LoyaltyBaseActivity
    implements View.OnClickListener, RedeemDialog.Listener {

  /**
   * Shown only when the total points are non-null and zero or more; otherwise it is set to GONE.
   */
  private WPTextResizedButton totalPointsButton;
  /**
   * Shown only when the latest points are above zero, so a count of 0 hides it.
   */
  private WPTextResizedButton latestPointsButton;
  private WPProgress progressBar;
  /**
   * Set to INVISIBLE while loading, so its views keep their layout space while the progress bar
   * shows.
   */
  private Group containerGroup;

  private WPImageView spendPointsBg;
  private ConstraintLayout spendPointsLayout;
  private WPTextView spendPointsTitle;
  private BubbleView bubbleView;

  /**
   * Stays null when the theme has no loyalty section, which is why onPause and onResume check it
   * before touching its handler.
   */
  private LoyaltyTicker ticker;
  /**
   * Created only under the same condition as the ticker; reloadData checks it for null, while
   * updateTacticTiles relies on observers being registered only when it exists.
   */
  private OffersAdapter offersAdapter;
  private WPTextView tacticTitleView;
  private WPImageView infoButton;
  private WPTextView toolbarTitle;
  /**
   * Scoped to this activity through ViewModelProvider, so the same instance, with its offers,
   * refresher and initialized flag, survives a rotation.
   */
  private FeaturedViewModel viewModel;

  @Override public final int getLayoutId() {
    return R.layout.activity_main_menu;
  }

  @Override public final Presenter getPresenter() {
    return null;
  }

  /**
   * Dispatches on the clicked view's id; ids not listed here do nothing.
   */
  @Override public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.spend_points_view_more) {
      if (isOffline()) {
        showErrorDialog();
        return;
      }
      // Only records the click with the tracker; this branch opens no screen.
      loyaltyManager.tracker.trackViewClick("Spend");
    } else if (id == R.id.toolbar_close_button) {
      // Calls the base back handling directly, so the close button behaves like the back key as
      // defined by the base class.
      super.onBackPressed();
    } else if (id == R.id.toolbar_how_to_win_button) {
      // The click sound plays before the offline check, so it is heard even when the error dialog
      // follows.
      soundPlayer.playSound(this, "buttonClicked");
      if (isOffline()) {
        showErrorDialog();
        return;
      }
      // The earn points screen gets the ids of the first how-to offer's reward groups. For
      // example, groups "a" and "b" give the list [a, b]. A null or empty list, such as before the
      // first load has arrived, makes the click do nothing.
      List<Offer> cardOffers = viewModel.howToOffers.getValue();
      if (cardOffers == null || cardOffers.size() == 0) {
        return;
      }

      ArrayList<String> groupIds = new ArrayList<>();

      for (RewardGroup rewardGroup : cardOffers.get(0).getRewardGroups()) {
        groupIds.add(rewardGroup.getId());
      }
      loyaltyManager.tracker.trackViewClick("Earn");
      safedkStartActivity(this, EarnPointsActivity.newIntent(this, groupIds));
    }
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The factory takes the saved state and the singleton's network manager and session handler,
    // so the view model can be built with them on first creation.
    LoyaltyViewModelFactory factory = new LoyaltyViewModelFactory(
        this,
        savedInstanceState,
        Syrira.getInstance().networkManager,
        Syrira.getInstance().sSessionHandler
    );
    // The provider returns the existing instance after a configuration change instead of building
    // a new one.
    viewModel = new ViewModelProvider(this, factory).get(FeaturedViewModel.class);

    // Read once here; it picks the tile layout manager and decides whether the edge shadows are
    // set up.
    int orientation = getResources().getConfiguration().orientation;
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    containerGroup = findViewById(R.id.containerGroup);
    spendPointsLayout = findViewById(R.id.spendPoints_constraint);
    latestPointsButton = findViewById(R.id.latest_points);
    totalPointsButton = findViewById(R.id.life_time_points);
    progressBar = findViewById(R.id.progress_main_menu_bar);
    infoButton = findViewById(R.id.toolbar_how_to_win_button);
    tacticTitleView = findViewById(R.id.tactic_title);
    spendPointsTitle = findViewById(R.id.spend_points_title);
    WPTextView viewMore = findViewById(R.id.spend_points_view_more);
    spendPointsBg = findViewById(R.id.spend_points_bg);
    toolbarTitle = findViewById(R.id.toolbar_title);
    WPImageView closeButton = findViewById(R.id.toolbar_close_button);
    bubbleView = findViewById(R.id.bubble_view);

    closeButton.setOnClickListener(this);

    viewMore.setOnClickListener(this);
    // Turns off the system click sound for this view.
    viewMore.setSoundEffectsEnabled(false);

    infoButton.setOnClickListener(this);

    // Everything below, including the tile list, depends on the theme's loyalty section; without
    // it the recycler view gets no layout manager or adapter.
    if (theme.getLoyalty() != null) {

      if (theme.getLoyalty().getIcons() != null) {

        // Close
        WPImage closeIcon = theme.getLoyalty().getIcons().getCloseIcon();
        if (closeIcon != null) {
          Syrira.getInstance()
              .getImageLoader()
              .display(closeIcon.getUrl(locale), closeButton);
        }
      }

      // Landscape shows the tiles in one horizontal row; portrait shows a grid of three columns.
      recyclerView.setLayoutManager(
          (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
              new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) :
              new GridLayoutManager(this, 3)
      );

      // The ticker and the adapter share the view model's refresher, so it outlives a rotation
      // together with the view model.
      ticker = new LoyaltyTicker(viewModel.refresher);

      offersAdapter = new OffersAdapter(
          locale,
          stringResolver,
          viewModel.refresher);
      // Corner radius and click listener are set on the adapter before it is attached, so the
      // first bind already uses them.
      offersAdapter.cardRadius = theme.getCornerRadius();
      offersAdapter.clickListener = offerClickListener;
      recyclerView.setAdapter(offersAdapter);
      recyclerView.setHasFixedSize(true);

      // The edge shadows exist only in landscape, and only when the card's navigation bar asset is
      // a plain color. Its first color string tints both shadows.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        WPAsset asset = loyaltyManager.theme.getLoyalty().getCard().getNavigationBarColorL();
        if (asset instanceof WPColor) {
          String colorString = asset.getStyle().getColor().getColors().get(0);
          ShadowView leftShadow = findViewById(R.id.left_shadow);
          ShadowView rightShadow = findViewById(R.id.right_shadow);
          // One shadow is turned 180 degrees so the two face opposite edges; which one is chosen
          // by the layout direction.
          if (rtl) {
            leftShadow.setRotation(180f);
          } else {
            rightShadow.setRotation(180f);
          }
          leftShadow.setBackgroundColor(colorString);
          rightShadow.setBackgroundColor(colorString);
          // When scrolling settles, each shadow shows only on a side that still has content to
          // scroll to. canScrollHorizontally(1) checks toward the end and -1 toward the start; if
          // neither side can scroll, the shadows are left as they were.
          recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
              try {
                if (recyclerView.canScrollHorizontally(1) &&
                    !recyclerView.canScrollHorizontally(-1)) {
                  SyriraUtils.hideAnimation(leftShadow);
                  SyriraUtils.showAnimation(rightShadow);
                } else if (!recyclerView.canScrollHorizontally(1) &&
                    recyclerView.canScrollHorizontally(-1)) {
                  SyriraUtils.hideAnimation(rightShadow);
                  SyriraUtils.showAnimation(leftShadow);
                } else if (recyclerView.canScrollHorizontally(1) &&
                    recyclerView.canScrollHorizontally(-1)) {
                  SyriraUtils.showAnimation(leftShadow);
                  SyriraUtils.showAnimation(rightShadow);
                }
              } catch (Exception e) {
                Logger2.w("scrolling error: " + e);
              }
            }

            // During any movement both shadows are shown; onScrollStateChanged trims them once the
            // list stops.
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
              SyriraUtils.showAnimation(leftShadow);
              SyriraUtils.showAnimation(rightShadow);
            }
          });
        }
      }
    }

    // Without a loyalty theme nothing is drawn (a recreated screen's view model may still hold
    // offers), and onResume finishes the screen.
    if (theme.getLoyalty() == null) {
      return;
    }

    // Observers are tied to this activity's lifecycle, so LiveData delivers values only while it
    // is started and drops them on destroy. After a rotation each one receives the view model's
    // current value again.
    viewModel.loading.observe(this, this::updateLoading);
    viewModel.cardOffers.observe(this, this::updateTacticTiles);
    viewModel.howToOffers.observe(this, this::updateInfoIcon);
    viewModel.chipOffers.observe(this, this::updateSpendPoints);
    viewModel.rewardPoints.observe(this, this::updateCurrentPoints);
    viewModel.latestPoints.observe(this, this::updateLatestPoints);
    viewModel.totalPoints.observe(this, this::updateTotalPoints);
    viewModel.featuredOffers.observe(this, this::updateFeaturedViews);

  }

  /**
   * Analytics are updated and flushed only when the destroy is not part of a configuration change,
   * so a rotation does not end the session.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (!isChangingConfigurations()) {

      AnalyticsTracker analyticsTracker = loyaltyManager.tracker;
      if (analyticsTracker != null) {
        analyticsTracker.updateSession();
        loyaltyManager.tracker.flushAnalytics();
      }
    }
    // Cleared on every destroy, rotation included.
    Syrira.getInstance().sLoyaltyShown = false;
    // The sound pool is released and the SoundPlayer singleton cleared only when the screen is
    // really finishing, so a rotation keeps the loaded sounds.
    if (this.isFinishing()) {
      soundPlayer.soundPool.release();
      SoundPlayer.instance = null;
    }
  }

  @Override public void onPause() {
    if (ticker != null) {
      // The pending tick is removed here and posted again in onResume, so the ticker never
      // runs while the activity is paused.
      ticker.handler.removeCallbacks(ticker.tickTask);
    }
    super.onPause();
  }

  /**
   * finish() does not stop this method; the calls below still run, and reloadData makes its own
   * loyalty check and returns early.
   */
  @Override public void onResume() {
    super.onResume();

    if (theme.getLoyalty() == null) {
      finish();
    }

    if (loyaltyManager.theme.getLoyalty() == null) {
      finish();
    }

    reloadData();
    if (ticker != null) {
      // The first tick runs one second after the screen resumes.
      ticker.handler.postDelayed(ticker.tickTask, 1000L);
    }
    // Runs only on API 28 and later, where the display cutout mode constant exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      f.a(getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }
  }

  /**
   * Type 1 finishes the screen; any other type reloads the offers.
   */
  @Override public final void onDialogClosed(int dialogType) {
    if (dialogType == 1) {
      finish();
      return;
    }
    reloadData();
  }

  /**
   * Same rule as onDialogClosed: type 1 finishes, anything else reloads.
   */
  @Override public final void onDialogConfirmed(int dialogType) {
    if (dialogType == 1) {
      finish();
      return;
    }
    reloadData();
  }

  @Override public final String getScreenName() {
    return "Home";
  }

  /**
   * Called on every resume and after a dialog closes or is confirmed.
   */
  private void reloadData() {

    if (theme.getLoyalty() == null) {
      return;
    }

    // The tiles are cleared first, so stale offers disappear until the view model delivers new
    // ones through the observers.
    if (offersAdapter != null) {
      offersAdapter.setOffers(null);
    }

    this.viewModel.loadOffers();
  }

  /**
   * The $$LATEST_POINTS$$ placeholder in the localized title is replaced with the count grouped in
   * US style, so 12345 becomes "12,345". The text is set first and the title style applied after.
   */
  private void updateLatestPoints(Long count) {
    Card card = this.theme.getLoyalty().getCard();
    if (card == null) {
      return;
    }
    WPButton latestPoints = card.getLatestPoints();

    if (count > 0) {
      latestPointsButton.sizeFitPending = true;
      String pointsStr = NumberFormat.getIntegerInstance(Locale.US).format(count);
      latestPointsButton.setText(latestPoints.getTitle().getText().get(locale).replace(
          "$$LATEST_POINTS$$", pointsStr))
          .applyStyle(latestPoints.getTitle().getStyle());
      latestPointsButton.setVisibility(View.VISIBLE);

      // A color background sets the button's shape and color; an image background is loaded
      // asynchronously; any other asset type leaves the background as it was.
      WPAsset btnBg = latestPoints.getBackground();
      if (btnBg instanceof WPColor) {
        latestPointsButton.setRoundCorners(btnBg.getStyle().getShape());
        latestPointsButton.setColor(btnBg.getStyle().getColor());
      } else if (btnBg instanceof WPImage) {
        List<String> url = ((WPImage) btnBg).getUrl(locale);
        loadButtonBackground(latestPointsButton, url);
      }
    } else {
      latestPointsButton.setVisibility(View.GONE);
    }
  }

  /**
   * The $$CURRENT_POINTS$$ placeholder in the card title is replaced with US-grouped digits and
   * shown in the toolbar, so 1500 shows as "1,500".
   */
  private void updateCurrentPoints(Long count) {

    Card card = this.theme.getLoyalty().getCard();
    if (card == null) {
      return;
    }

    WPText title = card.getTitle();
    String pointsStr = NumberFormat.getIntegerInstance(Locale.US)
        .format(count);
    toolbarTitle.setDisplayText(title.getText().get(locale).replace("$$CURRENT_POINTS$$", pointsStr))
        .applyStyle(title.getStyle());
  }

  /**
   * The section title is set only when the theme defines tactic tiles, but the adapter always
   * receives the new offers.
   */
  private void updateTacticTiles(List<Offer> offers) {
    TacticTiles tacticTiles = this.theme.getLoyalty().getTacticTiles();
    if (tacticTiles != null) {
      tacticTitleView
          .setDisplayText(tacticTiles.getTitle().getText().get(locale))
          .applyStyle(tacticTiles.getTitle().getStyle());
    }
    offersAdapter.setOffers(offers);
  }

  /**
   * The progress bar and the content group are always in opposite states.
   */
  private void updateLoading(Boolean isLoading) {
    progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    containerGroup.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    if (!isLoading) {
      // The open sound plays once per view model: the flag lives there, so a rotation that
      // redelivers the loading value does not replay it.
      if (!viewModel.initialized) {
        soundPlayer.playSound(this, "loyCardOpen");
        viewModel.initialized = true;
      }
    }
  }

  /**
   * An empty list leaves the info button as it was; a non-empty one shows it, tags it with the
   * first offer's id and loads the information icon when the theme has one.
   */
  private void updateInfoIcon(List<Offer> offers) {
    if (!offers.isEmpty()) {

      if (theme.getLoyalty() == null) {
        return;
      }

      if (theme.getLoyalty().getIcons() == null) {
        return;
      }
      infoButton.setVisibility(View.VISIBLE);
      infoButton.setTag(offers.get(0).getId());
      WPImage infoIcon = theme.getLoyalty().getIcons().getInformationIcon();
      if (infoIcon != null) {
        Syrira.getInstance().getImageLoader()
            .display(
                infoIcon.getUrl(locale),
                infoButton);
      }
    }
  }

  /**
   * A null value hides the button. Unlike the latest points, zero still shows it, and only
   * negative values hide it.
   */
  private void updateTotalPoints(Long totalPoints) {

    Card card = this.theme.getLoyalty().getCard();

    if (card == null) {
      return;
    }
    if (totalPoints == null) {
      totalPointsButton.setVisibility(View.GONE);
      return;
    }

    WPButton totalPointsBtn = card.getTotalPoints();
    if (totalPoints >= 0) {
      totalPointsButton.sizeFitPending = true;
      totalPointsButton.setVisibility(View.VISIBLE);
      String pointsStr = NumberFormat.getIntegerInstance(Locale.US).format(totalPoints);
      // Here the style is applied before the text, the reverse of the order used for the latest
      // points. $$TOTAL_POINTS$$ is replaced with US-grouped digits.
      totalPointsButton.applyStyle(totalPointsBtn.getTitle().getStyle())
          .setText(totalPointsBtn.getTitle().getText().get(locale).replace("$$TOTAL_POINTS$$", pointsStr));

      WPAsset btnBg = totalPointsBtn.getBackground();
      if (btnBg instanceof WPColor) {
        totalPointsButton.setRoundCorners(btnBg.getStyle().getShape());
        totalPointsButton.setColor(btnBg.getStyle().getColor());
      } else if (btnBg instanceof WPImage) {
        List<String> url = ((WPImage) btnBg).getUrl(locale);
        loadButtonBackground(totalPointsButton, url);
      }
    } else {
      totalPointsButton.setVisibility(View.GONE);
    }
  }

  private void updateSpendPoints(List<Offer> offers) {
    // No chip offers, or none of the first offer's reward groups, hides the whole spend points
    // block. The chips come from the first offer's reward groups only.
    if (offers.size() == 0 || offers.get(0).getRewardGroups().isEmpty()) {
      spendPointsLayout.setVisibility(View.GONE);
      return;
    }

    // Without spend-points settings the block's title and background are left untouched, but the
    // chips below are still built.
    SpendPointsStart spendPointsInfo = theme.getLoyalty().getSpendPoints();

    if (spendPointsInfo != null) {
      spendPointsLayout.setVisibility(View.VISIBLE);
      spendPointsTitle.setVisibility(View.VISIBLE);
      spendPointsTitle.setDisplayText(spendPointsInfo.getTitle().getText().get(locale))
          .applyStyle(spendPointsInfo.getTitle().getStyle());

      WPAsset spendBg = spendPointsInfo.getBackground();
      if (spendBg instanceof WPColor) {
        spendPointsBg.setColorStyle(spendBg.getStyle().getColor());
      } else {
        if (spendBg instanceof WPImage) {
          List<String> url = ((WPImage) spendBg).getUrl(locale);
          Syrira.getInstance()
              .getImageLoader()
              .display(url, spendPointsBg);
        }
      }
    }

    List<RewardGroup> rewardGroups = offers.get(0).getRewardGroups();

    int chipHeight;
    LinearLayout.LayoutParams chipParams;

    // The 5 dp chip margin is converted to pixels for this display.
    float chipMargin = SyriraUtils.convertDpToPixel(5, getApplicationContext());
    FrameLayout layout = findViewById(R.id.chips_view);
    if (layout.getWidth() == 0) {
      // Not laid out yet (offers delivered again to a recreated screen): the chip widths come
      // from the container's width, so the chips are built once it has been laid out.
      layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
          v.removeOnLayoutChangeListener(this);
          updateSpendPoints(offers);
        }
      });
      return;
    }

    // Chips are 56 dp tall; on a density of 2.0 that is 112 px.
    chipHeight = (int) (getResources().getDisplayMetrics().density * 56.0F);
    // Earlier chips are removed, so repeated deliveries rebuild the strip instead of adding to it.
    layout.removeAllViews();
    ViewGroup theLayout;
    int chipWidth;

    // Layout 2 uses a centered relative container with half-width chips; any other value lays the
    // chips out in one horizontal row.
    if (theme.getLoyalty().getLayout() != 2) {
      LinearLayout linearLayout = new LinearLayout(this);
      theLayout = linearLayout;
      theLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chipHeight));
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      layout.addView(theLayout);
      // Width per chip in the row layout: the container width minus a margin on both sides of
      // every chip, split evenly. For example, a 1000 px container, 3 groups and a 10 px margin
      // give (1000 - 60) / 3 = 313 px.
      chipWidth =
          (int) (layout.getWidth() - rewardGroups.size() * 2 * chipMargin) / rewardGroups.size();
    } else {
      RelativeLayout  relativeLayout = new RelativeLayout(this);
      theLayout = relativeLayout;
      theLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chipHeight));
      relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
      layout.addView(theLayout);
      // The cast happens before the division, so the result is integer-divided. For example, a
      // 1000 px container and a 10 px margin give (1000 - 20) / 2 = 490 px.
      chipWidth =
              (int) (layout.getWidth() - 2*chipMargin) / 2;
    }

    // One LayoutParams object is shared by every chip, so all chips get the same size and margins.
    chipParams =
        new LinearLayout.LayoutParams(chipWidth, chipHeight);
    chipParams.setMargins((int) chipMargin, 0, (int) chipMargin, 0);

    for (final RewardGroup rewardGroup : rewardGroups) {
      final WPChip wpChip = new WPChip(this);
      // In right-to-left layouts the chip is mirrored and both text paints are right-aligned.
      if (rtl) {
        wpChip.mirrored = rtl;
        wpChip.strokeTextPaint.setTextAlign(Paint.Align.RIGHT);
        wpChip.fillTextPaint.setTextAlign(Paint.Align.RIGHT);
      }

      wpChip.setButtonId(rewardGroup.getId());
      if (theme.getLoyalty().getLayout() == 2) {
        wpChip.useTextLayout = true;
      }
      // The clicked item is cast to String and used as the reward group id that onRewardClicked
      // searches for.
      wpChip.setOnClickListener(((index, item) -> onRewardClicked(rewardGroups, index, (String) item)));
      wpChip.setLayoutParams(chipParams);

      WPText wpText = rewardGroup.getAssets().getInfoView().getTitle();

      WPStyle wpStyle;
      wpStyle = wpText.getStyle();
      // The chip's default text size is set first, so the style only overrides it when it sets its
      // own size.
      wpChip.textStyler.textSize = wpChip.textSize;
      wpChip.textStyler.applyStyle(wpStyle);

      wpChip.fillTextPaint.setTypeface(wpChip.textStyler.typeface);
      wpChip.strokeTextPaint.setTypeface(wpChip.textStyler.typeface);
      wpChip.strokeTextPaint.setTextSize(wpChip.textStyler.textSize);
      wpChip.fillTextPaint.setTextSize(wpChip.textStyler.textSize);

      // Shadows and underlines are applied only when the style has no outline, and then to both
      // the fill and the stroke paint.
      if (wpChip.textStyler.hasShadow && !wpChip.textStyler.hasOutline) {
        wpChip.fillTextPaint.setShadowLayer(wpChip.textStyler.shadowRadius,
            wpChip.textStyler.shadowOffsets[0], wpChip.textStyler.shadowOffsets[1],
            wpChip.textStyler.shadowColor);
      }

      if (wpChip.textStyler.underlined && !wpChip.textStyler.hasOutline) {
        wpChip.fillTextPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
      }

      if (wpChip.textStyler.hasShadow && !wpChip.textStyler.hasOutline) {
        wpChip.strokeTextPaint.setShadowLayer(wpChip.textStyler.shadowRadius,
            wpChip.textStyler.shadowOffsets[0], wpChip.textStyler.shadowOffsets[1],
            wpChip.textStyler.shadowColor);
      }

      if (wpChip.textStyler.underlined && !wpChip.textStyler.hasOutline) {
        wpChip.strokeTextPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
      }

      // The stroke width is always taken from the style, whether or not an outline is set.
      wpChip.strokeTextPaint.setStrokeWidth(wpChip.textStyler.outlineWidth);

      String slicedText = wpText.getText()
          .get(locale);
      wpChip.text = slicedText;
      // Text bounds are measured after the typeface and size are set on the fill paint, so they
      // match what will be drawn.
      wpChip.textBounds = SyriraUtils.textViewSizeCalculator(slicedText, wpChip.fillTextPaint);
      wpChip.requestLayout();
      wpChip.postInvalidate();

      WPImage icon = rewardGroup.getAssets().getInfoView().getIcon();

      // bind visuals
      WPAsset btnBg = rewardGroup.getAssets().getInfoView().getBackground();
      // The icon loads asynchronously; its first bitmap is stored and the chip redrawn, possibly
      // after the chip is already on screen.
      Syrira.getInstance().getImageLoader().loadAll(icon.getUrl(locale),
          new BitmapDownloader.Callback<Bitmap>() {
            @Override public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
              wpChip.backgroundBitmap = list.get(0);
              wpChip.invalidate();
            }

            @Override public void onError(Loader<Bitmap> loader) {
              Logger2.w("Failure");
            }
          });

      // A color background copies the color style with its color and position tables onto the
      // chip; an image background is loaded asynchronously and handed to the chip's background
      // view.
      if (btnBg instanceof WPColor) {
        WPColorStyle colorStyle = btnBg.getStyle().getColor();
        wpChip.colorStyle = colorStyle;
        wpChip.colors = colorStyle.getColorTable();
        wpChip.positions = colorStyle.getPointsTable();

      } else if (btnBg instanceof WPImage) {
        WPImage image = (WPImage) btnBg;
        Syrira.getInstance().getImageLoader().loadAll(image.getUrl(locale),
            new BitmapDownloader.Callback<Bitmap>() {
              @Override public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
                wpChip.bitmaps = list;
                wpChip.backgroundView.setBackgroundImage(list);
                wpChip.requestLayout();
                wpChip.postInvalidate();
              }

              @Override public void onError(Loader<Bitmap> loader) {
                Logger2.w("Failure");
              }
            });
      }
      // The notification icon URL is looked up only when the group has pending notifications and
      // the theme has icons. Only the first URL for the locale is used.
      if (rewardGroup.getNotifications() > 0 && theme.getLoyalty().getIcons() != null) {
        String url =
            theme.getLoyalty()
                .getIcons()
                .getNotificationIcon()
                .getUrl(locale)
                .get(0);

        if (url != null && !TextUtils.isEmpty(url)) {
          Syrira.getInstance().getImageLoader().load(url,
              new BitmapDownloader.Callback<Bitmap>() {
                @Override
                public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
                  if (list != null && list.size() > 0) {
                    wpChip.iconBitmap = list.get(0);
                    wpChip.requestLayout();
                    wpChip.postInvalidate();
                  }
                }

                @Override
                public void onError(Loader<Bitmap> loader) {
                  Logger2.w("Failure");
                }
              });
        }
      }

      // The chip is added right away; the image loads above complete later and redraw it.
      theLayout.addView(wpChip);
    }
  }

  /**
   * Returns early unless both texts, the theme's featured view, its bubble settings and the bubble
   * view are all present, so the bubble keeps its previous content or stays hidden.
   */
  private void updateBubble(@Nullable WPText bubbleTitle, @Nullable WPText bubbleSubTitle) {
    if (bubbleTitle == null || bubbleSubTitle == null) {
      return;
    }

    if (theme.getLoyalty().getFeaturedView() == null) {
      return;
    }

    Bubble bubble = theme.getLoyalty().getFeaturedView().getBubble();
    if (bubble == null) {
      return;
    }

    if (bubbleView == null) {
      return;
    }

    float titleBgCornerRadius = bubble.getTitleBackground().getStyle().getShape().getCornerRadius();
    float subTitleCornerRadius = bubble.getSubTitleBackground().getStyle().getShape().getCornerRadius();
    // The title half uses its corner radius in the first four values and zero in the last four;
    // the subtitle half is the reverse, so together they form one rounded bubble.
    bubbleView.topRadii = new float[] {
        titleBgCornerRadius, titleBgCornerRadius, titleBgCornerRadius, titleBgCornerRadius, 0, 0, 0, 0
    };
    bubbleView.bottomRadii = new float[] {
        0, 0, 0, 0, subTitleCornerRadius, subTitleCornerRadius, subTitleCornerRadius,
        subTitleCornerRadius
    };

    /*
    * Only the first color of each background is used
    * */
    String titleBgColor =
        bubble.getTitleBackground().getStyle().getColor().getColors().get(0);
    String subtitleBgColor =
        bubble.getSubTitleBackground().getStyle().getColor().getColors().get(0);

    // Only non-empty colors are parsed; Color.parseColor throws IllegalArgumentException on a
    // string it cannot read.
    if (titleBgColor != null && !titleBgColor.isEmpty()) {
      bubbleView.topFillPaint.setColor(Color.parseColor(titleBgColor));
    }

    if (subtitleBgColor != null && !subtitleBgColor.isEmpty()) {
      bubbleView.bottomFillPaint.setColor(Color.parseColor(subtitleBgColor));
    }

    bubbleView.invalidate();
    /*title*/
    String slicedText = bubbleTitle.getText().get(locale);
    WPStyle titleStyle = bubbleTitle.getStyle();
    bubbleView.topLabel.applyStyle(titleStyle);
    // The size is fixed after the style is applied, so the title is always 17 and the subtitle 12,
    // whatever the style says.
    bubbleView.topLabel.setTextSize(17);
    bubbleView.topText = slicedText;

    bubbleView.topTextPaint.setTypeface(bubbleView.topLabel.typeface);
    bubbleView.topOutlinePaint.setTypeface(bubbleView.topLabel.typeface);

    bubbleView.topTextPaint.setTextSize(bubbleView.topLabel.textSize);
    bubbleView.topOutlinePaint.setTextSize(bubbleView.topLabel.textSize);
    // The outline width is converted from dp to pixels for this display.
    bubbleView.topOutlinePaint
          .setStrokeWidth(
              SyriraUtils.convertDpToPixel(bubbleView.topLabel.outlineWidth,
                  bubbleView.getContext()));


    if (bubbleView.topLabel.hasShadow && !bubbleView.topLabel.hasOutline) {
      bubbleView.topTextPaint.setShadowLayer(bubbleView.topLabel.shadowRadius,
          bubbleView.topLabel.shadowOffsets[0], bubbleView.topLabel.shadowOffsets[1],
          bubbleView.topLabel.shadowColor);
    }
    if (bubbleView.topLabel.underlined && !bubbleView.topLabel.hasOutline) {
      bubbleView.topTextPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    if (bubbleView.topLabel.hasShadow && !bubbleView.topLabel.hasOutline) {
      bubbleView.topOutlinePaint.setShadowLayer(bubbleView.topLabel.shadowRadius,
          bubbleView.topLabel.shadowOffsets[0], bubbleView.topLabel.shadowOffsets[1],
          bubbleView.topLabel.shadowColor);
    }
    if (bubbleView.topLabel.underlined && !bubbleView.topLabel.hasOutline) {
      bubbleView.topOutlinePaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    /*subtitle*/
    slicedText = bubbleSubTitle.getText().get(locale);
    WPStyle subTitleStyle = bubbleSubTitle.getStyle();
    bubbleView.bottomLabel.applyStyle(subTitleStyle);
    bubbleView.bottomLabel.setTextSize(12);
    bubbleView.bottomText = slicedText;

    bubbleView.bottomOutlinePaint
          .setStrokeWidth(SyriraUtils.convertDpToPixel(bubbleView.bottomLabel.outlineWidth,
              bubbleView.getContext()));

    bubbleView.bottomTextPaint.setTextSize(
        bubbleView.bottomLabel.textSize);
    bubbleView.bottomOutlinePaint.setTextSize(
        bubbleView.bottomLabel.textSize);

    bubbleView.bottomTextPaint.setTypeface(bubbleView.bottomLabel.typeface);
    bubbleView.bottomOutlinePaint.setTypeface(bubbleView.bottomLabel.typeface);

    if (bubbleView.bottomLabel.hasShadow && !bubbleView.bottomLabel.hasOutline) {
      bubbleView.bottomTextPaint.setShadowLayer(bubbleView.bottomLabel.shadowRadius,
          bubbleView.bottomLabel.shadowOffsets[0], bubbleView.bottomLabel.shadowOffsets[1],
          bubbleView.bottomLabel.shadowColor);
    }
    if (bubbleView.bottomLabel.underlined && !bubbleView.bottomLabel.hasOutline) {
      bubbleView.bottomTextPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    if (bubbleView.bottomLabel.hasShadow && !bubbleView.bottomLabel.hasOutline) {
      bubbleView.bottomOutlinePaint
          .setShadowLayer(bubbleView.bottomLabel.shadowRadius,
              bubbleView.bottomLabel.shadowOffsets[0],
              bubbleView.bottomLabel.shadowOffsets[1],
              bubbleView.bottomLabel.shadowColor);
    }
    if (bubbleView.bottomLabel.underlined && !bubbleView.bottomLabel.hasOutline) {
      bubbleView.bottomOutlinePaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    bubbleView.setVisibility(View.VISIBLE);
  }

  /**
   * Every matching offer replaces the fragment in the same container and rewrites the bubble, so
   * when several match, the last one in the list is what stays on screen.
   */
  private void updateFeaturedViews(List<Offer> featuredViews) {
    for (Offer offer : featuredViews) {
      FragmentTransaction transaction;
      Fragment fragment;

      switch (offer.getType()) {
        case "SCRATCH":
        case "HAPPY_HOUR":
        case "ACHIEVEMENTS":
        case "HAPPY_DAY":
          if (offer.getAssets() != null &&
              offer.getAssets().getFeaturedView() != null) {
            FeaturedView featuredView = offer.getAssets().getFeaturedView();
            if (featuredView == null) {
              continue;
            }

            updateBubble(featuredView.getTitle(), featuredView.getSubTitle());

            transaction = getSupportFragmentManager().beginTransaction();

            fragment = FeaturedFragment.newInstance(
                locale,
                rtl
            );
            transaction.replace(R.id.fragmentContainerView, fragment);
            // commitAllowingStateLoss lets the replace go through even if the activity state was
            // already saved, at the risk of the change being lost on restore.
            transaction.commitAllowingStateLoss();
          }
          continue;
        // These types are shown only as tiles and chips, never in the featured area.
        case "SPEND_POINTS":
        case "EARN_POINTS":
          continue;
        // A completed quest shows an image fragment with the first background URL for the locale;
        // an open quest shows the quests fragment and takes the bubble from the detail view.
        case "QUEST":
          transaction = getSupportFragmentManager().beginTransaction();
          if (offer.isCompleted()) {
            if (offer.getAssets() == null ||
                offer.getAssets().getInfoView() == null ||
                offer.getAssets().getInfoView().getCompleted() == null) {
              continue;
            }
            updateBubble(offer.getAssets().getInfoView().getCompleted().getTitle(),
                offer.getAssets().getInfoView().getCompleted().getSubTitle());
            WPImage questBg = offer.getAssets().getInfoView().getCompleted().getBackground();
            if (questBg == null) {
              continue;
            }
            List<String> questBgUrl =
                offer.getAssets().getInfoView().getCompleted().getBackground().getUrl(locale);
            if (questBgUrl != null) {
              String url = offer.getAssets().getInfoView().getCompleted().getBackground().getUrl(locale).get(
                  0);
              if (url != null) {
                fragment = ImageFragment.newInstance(url);
                transaction.replace(R.id.fragmentContainerView, fragment).commitAllowingStateLoss();
              }
            }

          } else {
            updateBubble(offer.getAssets().getDetailView().getTitle(),
                offer.getAssets().getDetailView().getSubTitle());

            fragment = QuestsFragment.newInstance(locale, rtl);
            transaction.replace(R.id.fragmentContainerView, fragment).commitAllowingStateLoss();
          }
      }
    }
  }

  /**
   * Offline clicks only show the error dialog. Online clicks play the tile sound for active or
   * pending offers and post an OFFER notification before the type is checked, so these happen even
   * for types that then do nothing.
   */
  private void onOfferClicked(int position, Offer item) {
    Intent intent = null;
    if (isOffline()) {
      showErrorDialog();
      return;
    }
    if (item.getStatus().equals("active") ||
        item.getStatus().equals("pending")) {
      SoundPlayer.getInstance().playSound(this, "tilePressed");
    }
    viewModel.api.postNotifications("OFFER", "OFFER", item.getId());
    switch (item.getType()) {
      // A scratch offer opens in any status except "inactive".
      case "SCRATCH":
        if (!item.getStatus().equals("inactive")) {
          intent = ScratchActivity.createIntent(this, item.getId());
        } else {
          return;
        }
        break;
      case "HAPPY_HOUR":
      case "HAPPY_DAY":
        // Happy hour and happy day open the redeem dialog only when active; they start no
        // activity, so this case returns.
        if (item.getStatus().equals("active")) {
          RedeemDialog dialog = RedeemDialog.newInstance(item.getId());
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.add(dialog, null);
          transaction.commit();
        }
        return;
      case "ACHIEVEMENTS":
        // Achievements open in any status, with the ids of all the offer's reward groups.
        loyaltyManager.tracker.trackViewClick("Achievement");
        ArrayList<String> groupIdsAch = new ArrayList<>();
        for (RewardGroup rewardGroup : item.getRewardGroups()) {
          groupIdsAch.add(rewardGroup.getId());
        }
        intent = AchievementActivity.newIntent(this, item.getId(), groupIdsAch);
        break;
      case "OBJECTIVES":

        // Objectives open only when active or pending.
        if (item.getStatus().equals("active") ||
            item.getStatus().equals("pending")) {
          intent = ObjectivesActivity.createIntent(this, item.getId());
        } else {
          return;
        }
        break;
      default:
        return;
    }

    safedkStartActivity(this, intent);
  }

  /**
   * Handed to the offers adapter in onCreate, so tile clicks reach onOfferClicked.
   */
  OnItemClickListener<Offer>
      offerClickListener = this::onOfferClicked;

  /**
   * Looks for the group whose id matches the clicked chip and opens its details with the current
   * reward points. Nothing opens when no group matches or the points have not arrived yet.
   */
  private void onRewardClicked(List<RewardGroup> rewardGroups, int position, String id) {
    soundPlayer.playSound(this, "buttonClicked");
    if (isOffline()) {
      showErrorDialog();
      return;
    }
    Long pointsValue;
    for (int i = 0; i < rewardGroups.size(); i++) {
      if (!id.equals(rewardGroups.get(i)
          .getId())) {
        continue;
      }
      pointsValue = viewModel.rewardPoints.getValue();
      if (pointsValue != null) {
            safedkStartActivity(this,
                RewardDetailsActivity.createIntent(this, id, pointsValue)
            );
      }
      // Stops at the first matching id, so a duplicate id opens only one screen.
      break;
    }
  }

  /**
   * Loads every bitmap for the source URLs and, on success, hands them all to the button.
   */
  private void loadButtonBackground(final WPTextResizedButton button, List<String> source) {
    Syrira.getInstance().getImageLoader().loadAll(source,
        new BitmapDownloader.Callback<Bitmap>() {
          @Override public void onSuccess(Loader<Bitmap> loader, List<Bitmap> bitmaps) {
            button.setBackgroundImages(bitmaps);
          }

          @Override public void onError(Loader<Bitmap> loader) {

          }
        });
  }

  /**
   * Asks the shared network state singleton whether the device is online.
   */
  private boolean isOffline() {
    return !NetworkState.getInstance(getApplicationContext()).isOnline();
  }

  /**
   * Added through a fragment transaction with the tag "ErrorDialog".
   */
  private void showErrorDialog() {
    RedeemDialog errorDialog = RedeemDialog.newInstance(105, 1);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(errorDialog, "ErrorDialog");
    transaction.commit();
  }

  // Logs the call and starts the activity unless the intent is null.
  public static void safedkStartActivity(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }
}

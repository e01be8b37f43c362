/*
 * Abstract base for the loyalty screens. onCreate applies the text direction and stored
 * orientation, reads the loyalty theme and locale from the LoyaltyManager singleton, inflates the
 * subclass layout and records analytics for the screen. It then registers a foreground/background
 * listener with the activity monitor and styles the window background, system bars and particles
 * from the theme's card. Subclasses supply the layout id, presenter and screen name, and the
 * screen name decides which analytics calls run. The listener rewrites or appends LOY_VIEW_FG and
 * LOY_VIEW_BG events in the latest analytics session. onDestroy tracks the close, persists the
 * sessions and removes the listener.
 */
package com.syrira.syriraSDK.loyalty.base;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.SyriraActivityMonitor;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.presenter.Presenter;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem.WPParticleSystem;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPColor;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.start.Card;
import com.syrira.syriraSDK.loyalty.model.start.LoyTheme;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.image.loader.BitmapDownloader.Callback;
import com.syrira.syriraSDK.analytics.session.AnalyticsTracker;
import com.syrira.syriraSDK.analytics.session.SessionManager;
import com.syrira.syriraSDK.session.model.Event;
import com.syrira.syriraSDK.utils.SoundPlayer;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.List;

public abstract class LoyaltyBaseActivity extends AppCompatActivity {

    /**
     * Loyalty locale read from the manager in onCreate; it selects which localized image URLs are
     * loaded for the background.
     */
    public String locale;
    protected WPImageView screenBackground;
    protected WPParticleSystem particleSystem;
    protected LoyaltyManager loyaltyManager;
    protected LoyaltyStringResolver stringResolver;
    protected LoyTheme theme;
    protected SoundPlayer soundPlayer;
    /**
     * Right-to-left flag from the Syrira instance, read and applied in onCreate before the layout
     * is set.
     */
    protected boolean rtl;
    /**
     * Kept so onDestroy can remove the listener it registered; stays null if the monitor was not
     * obtained.
     */
    protected SyriraActivityMonitor activityMonitor;
    // Records the loyalty screen going to foreground/background in the current analytics session
    protected SyriraActivityMonitor.ActivityListenerAdapter foregroundListener = new SyriraActivityMonitor.ActivityListenerAdapter() {
        @Override
        public final void onForeground() {
            Logger2.log(getScreenName()+" onForeground Loy");
            AnalyticsTracker tracker = loyaltyManager.tracker;
            String screenName = LoyaltyBaseActivity.this.getScreenName();
            if (AnalyticsTracker.isDisabled()) {
                return;
            }
            SessionManager sessionManager = tracker.sessions;
            try {
                // With no session there is no background event to pair with, so nothing is
                // recorded.
                if (sessionManager.lastIndex() == -1) {
                    return;
                }
                if (!sessionManager.sessions.get(sessionManager.lastIndex()).isForeground()) {
                    Logger2.log("not latest fg");
                    Event backgroundEvent = sessionManager.findBackgroundEvent();
                    if (backgroundEvent == null) {
                        Logger2.error("Event Bg not Found");
                        return;
                    }
                    long bgStartTime = backgroundEvent.timestamp;
                    try {
                        if (sessionManager.lastIndex() == -1) {
                            sessionManager.startSession();
                        }
                        // The appended event is stamped with the background start time, not the
                        // current time.
                        Event event = new Event("LOY_VIEW_FG", screenName, bgStartTime);
                        sessionManager.sessions.get(sessionManager.lastIndex()).addEvent(event);
                    } catch (IndexOutOfBoundsException e) {
                        Logger2.log("Exception : " + e.getMessage());
                    }
                    return;
                }
                Logger2.log("latest fg");
                Event backgroundEvent = sessionManager.findBackgroundEvent();
                Event latestEvent = sessionManager.currentSessionEvent();
                if (backgroundEvent == null || latestEvent == null) {
                    Logger2.error("Event Bg not Found");
                    return;
                }
                long bgStartTime = backgroundEvent.timestamp;
                latestEvent.type = "LOY_VIEW_FG";
                latestEvent.page = screenName;
                latestEvent.timestamp = System.currentTimeMillis();
                Logger2.log("setEventWithBgTime timestamp: " + String.valueOf(latestEvent.timestamp)
                        + " bgStartTime: " + bgStartTime);
                long timestamp = latestEvent.timestamp;
                // A current time earlier than the background stamp leaves bgTime unchanged, but
                // the rewritten event is still stored below.
                if (timestamp < bgStartTime) {
                    Logger2.log("setEventWithBgTime return");
                } else {
                    latestEvent.bgTime = timestamp - bgStartTime;
                }
                sessionManager.sessions.get(sessionManager.lastIndex()).updateLastEvent(latestEvent);
            } catch (IndexOutOfBoundsException e) {
                Logger2.log("Exception : " + e.getMessage());
            }
        }

        @Override
        public final void onBackground() {
            Logger2.log(getScreenName()+" onBackground Loy");
            AnalyticsTracker tracker = loyaltyManager.tracker;
            String screenName = LoyaltyBaseActivity.this.getScreenName();
            if (AnalyticsTracker.isDisabled()) {
                return;
            }
            SessionManager sessionManager = tracker.sessions;
            try {
                if (sessionManager.lastIndex() == -1) {
                    sessionManager.startSession();
                }
                if (!sessionManager.sessions.isEmpty()
                        && sessionManager.sessions.get(sessionManager.lastIndex()).isBackground()) {
                    Event backgroundEvent = sessionManager.findBackgroundEvent();
                    backgroundEvent.update("LOY_VIEW_BG", screenName);
                    sessionManager.sessions.get(sessionManager.lastIndex()).updateLastEvent(backgroundEvent);
                } else {
                    sessionManager.addNamedEvent("LOY_VIEW_BG", screenName);
                }
            } catch (IndexOutOfBoundsException e) {
                Logger2.log("Exception : " + e.getMessage());
            }
        }
    };

    /**
     * Android only paints the status and navigation bar colours when translucent status is off and
     * system bar backgrounds are drawn, so both flags are set first; both bars get the same
     * colour.
     */
    private void applyBarColor(int color) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
    }

    private void setWindowBackground(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * All URLs are loaded through the shared image loader, and the bitmaps are handed to the view
     * in one call; on error the view is left as it was.
     */
    private void loadBackgroundImages(WPImageView imageView, List<String> images) {
        Syrira.getInstance().getImageLoader().loadAll(images, new Callback<Bitmap>() {
            @Override
            public final void onSuccess(Loader<Bitmap> loader, List<Bitmap> results) {
                imageView.setBackgroundImage(results);
            }

            @Override
            public final void onError(Loader<Bitmap> loader) {

            }
        });
    }

    /**
     * Layout inflated by onCreate, which then looks up R.id.image_view_star and
     * R.id.screen_background in it.
     */
    public abstract int getLayoutId();

    /**
     * LoyaltyPopupActivity calls this after its background assets download and accepts a null
     * result.
     */
    protected abstract Presenter getPresenter();

    /**
     * Used in logs and analytics; in onCreate "Home" also tracks an icon click, and "RewardGroup"
     * skips the view impression.
     */
    public abstract String getScreenName();

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Direction is read and applied before setContentView runs below.
        rtl = Syrira.getInstance().isRtl();
        SyriraUtils.changeDirection(this, rtl);
        try {
            // Orientation comes from stored preferences and defaults to SCREEN_ORIENTATION_USER. A
            // null anywhere along this chain is logged, and the default orientation is kept.
            this.setRequestedOrientation(Syrira.getInstance().sSessionHandler.prefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER));
        } catch (NullPointerException e) {
            Logger2.error("Error :" + e.getMessage());
        }
        Logger2.log(getScreenName() + " onCreate");
        loyaltyManager = LoyaltyManager.getInstance();
        if (getScreenName().equals("Home")) {
            loyaltyManager.tracker.trackIconClick();
        }
        if (!getScreenName().equals("RewardGroup")) {
            loyaltyManager.tracker.trackViewImpression(getScreenName());
        }
        theme = loyaltyManager.theme;
        locale = loyaltyManager.getLoyaltyLocale();
        stringResolver = new LoyaltyStringResolver(this, loyaltyManager);
        if (theme == null || theme.getLoyalty() == null) {
            Logger2.error("Loy theme is null");
        }
        soundPlayer = SoundPlayer.getInstance();
        this.setContentView(getLayoutId());
        particleSystem = findViewById(R.id.image_view_star);
        screenBackground = findViewById(R.id.screen_background);
        boolean colorBackground = false;
        try {
            // The listener stays registered until onDestroy, so app foreground and background
            // transitions are logged against this screen while it exists.
            activityMonitor = SyriraActivityMonitor.getInstance();
            if (activityMonitor != null)
                activityMonitor.addListener(foregroundListener);
        } catch (NullPointerException e) {
            Logger2.error("Error loyActivityMonitor :" + e.getMessage());
        }

        // Without loyalty or card settings, the window keeps its default background and bar
        // colours, and the particle view keeps its inflated visibility.
        if (theme.getLoyalty() == null) {
            return;
        }

        Card card = theme.getLoyalty().getCard();
        if (card == null) {
            return;
        }
        WPAsset background;
        int barColor;
        // Portrait and landscape each have their own background asset and bar colour. The first
        // entry in the bar style's colour list goes through Color.parseColor, so "#FF0000" gives
        // opaque red.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            background = card.getBackgroundP();
            barColor = Color.parseColor(card.getNavigationBarColorP().getStyle().getColor().getColors().get(0));
        } else {
            background = card.getBackgroundL();
            barColor = Color.parseColor(card.getNavigationBarColorL().getStyle().getColor().getColors().get(0));
        }
        // A colour background fills the window with the bar colour; an image background is
        // downloaded into screenBackground for the current locale.
        if (background instanceof WPColor) {
            setWindowBackground(barColor);
            colorBackground = true;
        } else if (background instanceof WPImage) {
            loadBackgroundImages(screenBackground, ((WPImage) background).getUrl(locale));
        }
        applyBarColor(barColor);
        // Particles are only shown over a plain colour background
        if (!theme.getLoyalty().isEnableParticles() || !colorBackground) {
            particleSystem.setVisibility(View.GONE);
        }
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // Tracking the close and persisting the sessions saves the events recorded while this
        // screen was open. The listener is removed while holding the lock of the monitor's
        // listeners list.
        super.onDestroy();
        Logger2.log(getScreenName() + " onDestroy");
        loyaltyManager.tracker.trackViewClose(this.getScreenName());
        loyaltyManager.tracker.persistSessions();
        if (activityMonitor != null) {
            synchronized (activityMonitor.listeners) {
                activityMonitor.listeners.remove(foregroundListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger2.log(getScreenName() + " onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishes the screen when the manager or theme state it depends on is missing.
        if (loyaltyManager == null) {
            finish();
        }
        if (theme == null) {
            finish();
        }
        if (theme.getLoyalty() == null) {
            finish();
        }
        Logger2.log(getScreenName() + " onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same checks as onRestart, run on every resume.
        if (loyaltyManager == null) {
            finish();
        }
        if (theme == null) {
            finish();
        }
        if (theme.getLoyalty() == null) {
            finish();
        }
        Logger2.log(getScreenName() + " OnResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.log(getScreenName() + " onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.log(getScreenName() + " onStop");
    }


    /**
     * Builds a RedeemDialog from the response with the fixed argument 1. It is added as a fragment
     * without a container, so it appears as a dialog rather than inside the layout.
     */
    public final void showFragment(NetworkResponse response) {
        RedeemDialog dialog = RedeemDialog.newInstance(response, 1);
        // The transaction is begun, the dialog is added with no tag, and the transaction is
        // committed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commit();
    }
}

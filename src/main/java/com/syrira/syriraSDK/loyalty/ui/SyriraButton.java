/*
 * Draws a round loyalty button with an icon and an optional count badge, and opens the main menu
 * screen when tapped. It reads shared state from the LoyaltyManager singleton: whether loyalty is
 * on, the notification count, a fallback color, and the tracker that records impressions and
 * sessions. Constructors run initializeParameters to build the paints and the icon. showLoyIcon
 * makes the view visible and turns the badge on, onDraw paints the circle, icon and badge, and
 * onClick or showLoy hide the button and start the menu. The context passed to a constructor must
 * be an Activity, because several methods cast it to post work to the UI thread.
 */
package com.syrira.syriraSDK.loyalty.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.analytics.session.AnalyticsTracker;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.Position;
import com.syrira.syriraSDK.loyalty.ui.mainmenu.MainMenuActivity;
import com.syrira.syriraSDK.utils.log.Logger2;

public class SyriraButton extends View implements View.OnClickListener {

    /**
     * A value of 0 means no color was set; getmBackgroundColor then falls back to the manager's
     * color.
     */
    private int mBackgroundColor;
    /**
     * Holds "default", "custom", a letter code such as "BR" built by setPosition, or the XML
     * value; it stays null when there are no attributes.
     */
    private String mIconPosition;
    /**
     * A cache that getBadgeNumber overwrites with the manager's total whenever notifications are
     * enabled.
     */
    private int mBadgeNumber = 0;
    private TextPaint textPaint;
    private DisplayMetrics dm;
    private Context context;
    private Paint circlePaint;
    private Paint strokePaint;
    private Drawable drawable;
    /**
     * Reused by onDraw to measure badge text without allocating on every frame.
     */
    private Rect bounds;
    /**
     * Gates the badge in onDraw even when the count is positive.
     */
    private boolean showNotification;


    /**
     * Shared by every constructor; with no attribute set, color and position keep their defaults
     * of 0 and null.
     */
    private void initializeParameters(Context context, AttributeSet attributeSet) {
        setOnClickListener(this);
        bounds = new Rect();
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SyriraButtonView);
            try {
                // The fallback color is the server's button color (LoyaltyManager's buttonColor),
                // as returned by getmBackgroundColor while no color is set.
                mBackgroundColor = typedArray.getColor(R.styleable.SyriraButtonView_circle_bg_color, getmBackgroundColor());
                mIconPosition = typedArray.getString(R.styleable.SyriraButtonView_circle_position);
            } finally {
                typedArray.recycle();
            }
        }
        dm = getResources().getDisplayMetrics();
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Scales 8 by screen density; for example, a density of 2.0 gives a 16 pixel text size.
        textPaint.setTextSize(8 * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.notification_badge));
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        drawable = getResources().getDrawable(R.drawable.ic_loyalty_icon);

        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private boolean isLoyaltyEnabled() {
        return LoyaltyManager.getInstance().loyaltyEnabled;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Returns 0 when notifications are disabled and leaves the cached number as it was; a null
     * manager field ends in a caught NullPointerException, a log line and 0.
     */
    public int getBadgeNumber() {
        try {
            if (LoyaltyManager.getInstance().notifications.getEnabled())
                mBadgeNumber = LoyaltyManager.getInstance().notifications.getTotal();
            else
                return 0;
        } catch (NullPointerException e) {
            Logger2.error("GetBadgeNumber Error : " + e.getMessage());
            return 0;
        }
        return mBadgeNumber;
    }

    public String getIconPosition() {
        return mIconPosition;
    }

    /**
     * Returns the color set in XML or by setmBackgroundColor, else the manager's buttonColor (the
     * server's button color). onDraw uses this as the stroke color.
     */
    public int getmBackgroundColor() {
        return mBackgroundColor != 0 ? mBackgroundColor : LoyaltyManager.getInstance().buttonColor;
    }

    public void hideLoyIcon() {
        // Acts only while the button is visible. The session end is recorded with false unless
        // tracking is disabled, and the hide is posted to the UI thread; INVISIBLE keeps the
        // view's layout space.
        if (getVisibility() == View.VISIBLE) {
            AnalyticsTracker tracker = LoyaltyManager.getInstance().tracker;
            if (!AnalyticsTracker.isDisabled())
                tracker.trackSessionEnd(false);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    @Override
    public void onClick(View view) {
        // Taps do nothing while loyalty is off; otherwise the session ends with true, the badge is
        // cleared, the button hides and the menu opens.
        if (!LoyaltyManager.getInstance().loyaltyEnabled)
            return;
        AnalyticsTracker tracker = LoyaltyManager.getInstance().tracker;
        getIconPosition();
        tracker.trackSessionEnd(true);
        setShowNotification(false);
        setVisibility(View.INVISIBLE);
        startMainMenu();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Define the Color for the Stroke/fill
        strokePaint.setColor(getmBackgroundColor());

        // Draw the drawable = the BTN icon
        drawable.setBounds(0, 0, getWidth(), getHeight());
        // Places the badge at the upper right; integer division runs first, so a 90 by 90 view
        // gives a badge center of (75, 15) and a radius of width / 6, which is 15.
        final float circle_center_X = ((getWidth() / 2) + getWidth() / 3);
        // The fill circle below uses half the width as its radius around the view's center, so its
        // size depends on width alone.
        final float circle_center_Y = getHeight() / 6;

        // Draw Background border and Circle
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, strokePaint); //circle fill

        // Draw the icon
        drawable.draw(canvas);

        final int notifications = getBadgeNumber();
        if (isShowNotification() && notifications > 0) {
            // Just the circle.
            canvas.drawCircle(circle_center_X, circle_center_Y, getWidth() / 6, circlePaint);

            // One or two digits fit the badge; from 100 up an ellipsis is drawn instead, so 99
            // shows 99 and 120 shows "...".
            if (String.valueOf(notifications).length() <= 2) {
                // Find the text bounds to center it vertically in the badge
                textPaint.getTextBounds(String.valueOf(notifications), 0, String.valueOf(notifications).length(), bounds);

                // Subtracting the bounds' vertical center, which is negative for text above the
                // baseline, moves the baseline down so the text sits centered on the badge.
                canvas.drawText(String.valueOf(notifications), circle_center_X, circle_center_Y - bounds.exactCenterY(), textPaint);
            } else {
                textPaint.getTextBounds("...", 0, "...".length(), bounds);

                canvas.drawText("...", circle_center_X, circle_center_Y - bounds.exactCenterY(), textPaint);
            }
        }

    }

    /**
     * Coordinates are relative to the parent's top-left corner.
     */
    public void setPosition(float x, float y) {
        this.setX(x);
        this.setY(y);
        mIconPosition = "custom";
    }

    /**
     * Stores the flag on the calling thread and posts a redraw to the UI thread, so onDraw picks
     * up the change.
     */
    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });

    }

    public void setmBackgroundColor(int mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }

    //Set how many notification we have for the icon
    public void setmBadgeNumber(int number) {
        this.mBadgeNumber = number;
    }

    /**
     * Starts a tracker session with the given value, hides the icon and opens the menu with a
     * plain intent. showLoyProgrammatically differs: it adds task flags and leaves the icon as it
     * is.
     */
    public void showLoy(String isAppOpenedBySmartMessage) {
        if (!isLoyaltyEnabled()) {
            Logger2.info("Loyalty for this device is not Enabled");
            return;

        }
        LoyaltyManager.getInstance().tracker.startSession(isAppOpenedBySmartMessage);
        setShowNotification(false);
        setVisibility(View.INVISIBLE);
        startMainMenu();
    }

    public void showLoyIcon(final String iconId) {
        if (!LoyaltyManager.getInstance().loyaltyEnabled) {
            Logger2.info("Loyalty for this device is not Enabled");
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a hidden button counts an impression, so a call while it is already shown
                // records nothing.
                if (getVisibility() != View.VISIBLE) {
                    LoyaltyManager.getInstance().tracker.trackIconImpression(getIconPosition(), iconId);
                    setVisibility(VISIBLE);
                    requestLayout();
                    // Turns the badge on only for a positive count; setShowNotification posts one
                    // more redraw.
                    if (getBadgeNumber() > 0)
                        setShowNotification(true);
                }
            }
        });
    }

    public void showLoyProgrammatically(String isAppOpenedBySmartMessage) {
        if (!LoyaltyManager.getInstance().loyaltyEnabled) {
            Logger2.info("Loyalty for this device is not Enabled");
            return;
        }
        LoyaltyManager.getInstance().tracker.startSession(isAppOpenedBySmartMessage);

        Intent mainMenuIntent = new Intent(getContext(), MainMenuActivity.class);
        // NEW_TASK lets the start succeed from a non-Activity context, and SINGLE_TOP reuses the
        // menu if it is already on top.
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        safedkStartActivity(getContext(), mainMenuIntent);

    }

    public SyriraButton(Context context) {
        super(context);
        this.context = context;
        initializeParameters(context, null);
    }

    public SyriraButton(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initializeParameters(context, attributeSet);
    }

    public SyriraButton(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        initializeParameters(context, attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SyriraButton(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.context = context;
        initializeParameters(context, attributeSet);
    }

    /**
     * A single DEFAULT moves the button to the parent's bottom-right corner and sets the code
     * "default". Any other single value is ignored, and two or more values go to the two-argument
     * form. The parent must already be laid out, since its size is read here.
     */
    public final void setPosition(@NonNull Position... positions) {
        if (positions.length == 0) {
            Logger2.error("Button position is null or 0 length");
            return;
        }
        if (positions.length == 1) {
            for (Position p : positions) {
                if (p.name().equals(Position.DEFAULT.name())) {
                    View parent = (View) getParent();
                    this.setY(parent.getHeight() - getHeight());
                    this.setX(parent.getWidth() - getWidth());
                    mIconPosition = "default";
                }
            }
            return;
        }
        setPosition(0, positions);
    }

    /**
     * Clears the position code, then applies each value in order and appends its letter, so
     * (BOTTOM, RIGHT) gives "BR" at the parent's bottom-right. More than two values return with
     * the code left empty, and DEFAULT matches no case.
     */
    public final void setPosition(int buttonSide, @NonNull Position... positions) {
        mIconPosition = "";
        if (positions.length == 0) {
            Logger2.error("Button position is null or 0 length");
            return;
        }
        View parent = ((View) getParent());
        if (positions.length <= 0 || positions.length > 2)
            return;
        for (Position p : positions) {
            switch (p) {
                case TOP:
                    // Positions are in the parent's coordinates: TOP and LEFT are 0, BOTTOM and
                    // RIGHT follow its size.
                    this.setY(0);
                    mIconPosition += "T";
                    break;
                case LEFT:
                    this.setX(0);
                    mIconPosition += "L";
                    break;
                case BOTTOM:
                    this.setY(parent.getHeight() - getHeight());
                    mIconPosition += "B";
                    break;
                case RIGHT:
                    this.setX(parent.getWidth() - getWidth());
                    mIconPosition += "R";
                    break;
            }
        }
    }

    public void startMainMenu() {
        Intent intent = new Intent(getContext(), MainMenuActivity.class);
        safedkStartActivity(getContext(), intent);
    }

    /**
     * Logs the call, then starts the activity; a null intent starts nothing.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


}

/*
 * Shows a row or column of CircleDot children that blink one after another. A Handler loop steps
 * through the dots every 350 ms. On each step it plays an inflated color animator forward on the
 * current dot and the same animation through ReverseInterpolator on the previous dot, so the
 * highlight passes along the line. Every constructor sets the same defaults and then calls init,
 * which reads XML attributes, builds the animators with the colors copied in, and creates the
 * dots. The color setters rebuild the animators; start and stop control the loop, and detaching
 * stops it.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers.progress;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.utils.SyriraUtils;

public class WPBlinkLoader extends LinearLayout {
    /**
     * Holds the same CircleDot views that are added as children, in the same order, so
     * getChildAt(i) and dots[i] refer to one dot.
     */
    CircleDot [] dots;
    protected int dotRadius;
    protected int dotSize;
    protected int blinkingColor;
    protected int neutralColor;
    final Handler handler;
    int currentDot;
    /**
     * The dot animated forward in the last step and animated back in the next one; -1 before the
     * first step.
     */
    int previousDot;

    private int edgeMargin;
    private int dotMargin;
    private int dotCount;
    private int dotAnimatorId;
    private int dotAnimatorReverseId;
    public boolean stopped;
    private AnimatorSet activeAnimator;
    private AnimatorSet previousAnimator;
    private int spareIndex;
    private boolean autoStart;

    private static final int defaultNeutralColor = Color.parseColor("#3300a9ce");
    private static final int defaultBlinkingColor = Color.parseColor("#00a9ce");

    public WPBlinkLoader(final Context context) {
        super(context);

        this.blinkingColor = defaultBlinkingColor;
        this.neutralColor = defaultNeutralColor;
        this.previousDot = -1;
        this.edgeMargin = -1;
        this.dotMargin = -1;
        this.dotCount = 3;
        this.dotAnimatorId = R.animator.du_dot_animator;
        this.dotAnimatorReverseId = 0;
        this.spareIndex = -1;
        this.autoStart = false;
        // A Handler made this way is bound to the Looper of the constructing thread, which then
        // runs the blink loop.
        this.handler = new Handler();

        init(context, null);
    }

    private AnimatorSet createReversedAnimator(Context context) {
        AnimatorSet set = loadDotAnimator(context);
        // The result is a fresh copy of the forward animator whose time runs backward, taking a
        // dot's color from blinking back to neutral.
        set.setInterpolator(new ReverseInterpolator());
        return set;
    }

    private void rebuildAnimators() {
        // Both sets are reloaded because loadDotAnimator copies the current neutral and blinking
        // colors into them.
        this.previousAnimator = createReversedAnimator(getContext());
        this.activeAnimator = loadDotAnimator(getContext());
    }

    private void rebuildDots() {
        // Clearing the children first keeps them equal to the new dots array, which the loop
        // reaches through getChildAt.
        this.removeAllViews();
        this.dots = new CircleDot[this.dotCount];
        if (this.dotCount > 0) {
            this.getOrientation();

            for (int i = 0; i < this.dotCount; ++i) {
                this.addDot(this.neutralColor, i);
            }

            if (this.autoStart)
                this.start();
        }
    }

    public int getBlinkingColor() {
        return this.blinkingColor;
    }

    public int getNeutralColor() {
        return this.neutralColor;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the posted steps are removed, and a later attach does not restart the loop, so
        // start has to be called again.
        this.stop();
    }

    public void setBlinkingColor(int blinkingColor) {
        this.blinkingColor = blinkingColor;
        // The dots rest at the neutral color, so only the animators need the new blinking color.
        this.rebuildAnimators();
        this.invalidate();
    }

    public void setNeutralColor(int neutralColor) {
        this.neutralColor = neutralColor;
        this.rebuildAnimators();
        if (this.dots != null || this.dots.length != 0) {
            for (int i = 0; i < this.dotCount; ++i) {
                // The dots are recolored at once because neutral is their resting color.
                this.dots[i].setColor(neutralColor);
            }
        }

        this.invalidate();
    }

    public WPBlinkLoader(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.blinkingColor = defaultBlinkingColor;
        this.neutralColor = defaultNeutralColor;
        this.previousDot = -1;
        this.edgeMargin = -1;
        this.dotMargin = -1;
        this.dotCount = 3;
        this.dotAnimatorId = R.animator.du_dot_animator;
        this.dotAnimatorReverseId = 0;
        this.spareIndex = -1;
        this.autoStart = false;
        this.handler = new Handler();

        init(context, attrs);
    }

    private AnimatorSet loadDotAnimator(Context context) {
        AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(context, this.dotAnimatorId);
        Animator[] animators = anim.getChildAnimations().toArray(new Animator[]{});

        for (int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            if (animator instanceof  ObjectAnimator) {
                ObjectAnimator objectAnimator = (ObjectAnimator)animator;
                String propName = objectAnimator.getPropertyName();
                // Only ObjectAnimator children on the "color" property get new values; they run
                // from neutral to blinking through ArgbEvaluator, so the color channels blend
                // instead of the raw ints.
                if (propName.equals("color")) {
                    objectAnimator.setIntValues(new int[]{this.neutralColor, this.blinkingColor});
                    objectAnimator.setEvaluator(new ArgbEvaluator());
                }
            }
        }

        return anim;
    }

    public final void stop() {
        // The loop also checks stopped after each step, so a step that is already running posts no
        // next one; animations already started still finish.
        this.stopped = true;
        this.handler.removeCallbacksAndMessages(null);
    }

    public WPBlinkLoader(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.blinkingColor = defaultBlinkingColor;
        this.neutralColor = defaultNeutralColor;
        this.previousDot = -1;
        this.edgeMargin = -1;
        this.dotMargin = -1;
        this.dotCount = 3;
        this.dotAnimatorId = R.animator.du_dot_animator;
        this.dotAnimatorReverseId = 0;
        this.spareIndex = -1;
        this.autoStart = false;
        this.handler = new Handler();

        init(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BlinkingLoader);
        this.dotMargin = attributes.getDimensionPixelSize(R.styleable.BlinkingLoader_dot_margin, 10);
        // The edge margin is 0.8 of dotSize, rounded down: with dotSize 12 px, floor(21.6) - 12 =
        // 9 px. Without attributes it stays -1.
        this.edgeMargin = (int)(Math.floor(1.8f * this.dotSize) - this.dotSize);
        this.dotCount = attributes.getInt(R.styleable.BlinkingLoader_dot_num_dots, 3);
        this.dotAnimatorId = attributes.getResourceId(R.styleable.BlinkingLoader_dot_animator, R.animator.du_dot_animator);
        this.dotAnimatorReverseId = attributes.getResourceId(R.styleable.BlinkingLoader_dot_animator_reverse, 0);
        this.neutralColor = attributes.getColor(R.styleable.BlinkingLoader_dot_neutralColor, defaultNeutralColor);
        this.blinkingColor = attributes.getColor(R.styleable.BlinkingLoader_dot_blinkingColor, defaultBlinkingColor);
        this.autoStart = attributes.getBoolean(R.styleable.BlinkingLoader_auto_start, false);
        int orientation = attributes.getInt(R.styleable.BlinkingLoader_dot_orientation, -1);
        // Only the value 1 selects vertical; -1 when the attribute is missing, and any other
        // value, give horizontal.
        this.setOrientation(orientation == 1 ? VERTICAL : HORIZONTAL);
        int gravity = attributes.getInt(R.styleable.BlinkingLoader_dot_gravity, -1);
        // Gravity.CENTER is used when no gravity is given.
        this.setGravity(gravity < 0 ? Gravity.CENTER : gravity);
        attributes.recycle();
    }

    public final void start(){
        // Removing pending steps first keeps a second start from running two loops at once.
        this.handler.removeCallbacksAndMessages(null);
        this.stopped = false;
        this.handler.post(new Runnable() {
            public final void run() {
                if (previousDot >= 0) {
                    previousAnimator.setTarget(getChildAt(previousDot));
                    previousAnimator.start();
                }

                // The same two set instances are retargeted on each step; with 3 dots the forward
                // target goes 0, 1, 2, 0 and the reverse target trails one dot behind.
                activeAnimator.setTarget(getChildAt(currentDot));
                activeAnimator.start();
                previousDot = currentDot;
                ++currentDot;
                if (currentDot >= dotCount) {
                    currentDot = 0;
                }
                WPBlinkLoader loader = WPBlinkLoader.this;
                if (!loader.stopped) {
                    loader.handler.postDelayed(this, 350L);
                } else {
                    loader.handler.removeCallbacksAndMessages(null);
                }

            }
        });
    }

    @TargetApi(21)
    public WPBlinkLoader(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.blinkingColor = defaultBlinkingColor;
        this.neutralColor = defaultNeutralColor;
        this.previousDot = -1;
        this.edgeMargin = -1;
        this.dotMargin = -1;
        this.dotCount = 3;
        this.dotAnimatorId = R.animator.du_dot_animator;
        this.dotAnimatorReverseId = 0;
        this.spareIndex = -1;
        this.autoStart = false;
        this.handler = new Handler();

        init(context, attrs);
    }

    private void addDot(@ColorInt int color, int index) {
        CircleDot dot = new CircleDot(getContext());
        dot.setColor(color);
        dot.setRadius(this.dotRadius);
        dots[index] = dot;
        // Each dot wraps its content, so it sizes itself from its radius.
        this.addView(dot, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dot.getLayoutParams();
        params.leftMargin = this.dotMargin;
        params.rightMargin = this.dotMargin;
        params.topMargin = this.edgeMargin;
        params.bottomMargin = this.edgeMargin;
        // Inner sides get dotMargin and the outer ends get edgeMargin: with 3 dots, dot 0 has edge
        // then dot margin, dot 1 has dot margin on both sides, and dot 2 has dot then edge margin;
        // a single dot gets edgeMargin on both sides.
        if (index == 0) {
            params.leftMargin = this.edgeMargin;
        }

        if (index == this.dotCount - 1) {
            params.rightMargin = this.edgeMargin;
        }

        dot.setLayoutParams(params);
    }

    private void initAnimators(Context context) {
        this.dotAnimatorId = this.dotAnimatorId == 0 ? R.animator.du_dot_animator : this.dotAnimatorId;
        this.previousAnimator = createReversedAnimator(context);
        this.activeAnimator = loadDotAnimator(context);
    }

    private void init(Context context, AttributeSet attrs) {
        // dotSize and dotRadius start equal at 6 dp in pixels; readAttributes uses dotSize, so
        // this must come first.
        this.dotSize = this.dotRadius = (int) SyriraUtils.convertDpToPixel(6, getContext());
        this.readAttributes(context, attrs);
        // Attributes are read before the animators are built, since the animators copy the colors,
        // and the animators exist before rebuildDots, which may call start.
        this.initAnimators(context);
        this.rebuildDots();
    }

    static final class ReverseInterpolator implements Interpolator {
        private ReverseInterpolator() {
        }

        public float getInterpolation(float input) {
            // Maps time t to 1 - t, so an animation runs from its end value back to its start:
            // input 0.25 gives 0.75.
            return Math.abs(1.0F - input);
        }
    }
}

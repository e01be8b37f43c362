package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;

import java.util.List;

/**
 * The scratch card as it is picked: the card image under the overlay colour, as the scratch view
 * covers it, with the card icon in the middle. Once enabled, a tap plays a short bounce and its
 * end is reported to the animation listener, which then fades the scratch view in.
 */
public class ScratchImageCard extends AppCompatImageView {

    private CardAnimationListener animationListener;
    // the card icon first, the card image (the scratcher background) last
    private List<Bitmap> bitmaps;
    private WPColorStyle overlay;
    private Bitmap card;

    public ScratchImageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_XY stretches the drawn card to fill the view, whatever its aspect.
        setScaleType(ScaleType.FIT_XY);
        // The screen enables the card once its data has loaded.
        setEnabled(false);
    }

    public void setAnimationListener(CardAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setOverLay(WPColorStyle overlay) {
        this.overlay = overlay;
    }

    /**
     * Paints the card image, the overlay's first colour over it and the icon, centred at half the
     * card's height, into the bitmap the view shows.
     */
    public void drawCard() {
        // The card image is the last bitmap, so an empty list throws here.
        Bitmap image = bitmaps.get(bitmaps.size() - 1);
        // A mutable ARGB copy, because Canvas needs a mutable bitmap; the source is left
        // untouched.
        card = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(card);
        // The overlay's first colour is blended over the whole image, so an opaque colour hides it
        // completely.
        canvas.drawColor(Color.parseColor(overlay.getColors().get(0)));
        // With a single bitmap, no icon is drawn.
        if (bitmaps.size() > 1) {
            // The icon is a square half the card's height on a side. For example, a 400 px high
            // card gives a 200 px icon reaching 100 px each way from the centre.
            float half = card.getHeight() / 4f;
            RectF iconRect = new RectF(card.getWidth() / 2f - half, card.getHeight() / 2f - half,
                    card.getWidth() / 2f + half, card.getHeight() / 2f + half);
            canvas.drawBitmap(bitmaps.get(0), null, iconRect, null);
        }
        setImageBitmap(card);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Until drawCard has run there is nothing to pick, so touches pass through.
        if (!isEnabled() || card == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Picked once: further taps are ignored while the card fades out.
            setEnabled(false);
            // The scale goes from 1 down to 0.8, overshoots to 1.025 and settles at 1, over 300
            // ms.
            ValueAnimator animator = ValueAnimator.ofFloat(1f, .8f, 1.025f, 1f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(animation -> {
                setScaleX((float) animation.getAnimatedValue());
                setScaleY((float) animation.getAnimatedValue());
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // animationListener must be set before the first tap, or this throws.
                    animationListener.onCardAnimationEnd();
                }
            });
            animator.start();
        }
        // While enabled, every touch is consumed, so only ACTION_UP needs handling.
        return true;
    }
}

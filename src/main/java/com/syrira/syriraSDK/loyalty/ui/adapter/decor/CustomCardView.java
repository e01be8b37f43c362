/*
 * Card view that forces its measured size to a fixed aspect ratio read from XML attributes. The
 * three-argument constructor, which the other two delegate to, reads the ratio (default 1) and a
 * horizontal flag (default false), then captures the device orientation once. onMeasure derives
 * one side from the other and hands both to CardView as exact sizes.
 */
package com.syrira.syriraSDK.loyalty.ui.adapter.decor;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.cardview.widget.CardView;

import com.syrira.syriraSDK.R;

public class CustomCardView extends CardView {
    private float ratio;
    private boolean horizontalRatioEnabled;
    int orientation;


    public CustomCardView(final Context context) {
        this(context, null);
    }


    /**
     * Derives one side from the other using the ratio: in landscape the width follows the height,
     * otherwise the height follows the width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: height 400 with ratio 1.5 gives width 600.
            parentWidth = (int) (parentHeight * ratio);
        } else {
            // Example: width 300 with ratio 1.5 gives height 200.
            parentHeight = (int) (parentWidth / ratio);
        }


        // Both specs are EXACTLY, so the parent's measure modes are dropped and the card takes
        // exactly these sizes.
        int widthMeasure = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasure, heightMeasure);

    }

    @Override
    public void setRadius(float radius) {
        super.setRadius(radius);
    }


    public CustomCardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCardView(final Context context, final AttributeSet attrs, @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtained through the theme so defaults from defStyleAttr apply; the TypedArray has to be
        // recycled, hence the finally block.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CustomCardView, defStyleAttr, 0);
        try {
            ratio = attributes.getFloat(R.styleable.CustomCardView_ratio, 1f);
            horizontalRatioEnabled = attributes.getBoolean(R.styleable.CustomCardView_horizontal_ratio_enable, false);
        } finally {
            attributes.recycle();
        }

        // Read once at construction; onMeasure uses this stored value, not the configuration
        // current at measure time.
        orientation = getResources().getConfiguration().orientation;

    }

}

/*
 * Text view that paints a filled circular badge showing badgeNumber at its center, top-left or
 * top-right, then lets the normal text view drawing run over it. The fill color comes from the
 * circle_solid_color attribute (green by default) or from setSolidColor, and the badge position
 * comes from setPosition.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrira.syriraSDK.R;

public class CircleTextView extends AppCompatTextView {
    private int solidColor;
    private int badgeNumber;
    private BadgePosition position = BadgePosition.CENTER;

    public enum BadgePosition {
        TOP_LEFT(1), TOP_RIGHT(2), CENTER(0);
        private int value;
        BadgePosition(int value) {
            this.value = value;
        }
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setPosition(BadgePosition position){
        this.position=position;
    }

    public void setSolidColor(String color){
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. No
        // invalidate is requested, so the new color shows on the next draw.
        solidColor=Color.parseColor(color);
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidate();
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are resolved against the view's theme, and the TypedArray must be recycled,
        // hence the finally block.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleTextView, defStyle, 0);
        try {
            solidColor = a.getColor(R.styleable.CircleTextView_circle_solid_color, Color.GREEN);
        } finally {
            a.recycle();
        }
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor reads no attributes, so solidColor stays 0, a fully transparent ARGB color,
     * until setSolidColor is called.
     */
    public CircleTextView(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(solidColor);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // 8dp converted to pixels with the display density.
        textPaint.setTextSize(8 * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int xPos;
        int yPos;
        switch (position) {
            case TOP_LEFT:
                // yPos equals xPos here, so the circle stays round only if the view is square or
                // taller than wide.
                xPos = getWidth()/4;
                yPos = xPos;
                break;
            case TOP_RIGHT:
                // Three quarters of the way across and a quarter of the height down.
                xPos = getWidth()/4 + getWidth()/2;
                yPos = getHeight()/4;
                break;
            default:
                xPos = getWidth()/2;
                yPos = getHeight()/2;
        }

        Rect bounds = new Rect();
        // The radius is a quarter of the width, so the circle spans half the view's width.
        canvas.drawCircle(xPos, yPos, (getWidth() / 4), paint);
        // Numbers whose text is at most two characters long are drawn as-is, such as 99 or -5,
        // while 100 or -10 are shown as "...".
        if(String.valueOf(badgeNumber).length() <= 2) {
            textPaint.getTextBounds(String.valueOf(badgeNumber), 0, String.valueOf(badgeNumber).length(), bounds);
            // exactCenterY is negative for text sitting above the baseline, so subtracting it
            // moves the baseline down until the text's middle lies at yPos.
            canvas.drawText(String.valueOf(badgeNumber), xPos, yPos - bounds.exactCenterY(), textPaint);
        } else {
            textPaint.getTextBounds("...", 0, 3, bounds);
            canvas.drawText("...", xPos, yPos - bounds.exactCenterY(), textPaint);
        }
        // This runs last, so the view's own background and text paint over the badge.
        super.draw(canvas);
    }
}

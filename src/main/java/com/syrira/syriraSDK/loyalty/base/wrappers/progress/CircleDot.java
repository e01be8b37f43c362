package com.syrira.syriraSDK.loyalty.base.wrappers.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class CircleDot extends View {
    protected float strokeWidth;
    protected float radius;
    protected Paint paint;
    protected boolean filled;
    private static final int defaultColor = Color.parseColor("#00a9ce");
    private int color;

    public CircleDot(final Context context) {
        this(context, (byte)0);
    }

    public final int getColor() {
        return this.color;
    }

    public final float getRadius() {
        return this.radius;
    }
    public final float getStrokeWidth() {
        return this.strokeWidth;
    }

    public final void onDraw(Canvas canvas) {
        canvas.drawCircle(this.getWidth() >> 1, this.getHeight() >> 1, this.radius - this.strokeWidth, this.paint);
        super.onDraw(canvas);
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int desiredWidth = (int)(this.radius * 2.0F) + this.getPaddingLeft() + this.getPaddingRight() + (int)(this.strokeWidth * 2.0F);
            if (mode == MeasureSpec.AT_MOST) {
                width = Math.min(desiredWidth, width);
            } else {
                width = desiredWidth;
            }
        }

        mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int desiredHeight = (int)(this.radius * 2.0F) + this.getPaddingTop() + this.getPaddingBottom() + (int)(this.strokeWidth * 2.0F);
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(desiredHeight, height);
            } else {
                height = desiredHeight;
            }
        }

        this.setMeasuredDimension(width, height);
    }

    public final void setColor(int color) {
        this.color = color;
        this.paint.setColor(color);
        this.invalidate();
    }

    public final void setFilled(boolean filled) {
        this.filled = filled;
        this.paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public final void setRadius(int radius) {
        this.radius = radius;
        this.invalidate();
    }

    private CircleDot(Context context, byte defStyleRes) {
        this(context, '\u0000');
    }

    private CircleDot(Context context, char defStyleRes) {
        super(context, null, -1);
        this.strokeWidth = 3.0F;
        this.filled = true;
        this.color = defaultColor;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setColor(this.color);
        this.paint.setStyle(this.filled ? Paint.Style.FILL : Paint.Style.STROKE);
    }
}

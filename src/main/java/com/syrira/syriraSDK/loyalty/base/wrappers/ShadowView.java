/*
 * Fills the whole view with a horizontal gradient from a given colour at the left edge to the
 * colour that SyriraUtils.addAlpha derives from it with 0.0 at the right. setBackgroundColor sets
 * the colours and onSizeChanged the width; both drop the cached shader so that onDraw rebuilds it.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.utils.SyriraUtils;

public class ShadowView extends View {

    private int viewWidth;
    private int viewHeight;

    private String color;
    private int[] colors;
    private float[] stops;

    private Paint paint;
    private Shader gradient;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a non-empty colour string has been set.
        if(this.color != null && this.color.length() > 0) {
            // The shader is built at the first draw after a size or color change.
            if(gradient == null) {
                gradient = new LinearGradient(0, 0,
                        viewWidth, 0,
                        colors, stops,
                        Shader.TileMode.CLAMP);
            }
            paint.setShader(gradient);
            canvas.drawPaint(paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        gradient = null;
    }

    /**
     * Takes a colour string, alongside View's int version. Stops 0 and 1 spread the blend across
     * the full width, and invalidate redraws with the new colours.
     */
    public void setBackgroundColor(String color) {
        this.color = color;
        String transparentColor = SyriraUtils.addAlpha(color, 0.0);
        int startColor = SyriraUtils.colorStringToInt(color);
        int endColor = SyriraUtils.colorStringToInt(transparentColor);
        colors = new int[] { startColor, endColor };
        stops = new float[] {0, 1.0f};
        gradient = null;
        invalidate();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public ShadowView(Context context) {
        super(context);
        initPaint();
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }
}

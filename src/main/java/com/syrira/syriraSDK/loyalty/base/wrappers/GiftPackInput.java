/*
 * Constraint layout that stores the styling for a gift-pack entry field (text, hint and button
 * colors, button text, images and style) and draws a rounded border over its children. The setters
 * only store values. dispatchDraw uses the inset, the corner radius and the size captured in
 * onSizeChanged, and onClick checks the stored callback and input field.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.List;

public class GiftPackInput extends ConstraintLayout implements View.OnClickListener{
    private Paint borderPaint;

    private float inset;
    float cornerRadius;
    float viewHeight;
    float viewWidth;
    float alphaMin = 0.8f;
    float alphaMax = 0.9f;

    private EditText inputField;

    private String textColor;
    private String hintText;
    private String hintColor;

    private int buttonColor;
    private int buttonTextColor;
    private List<Bitmap> buttonBackgroundImages;
    private String buttonText;
    private WPStyle buttonStyle;

    private GiftPackInputCallback callback;

    public GiftPackInput(Context context) {
        super(context);
    }

    public GiftPackInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftPackInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first, so the border lands on top of them.
        super.dispatchDraw(canvas);

        // An inset of 0, the field's default, skips the border entirely.
        if (inset != 0) {
            // Width and height come from onSizeChanged, and the rect is inset equally on all four
            // sides; a 200 by 80 view with an inset of 4 gives a rect from 4,4 to 196,76.
            RectF rect = new RectF(inset, inset, viewWidth - inset, viewHeight - inset);
            // borderPaint must be non-null whenever inset is non-zero.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public void onClick(View v) {
        if (callback != null && inputField != null) {
            // The returned text is ignored; the callback is only checked for null and never
            // invoked, and no input field is ever made.
            inputField.getText();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
        viewWidth = w;
    }

    public void setGiftpackInputCallBack(final GiftPackInputCallback callback) {
        this.callback = callback;
    }

    public void setHintText(final String hintText) {
        this.hintText = hintText;
    }

    public void setHintTextColor(final String hintTextColor) {
        this.hintColor = hintTextColor;
    }

    public void setTextColor(final String textColor) {
        this.textColor = textColor;
    }

    public void setButtonText(final String buttonText) {
        this.buttonText = buttonText;
    }

    public void setButtonColorStyle(final WPStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setButtonTextColor(final int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public void setButtonBackgroundImages(final List<Bitmap> buttonBackgroundImages) {
        this.buttonBackgroundImages = buttonBackgroundImages;
    }

    public void setButtonColor(final int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setRadius(int radius) {
        // The radius is given in dp and stored in pixels; no redraw is requested.
        cornerRadius = SyriraUtils.convertDpToPixel(radius, getContext());
    }
}

/*
 * Reads the XML text size and a custom text_style attribute, adds the loyalty manager's size
 * offset to that size, and asks the loyalty manager for a typeface by style name. All of this runs
 * once, in the three-argument constructor; the one-argument constructor keeps the plain text view
 * defaults.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;

/**
 * Our custom definition for text view
 */
public class SyriraTextView extends AppCompatTextView {


    /**
     * Single-entry attribute array, so the text size is read back at index 0.
     */
    private static final int[] textSizeAttrs = new int[] { android.R.attr.textSize };

    private float textSize = 0;
    private String textStyle;



    public SyriraTextView(Context context) {
        super(context);
    }

    public SyriraTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyriraTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray textSizeArray = context.obtainStyledAttributes(attrs, textSizeAttrs);
        TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, 0);

        try {
            textStyle = styleArray.getString(R.styleable.TextStyle_text_style);
            // Zero is the fallback when no textSize is given; the check below then skips the
            // offset and leaves the inherited size in place.
            textSize = textSizeArray.getDimensionPixelSize(0, 0);
        } finally {
            textSizeArray.recycle();
            styleArray.recycle();
        }

        if(textSize != 0) {
            // The pixel size already holds the user's font scale, so it is set in pixels, with the
            // offset (in sp) turned into pixels.
            textSize += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LoyaltyManager.getInstance().textSizeOffset, context.getResources().getDisplayMetrics());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Maps the style code to a font name: "1" gives bold, "2" gives italic, and "0" or any
        // other value gives regular. Without the attribute, the raw "0" string is passed on as the
        // name.
        String fontName = textStyle;
        if(fontName != null) {
            switch (fontName) {
                case "0":
                default:
                    fontName = "regular";
                    break;
                case "1":
                    fontName = "bold";
                    break;
                case "2":
                    fontName = "italic";
                    break;
            }
        } else {
            //no style attribute was set
            fontName = "0";
        }

        Typeface typeface = LoyaltyManager.getInstance().getTypeface(fontName);
        // When the manager returns no typeface for the name, the inherited typeface stays.
        if(typeface != null) {
            setTypeface(typeface);
        }
    }


}

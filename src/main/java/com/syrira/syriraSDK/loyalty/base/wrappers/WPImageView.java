/*
 * Paints a background in one of two modes. With a color style set, it fills the view, or a rounded
 * rectangle, using a lazily built linear, radial or solid shader. Without one, it draws a bitmap
 * list as a single stretched image, a 3-slice row or a 9-slice frame with an optional header, plus
 * a cached radial glow. setBackgroundImage stores the slices, onMeasure scales and places them
 * into the slice rects, and onSizeChanged records the size used by the shaders and the glow.
 * onDraw only reads that prepared state, and setHasHeader must come before setBackgroundImage for
 * the header slice to be read.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPMargin;
import com.syrira.syriraSDK.loyalty.model.base.WPShape;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.List;

/**
 * Custom ImageView that draws a gradient fill, a sliced (3 or 9 part) bitmap
 * background and an optional glow.
 */
public class WPImageView extends AppCompatImageView {

    /**
     * Where the header slice goes above the top row; it is set and drawn only when hasHeader is
     * true.
     */
    RectF headerRect;
    private float centerX;
    private int width;
    private Paint paint;
    /**
     * Eight values, an x and a y radius for each of the four corners, all equal; used only when
     * roundCorners is set.
     */
    private float[] cornerRadii;
    private Path roundPath;
    private RectF clipRect;
    /**
     * Slices in row-major order: first to third form the top row, fourth to sixth the middle row
     * and seventh to ninth the bottom row. For 3-slice lists onMeasure replaces the first three
     * with versions scaled to the view height.
     */
    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Bitmap thirdBitmap;
    private Bitmap fourthBitmap;
    private Bitmap fifthBitmap;
    private Bitmap sixthBitmap;
    private Bitmap seventhBitmap;
    private Bitmap eighthBitmap;
    private Bitmap ninthBitmap;
    private Bitmap headerBitmap;
    private List<Bitmap> bitmaps;
    private float centerY;
    private int height;
    /**
     * Destinations for the slices. topLeftRect also serves as the whole-view rect in gradient mode
     * and as the source of the rounded clip.
     */
    private RectF topLeftRect;
    private RectF topCenterRect;
    private RectF topRightRect;
    private RectF middleLeftRect;
    private RectF centerRect;
    private RectF middleRightRect;
    private RectF bottomLeftRect;
    private RectF bottomCenterRect;
    private RectF bottomRightRect;
    private WPColorStyle colorStyle;
    private int[] colors;
    private float[] positions;
    private Shader shader;
    /**
     * Set when a color style replaces an earlier one, which forces onDraw to rebuild the shader.
     */
    private boolean shaderDirty;
    private WPStyle glowStyle;
    /**
     * Built on the first draw after a glow style is set and reused after that, even when the size
     * or the glow style later changes.
     */
    private Bitmap glowBitmap;
    private boolean hasHeader = false;
    private OnPositionListener positionListener;
    private boolean roundCorners = false;

    public WPImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public WPImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        topLeftRect = new RectF();
        topCenterRect = new RectF();
        topRightRect = new RectF();
        middleLeftRect = new RectF();
        centerRect = new RectF();
        middleRightRect = new RectF();
        bottomLeftRect = new RectF();
        bottomCenterRect = new RectF();
        bottomRightRect = new RectF();
        headerRect = new RectF();
        clipRect = new RectF();
        roundPath = new Path();
    }

    public WPImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw runs first, so an image held by the ImageView sits under everything painted
        // below.
        super.onDraw(canvas);
        // A color style takes precedence over bitmaps: when both are set, neither the slices nor
        // the glow are drawn.
        if (colorStyle != null) {
            if (shader == null || shaderDirty) {
                // An unrecognized type, or a linear kind other than vertical or horizontal, leaves
                // the previous shader in place, and that shader may be null.
                switch (colorStyle.getType()) {
                    case "linear": {
                        // Vertical
                        if (colorStyle.getKind().equals("vertical"))
                            shader = new LinearGradient(0, 0, 0, height, colors, positions, Shader.TileMode.CLAMP);
                            // Horizontal
                        else if (colorStyle.getKind().equals("horizontal"))
                            shader = new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.CLAMP);
                    }
                    break;
                    case "radial": {
                        // Centered in the view with a radius of half the width, so the outermost
                        // color reaches the left and right edges at mid-height.
                        shader = new RadialGradient(centerX, centerY, centerX, colors, positions, Shader.TileMode.CLAMP);
                    }
                    break;
                    case "solid": {
                        // Both stops carry colors[0], so the gradient is one flat color; this case
                        // then falls through to default, which only breaks.
                        final float[] solidPositions = new float[]{0.0f, 1.0f};
                        final int[] solidColors = new int[]{colors[0], colors[0]};
                        // Using a gradient shader with a constant color.
                        shader = new LinearGradient(0.0f, 0.0f, width, height, solidColors, solidPositions, Shader.TileMode.CLAMP);
                    }
                    default:
                        break;
                }
                paint.setShader(shader);
                // The shader is cached and sizes are read only when it is built, so a size change
                // on its own does not rebuild it.
                shaderDirty = false;
            }
            if (roundCorners) {
                // topLeftRect covers the whole view here unless 3-slice or 9-slice bitmaps were
                // also measured, because onMeasure first resets it to the full size.
                clipRect.set(topLeftRect.left, topLeftRect.top, topLeftRect.right, topLeftRect.bottom);
                // roundPath is rebuilt on every draw from the current rect.
                roundPath.reset();
                roundPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW);
                canvas.drawPath(roundPath, paint);
            } else {
                // Fills the entire canvas clip with the shader.
                canvas.drawPaint(paint);
            }
        } else if (bitmaps != null) {
            if (bitmaps.size() == 1) {
                // Hands the single bitmap to the ImageView; super.onDraw has already run in this
                // pass, so the bitmap first appears on the next draw.
                setImageBitmap(firstBitmap);
                setScaleType(ScaleType.CENTER_CROP);
            } else {
                // Lists of 2 or 4–8 bitmaps draw no slices; only the glow below is drawn.
                if (bitmaps.size() == 3) {
                    canvas.drawBitmap(firstBitmap, null, topLeftRect, null);
                    canvas.drawBitmap(secondBitmap, null, topCenterRect, null);
                    canvas.drawBitmap(thirdBitmap, null, topRightRect, null);
                } else if (bitmaps.size() >= 9) {
                    canvas.drawBitmap(firstBitmap, null, topLeftRect, null);
                    canvas.drawBitmap(secondBitmap, null, topCenterRect, null);
                    canvas.drawBitmap(thirdBitmap, null, topRightRect, null);

                    if (hasHeader) {
                        canvas.drawBitmap(headerBitmap, null, headerRect, null);
                    }
                    canvas.drawBitmap(seventhBitmap, null, bottomLeftRect, null);
                    canvas.drawBitmap(eighthBitmap, null, bottomCenterRect, null);
                    canvas.drawBitmap(ninthBitmap, null, bottomRightRect, null);

                    canvas.drawBitmap(fourthBitmap, null, middleLeftRect, null);
                    canvas.drawBitmap(sixthBitmap, null, middleRightRect, null);

                    canvas.drawBitmap(fifthBitmap, null, centerRect, null);
                }
            }

            // Glow Background
            if (glowStyle != null) {
                // Example: in a 200×100 view with offset (0.5, 0.5) the glow circle is centered at
                // (100, 50) with radius 100, so it is cut off at the bitmap's top and bottom
                // edges.
                if (glowBitmap == null) {
                    float centerX = width * glowStyle.getShape().getOffset().getX();
                    float centerY = height * glowStyle.getShape().getOffset().getY();
                    float radius = width / 2f;
                    glowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas imageCanvas = new Canvas(glowBitmap);
                    int[] colors = glowStyle.getColor().getColorTable();
                    float[] stops = glowStyle.getColor().getPointsTable();
                    Paint p = new Paint();

                    RadialGradient shader = new RadialGradient(centerX,
                            centerY,
                            radius,
                            colors,
                            stops,
                            Shader.TileMode.CLAMP);
                    p.setAntiAlias(true);
                    p.setDither(true);
                    p.setShader(shader);
                    imageCanvas.drawCircle(centerX, centerY, radius, p);
                }

                WPMargin margins = glowStyle.getMargin();
                // The cached glow is stretched into the view rectangle, inset by the style's
                // margins.
                RectF rectF = new RectF(margins.getLeft(), margins.getTop(),
                        width - margins.getRight(), height - margins.getBottom());
                canvas.drawBitmap(glowBitmap, null, rectF, null);
            }
        }
    }

    public final WPImageView setColorStyle(WPColorStyle colorStyle) {
        // On the first call the shader is still null, which already forces a build, so only
        // replacements need the dirty flag.
        if (this.colorStyle != null) {
            shaderDirty = true;
        }
        this.colorStyle = colorStyle;
        // These colors and stops feed every shader type; solid reads only colors[0].
        colors = colorStyle.getColorTable();
        positions = colorStyle.getPointsTable();
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are taken from the specs whatever their mode, so the view reports exactly the
        // size its parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        topLeftRect.set(0, 0, width, height);
        if (bitmaps != null && bitmaps.size() > 0) {
            if (height != 0) {
                if (bitmaps.size() == 1) {
                    topLeftRect.set(0, 0, width, height);
                } else if (bitmaps.size() == 3) {
                    // Each pass rescales from the originals kept in bitmaps, so repeated measures
                    // do not compound the scaling. Example: width 300 and height 60, with the end
                    // slices scaled to 20 and 25 wide, give left 0–20, a stretched center 20–275
                    // and right 275–300.
                    float scale = 1;
                    firstBitmap = SyriraUtils.scaleToFitHeight(bitmaps.get(0), height * scale);
                    secondBitmap = SyriraUtils.scaleToFitHeight(bitmaps.get(1), height * scale);
                    thirdBitmap = SyriraUtils.scaleToFitHeight(bitmaps.get(2), height * scale);

                    topLeftRect.set(0, 0, firstBitmap.getWidth(), firstBitmap.getHeight());
                    topCenterRect.set(firstBitmap.getWidth(), 0, width - thirdBitmap.getWidth(), height);
                    topRightRect.set(width - thirdBitmap.getWidth(), 0, width, height);
                } else if (bitmaps.size() >= 9) {
                    float cornerSize = .07f;

                    // Corners are 7% of the shorter side; for example, a 400×200 view gets 14px
                    // corners.
                    cornerSize = Math.min(width, height) * cornerSize;

                    float bottomOffset = height - cornerSize;

                    float middleOffset = cornerSize;
                    if (hasHeader) {
                        // The header spans 60% of the width when wide and 75% otherwise.
                        float percent = width > height ? .6f : .75f;
                        // Example for 400×200: the header is scaled to 240 wide, leaving 80px on
                        // each side. With a scaled height H, the header spans y 0.095H to 1.095H +
                        // 2, which reaches past the top row that starts at y H, and onDraw paints
                        // the header over that row.
                        Bitmap scaledForHeader = SyriraUtils.scaleToFitWidth(headerBitmap, width * percent);
                        float padding = (width - scaledForHeader.getWidth()) / 2f;

                        headerRect.set(padding, scaledForHeader.getHeight() * .095f, width - padding, scaledForHeader.getHeight() * .095f + scaledForHeader.getHeight() + 2);

                        // The middle slices start below the header plus the shifted top row.
                        middleOffset = scaledForHeader.getHeight() + cornerSize;

                        topLeftRect.set(0, scaledForHeader.getHeight(), cornerSize, cornerSize + scaledForHeader.getHeight());
                        topCenterRect.set(cornerSize, scaledForHeader.getHeight(), width - cornerSize, cornerSize + scaledForHeader.getHeight());
                        topRightRect.set(width - cornerSize, scaledForHeader.getHeight(), width, cornerSize + scaledForHeader.getHeight());
                    } else {
                        // Get Top Rect
                        topLeftRect.set(0, 0, cornerSize, cornerSize);
                        topCenterRect.set(cornerSize, 0, width - cornerSize, cornerSize);
                        topRightRect.set(width - cornerSize, 0, width, cornerSize);
                    }

                    // Fire 3rd position event
                    if (positionListener != null)
                        positionListener.onPosition(topRightRect.top, topRightRect.right);

                    // Get middle Rect
                    middleLeftRect.set(0, middleOffset, cornerSize, bottomOffset);
                    // The middle row fills from middleOffset to bottomOffset; for 400×200 without
                    // a header that is y 14–186.
                    centerRect.set(cornerSize, middleOffset, width - cornerSize, bottomOffset);
                    middleRightRect.set(width - cornerSize, middleOffset, width, bottomOffset);

                    // Get Bottom Rect
                    bottomLeftRect.set(0, bottomOffset, cornerSize, height);
                    bottomCenterRect.set(cornerSize, bottomOffset, width - cornerSize, height);
                    bottomRightRect.set(width - cornerSize, bottomOffset, width, height);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // width and height feed the shaders and the glow; they change only through layout, not
        // through measure.
        this.width = width;
        this.height = height;
        centerX = ((float) width) / 2f;
        centerY = ((float) height) / 2f;

        // Overwritten by onDraw when rounded corners are on.
        clipRect.set(0, 0, width, height);
    }

    public void setBackgroundImage(List<Bitmap> bitmaps) {
        try {
            // An empty list fails at this read, and the failure is only logged.
            firstBitmap = bitmaps.get(0);
            if (bitmaps.size() > 1) {
                // Any list with more than one bitmap needs index 2. A two-bitmap list throws here
                // after firstBitmap is set and is logged, and bitmaps keeps its old value.
                thirdBitmap = bitmaps.get(2);
                secondBitmap = bitmaps.get(1);
            }

            if (bitmaps.size() > 3) {
                // Lists longer than three must hold all nine slices, since indices up to 8 are
                // read.
                fourthBitmap = bitmaps.get(3);
                fifthBitmap = bitmaps.get(4);
                sixthBitmap = bitmaps.get(5);
                seventhBitmap = bitmaps.get(6);
                eighthBitmap = bitmaps.get(7);
                ninthBitmap = bitmaps.get(8);
            }

            if (hasHeader) {
                // The header is the tenth bitmap, so hasHeader must already be true when the list
                // arrives.
                headerBitmap = bitmaps.get(9);
            }

            this.bitmaps = bitmaps;
            // Relayout makes onMeasure rescale and place the new slices.
            requestLayout();
            invalidate();
        } catch (IndexOutOfBoundsException e) {
            Log.e("WpImageView", "Warning Images are not initialized properly");
        }
    }

    public void setGlowBackground(WPStyle glowBackground) {
        this.glowStyle = glowBackground;
        invalidate();
    }

    public void setHasHeader(boolean hasHeader) {
        // Takes effect only at the next setBackgroundImage and the next measure; this setter
        // triggers neither.
        this.hasHeader = hasHeader;
    }

    @Override
    public void setImageResource(int resId) {
        // Sends the resource to the view background, leaving the image content unchanged.
        setBackgroundResource(resId);
    }

    public void setRoundCorners(WPShape shape) {
        // A null shape leaves any earlier rounding in place; rounding applies only to the
        // color-style fill.
        if (shape != null) {
            roundCorners = true;
            int round = (int) SyriraUtils.convertDpToPixel(shape.getCornerRadius(), getContext());
            // The corner radius is given in dp and converted once to whole pixels.
            cornerRadii = new float[]{round, round, round, round, round, round, round, round};
        }
    }

    public void setThirdSlicePositionListener(OnPositionListener thirdSlicePositionListener) {
        this.positionListener = thirdSlicePositionListener;
    }

    /**
     * Receives the top-right slice's top and right edges each time a list of nine or more bitmaps
     * is measured; the top moves down by the header height when a header is shown.
     */
    public interface OnPositionListener {
        void onPosition(float top, float right);
    }
}

/*
 * Draws a loyalty quest as a row of steps along a curved track, and reports taps on those steps.
 * onSizeChanged sets the drawing area and the box for the center image. The first onDraw after
 * rightToLeft and stepIcons are set builds the outer and inner curves once. It also splits the
 * outer curve at the progress point into a gradient-stroked done part and a dashed remainder, and
 * caches one hit box per step. Every draw then places stepCount icons along the curve, greyed or
 * coloured by progress or stepStates, with state badges and labels. onTouchEvent checks where a
 * finger lifts against the cached boxes and calls the QuestStepListener.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syrira.syriraSDK.loyalty.model.Point;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestView extends View {

    /**
     * onDraw fills this with points sampled from the inner curve, and drawPolyline draws them as a
     * dashed line.
     */
    ArrayList<Point> outerPoints = new ArrayList<>();
    ArrayList<Point> innerPoints = new ArrayList<>();

    public Boolean rightToLeft;
    /**
     * Index of the current step. In the default backfill mode, steps up to this index count as
     * reached, and the solid part of the track ends stepLength * progress along the curve.
     */
    public int progress;
    public int stepCount;
    public int strokeWidth;
    public int fillColor;
    public String backfillMode = "";

    public List<Bitmap> stepIcons;
    public List<String> labels;
    public Bitmap pendingIcon, completedIcon;
    public boolean visible;
    public boolean clickEnabled;
    public int lineWidth;
    public int padding;
    public String label;
    /**
     * Holds one entry per step. Null means no state, so no badge is drawn and the icon is greyed
     * wherever states decide colour. TRUE draws completedIcon and FALSE draws pendingIcon in a
     * corner. When the list is not empty it needs an entry for every step index.
     */
    public List<Boolean> stepStates;
    /**
     * Must hold exactly two colours, one for each entry of gradientStops, for the LinearGradient
     * that onDraw builds.
     */
    public int[] gradientColors;
    private TextPaint grayTextPaint;
    Paint pathPaint, shadowPaint;
    Paint beigePaint;
    private float stepLength;
    Path outerPath, innerPath;
    public TextPaint labelPaint;
    private float curveLength;
    Paint yellowPaint, fillPaint, redPaint, accentPaint, glowPaint, borderPaint, backgroundPaint;
    public Paint dashedPaint;
    private ArcPath curve, innerCurve;
    float viewWidth;
    Bitmap centerImage;
    float endOffset;
    float startOffset;
    float totalLength;
    float segmentLength;
    float[] gradientStops = new float[]{0.1f, 0.9f};
    RectF iconRect;
    RectF centerRect;
    Paint strokePaint;
    float verticalSpacing;
    float sideMargin;

    float innerMargin;
    float iconRadius;
    public boolean showBackground;
    private RectF bounds;

    float viewHeight;

    public String questType;
    public int maxProgress;
    public String questId;
    private RectF stateRect;
    private Paint greyscalePaint;
    private Path mainPath;
    private Path progressPath;
    /**
     * Icon boxes cached in step order during the first full draw; onTouchEvent reports a box's
     * list index as the clicked step index.
     */
    private List<RectF> hitRects;
    private QuestStepListener questCallback;
    private Typeface typeface;

    public QuestView(Context context) {
        this(context, null);
    }

    public QuestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.BLUE);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStyle(Paint.Style.STROKE);
        // strokeWidth and fillColor are still 0 when the paints are built; onDraw applies the
        // values the caller assigns later.
        dashedPaint.setStrokeWidth(strokeWidth);
        // Dash pattern of 20 px drawn and 10 px gap, used both for the remaining track and for the
        // inner polyline.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0f));


        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#2C5990"));

        glowPaint = new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL);

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        yellowPaint = new Paint();
        yellowPaint.setAntiAlias(true);
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setColor(Color.YELLOW);

        grayTextPaint = new TextPaint();
        grayTextPaint.setColor(getContext().getResources().getColor(android.R.color.darker_gray));
        grayTextPaint.setTextSize(SyriraUtils.convertDpToPixel(14, getContext()));
        grayTextPaint.setAntiAlias(true);
        grayTextPaint.setTextAlign(Paint.Align.CENTER);

        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(getContext().getResources().getColor(android.R.color.holo_red_dark));

        labelPaint = new TextPaint();
        // A white shadow with zero offset draws a halo around each label so it stands out over the
        // track.
        labelPaint.setShadowLayer(15, 0, 0, Color.WHITE);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(SyriraUtils.convertDpToPixel(11, getContext()));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(typeface);

        beigePaint = new Paint();
        beigePaint.setAntiAlias(true);
        beigePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        beigePaint.setColor(Color.parseColor("#f4e8d2"));
        beigePaint.setStrokeWidth(strokeWidth);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(3);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.parseColor("#66c2bab2"));

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setStrokeWidth(3);
        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setColor(Color.parseColor("#c2bab2"));

        outerPath = new Path();
        innerPath = new Path();

        bounds = new RectF();
        iconRect = new RectF();
        centerRect = new RectF();
        stateRect = new RectF();

        greyscalePaint = new Paint();
        ColorMatrix greyscaleMatrix = new ColorMatrix();
        // Saturation 0 removes all colour, so bitmaps drawn with greyscalePaint come out grey;
        // onDraw uses this for steps that are not yet reached or have no state.
        greyscaleMatrix.setSaturation(0f);
        ColorMatrixColorFilter greyscaleFilter = new ColorMatrixColorFilter(greyscaleMatrix);

        greyscalePaint.setColorFilter(greyscaleFilter);

        hitRects = new ArrayList<>();

    }

    /**
     * p is reset first, so each call draws the polyline once.
     */
    private static void drawPolyline(Canvas canvas, ArrayList<Point> points, Path p, Paint paint) {
        p.reset();
        boolean first = true;
        // An empty point list leaves the path empty, so nothing is drawn.
        for (Point pt : points) {
            if (first) {
                p.moveTo(pt.getX(), pt.getY()); // Move to the first point
                first = false;
            } else {
                p.lineTo(pt.getX(), pt.getY()); // Draw line to next point
            }
        }
        canvas.drawPath(p, paint);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showBackground)
            canvas.drawRect(bounds, backgroundPaint);

        // Nothing but the optional background is drawn until rightToLeft and the step icons are
        // set, since the curves' direction and the steps depend on them.
        if (rightToLeft == null || stepIcons == null) return;
        // The curve is built only once, so later changes to bounds, stepCount or progress don't
        // move the curve, its split point or the step positions.
        if (curve == null) {
            curve = new ArcPath(
                    bounds.width() - 2 * sideMargin,
                    bounds.height() - 2 * verticalSpacing,
                    new Point(bounds.centerX(), bounds.centerY()),
                    rightToLeft);

            // Approximate the curve length by adaptive subdivision
            float t0 = 0;
            float t1 = (float) Math.PI * 1.4f;
            float length = 0;

            // Tries the whole span from t0 to 1.4π first and halves it while the two half-chords
            // exceed the full chord by more than 0.40. For example, halves of 50.3 and 50.2
            // against a chord of 100.1 give an error of 0.4, so that chord is accepted.
            while (t0 < t1) {
                Point curveStart = curve.pointAt(t0);
                float t2 = (t0 + t1) * 0.5f;
                Point curveMid = curve.pointAt(t2);
                Point curveEnd = curve.pointAt(t1);

                float l0 = ArcPath.distance(curveMid, curveStart);
                float l1 = ArcPath.distance(curveEnd, curveMid);
                float chord = ArcPath.distance(curveEnd, curveStart);
                float error = (l0 + l1) - chord;

                // The t2 > t0 test stops the halving once float precision can no longer split the
                // span, so a small lingering error cannot stall the loop.
                if (error > 0.40f && t2 > t0) {
                    t1 = t2;
                    continue;
                }
                length += chord;
                t0 = t1;
                // After each accepted chord, t0 moves forward and the next attempt starts again
                // from the whole remaining span up to 1.4π.
                t1 = (float) Math.PI * 1.4f;
            }

            curveLength = length;

            totalLength = curve.paramAtLength(curveLength);
            startOffset = curve.paramAtLength(0);

            segmentLength = curveLength / 3f;
            // Example: a curve length of 900 with stepCount 5 gives stepLength 180, so progress 2
            // puts endOffset at the curve parameter for 360.
            stepLength = curveLength / stepCount;

            endOffset = curve.paramAtLength(stepLength * progress);

            mainPath = new Path();
            // The dashed part runs from the progress point to the curve end, while progressPath
            // covers the curve start up to that point.
            mainPath = curve.toPath(endOffset, totalLength);
            progressPath = new Path();
            progressPath = curve.toPath(startOffset, endOffset);

        }

        if (innerCurve == null) {
            // The inner curve's center sits at centerY - 0.75 * verticalSpacing; for example, a
            // spacing of 90 puts it 67.5 px above the bounds center.
            innerCurve = new ArcPath(
                    bounds.width() - 2 * innerMargin,
                    bounds.height() / 2 - verticalSpacing,
                    new Point(bounds.centerX(), bounds.centerY() - verticalSpacing * 2 + verticalSpacing/2 * 2.5f),
                    rightToLeft);

            ArrayList<Point> points = innerCurve.samplePoints();
            outerPoints = points;

        }

        // Created once, the first time gradientColors is non-null. The gradient runs horizontally
        // across viewWidth and its direction is reversed when rightToLeft is true.
        if (gradientColors != null && strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(10);
        if (rightToLeft) {
            strokePaint.setShader(new LinearGradient(viewWidth, 0,
                    0, 0, gradientColors, gradientStops, Shader.TileMode.CLAMP));
        } else {
            strokePaint.setShader(new LinearGradient(0, 0,
                    viewWidth, 0, gradientColors, gradientStops, Shader.TileMode.CLAMP));
        }

        }

        fillPaint.setColor(fillColor);
        if (dashedPaint != null) {
            dashedPaint.setStrokeWidth(strokeWidth);
            canvas.drawPath(mainPath, dashedPaint);

        }
        // Draw the inner outline
        drawPolyline(canvas, outerPoints, outerPath, dashedPaint);

        // Progress indicator
        if (progressPath != null && strokePaint != null)
            canvas.drawPath(progressPath, strokePaint);

        if (centerImage != null && centerRect != null)
            canvas.drawBitmap(centerImage, null, centerRect, null);

        // Draw steps
        for (int i = 0; i < stepCount; i++) {
            // Steps sit at equal distances from the curve start. Because i stays below stepCount,
            // the last step lands one stepLength short of the curve end.
            float d = stepLength * i;
            Point point = curve.pointAtLength(d);

            // radius is 23 dp. The icon box is a square of side radius, the glow circle has radius
            // 2 * radius, and the plain dot has radius 0.6 * radius.
            float radius = SyriraUtils.convertDpToPixel(23, getContext());

            if (backfillMode != null && backfillMode.equals("NO_BACKFILL")) {
                if (stepStates != null && stepStates.size() > 0 && stepStates.get(i) != null) {
                    // The gradient fades from the yellow colour to the transparent one over 0.75 *
                    // radius and clamps beyond that, so the outer part of the 2 * radius circle
                    // stays clear.
                    RadialGradient gradient = new RadialGradient(
                            point.getX(),
                            point.getY(),
                            radius / 2 * 1.5f,
                            Color.parseColor("#B3FFE875"), // Yellow with 70% opacity
                            Color.parseColor("#00302C16"), // Fully transparent
                            Shader.TileMode.CLAMP
                    );
                    glowPaint.setShader(gradient);
                    canvas.drawCircle(point.getX(), point.getY(), radius * 2, glowPaint);
                }
            } else {
                // In the default mode only the step at index progress glows; every other step gets
                // a plain dot in fillColor.
                if (progress == i) {
                    RadialGradient gradient = new RadialGradient(
                            point.getX(),
                            point.getY(),
                            radius / 2 * 1.5f,
                            Color.parseColor("#B3FFE875"), // Yellow with 70% opacity
                            Color.parseColor("#00302C16"), // Fully transparent
                            Shader.TileMode.CLAMP
                    );
                    glowPaint.setShader(gradient);

                    canvas.drawCircle(point.getX(), point.getY(), radius * 2, glowPaint);
                } else {
                    // Example: a radius of 46 px gives a dot of 23 + 4.6 = 27.6 px.
                    float radiusEq = (float) (radius / 2f + 0.1 * radius);
                    canvas.drawCircle(point.getX(), point.getY(), radiusEq, fillPaint);
                }
            }

            iconRect.set((point.getX() - radius / 2), (point.getY() - radius / 2), (point.getX() + radius / 2), (point.getY() + radius / 2));

            // Adds one box per loop pass until stepCount boxes exist, so the first draw fills the
            // list and later draws leave it unchanged.
            if (hitRects.size() != (stepCount))
                hitRects.add(new RectF(iconRect));

            // questType must be non-null. A type other than GROUPS or STEPS draws no icon, but the
            // glow or dot, badge and label are still drawn.
            if (questType.equals("GROUPS")) {
                if (backfillMode != null && backfillMode.equals("NO_BACKFILL")) {
                    if (stepStates != null && stepStates.size() > 0 && stepStates.get(i) != null)
                        canvas.drawBitmap(stepIcons.get(i), null, iconRect, null);
                    else
                        canvas.drawBitmap(stepIcons.get(i), null, iconRect, greyscalePaint);

                } else {
                    // Steps up to and including progress are drawn in colour; later ones are grey.
                    if (progress >= i)
                        canvas.drawBitmap(stepIcons.get(i), null, iconRect, null);
                    else
                        canvas.drawBitmap(stepIcons.get(i), null, iconRect, greyscalePaint);
                }
            } else if (questType.equals("STEPS")) {
                // The STEPS type needs stepStates to be set, with an entry for each step.
                if (stepStates.get(i) != null) {
                    canvas.drawBitmap(stepIcons.get(i), null, iconRect, null);
                } else
                    canvas.drawBitmap(stepIcons.get(i), null, iconRect, greyscalePaint);
            }

            // Calculate smaller rect in the top corner
            if (stepStates != null && stepStates.size() > 0 && stepStates.get(i) != null) {
                // The badge box covers the top third of the icon box in each direction: the
                // top-left corner for right-to-left, the top-right otherwise. For example, a 46 px
                // icon gives a badge 15.18 px wide.
                if (rightToLeft)
                    stateRect.set(iconRect.left, iconRect.top,
                            iconRect.left + (iconRect.right - iconRect.left) * 0.33f,
                            iconRect.top + (iconRect.bottom - iconRect.top) * 0.33f);
                else
                    stateRect.set(iconRect.left + (iconRect.right - iconRect.left) * 0.67f,
                            iconRect.top,
                            iconRect.right,
                            iconRect.top + (iconRect.bottom - iconRect.top) * 0.33f);

                // Draw the state icon
                if (stepStates.get(i) == Boolean.TRUE) {
                    if (completedIcon != null)
                        canvas.drawBitmap(completedIcon, null, stateRect, null);
                } else if (stepStates.get(i) == Boolean.FALSE) {
                    if (pendingIcon != null)
                        canvas.drawBitmap(pendingIcon, null, stateRect, null);
                }
            }

            // Draw label
            String label = labels.get(i);
            // The label baseline sits 0.85 * radius below the step point, just under the icon box,
            // whose bottom edge is 0.5 * radius below it. labels needs an entry for every step.
            canvas.drawText(label, point.getX(), point.getY() + radius / 2 * 1.7f, labelPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // bounds covers the top 90% of the view, so the bottom 10% is left out of the drawing
        // area.
        bounds.set(0, 0, getWidth(), viewHeight * 0.9f);

        // onDraw shrinks the outer curve by 2 * sideMargin and the inner curve by 2 * innerMargin
        // in width, and uses verticalSpacing for their heights.
        verticalSpacing = bounds.height() / 5f;
        sideMargin = bounds.width() / 8f;
        innerMargin = bounds.width() / 5f;

        iconRadius = bounds.height() / 4f;
        float halfSides = (float) (bounds.width() * 0.65f / 2);

        // The square is capped to fit the height. Example: a 1000 x 450 bounds gives a halfSides
        // of 325, but 650 > 450, so it drops to 202.5, and centerRect becomes (297.5, 22.5, 702.5,
        // 427.5).
        if (2 * halfSides > bounds.height())
            halfSides = bounds.height() * 0.9f / 2;

        centerRect.set(bounds.centerX() - halfSides, bounds.centerY() - halfSides, bounds.centerX() + halfSides, bounds.centerY() + halfSides);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view returns false and declines the gesture, so the touch goes to
        // other handlers.
        if (questCallback == null)
            return false;

        // Get touch coordinates
        float x = event.getX();
        float y = event.getY();

        // Check if touch occurs inside any rect
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = 0; i < hitRects.size(); i++) {
                // Every box that contains the point fires a callback, so overlapping step boxes
                // each report a click.
                if (hitRects.get(i).contains(x, y)) {
                    questCallback.onStepClicked(i, questId, progress, questType);
                }
            }
            return true; // Event handled
        }
        return true;
    }

    public void setQuestCallback(QuestStepListener questCb) {
        questCallback = questCb;
    }

    public void setQuestCenterImage(Bitmap image) {
        centerImage = image;
        // invalidate triggers a redraw so the new image appears in centerRect; passing null
        // removes it.
        invalidate();
    }

}

/*
 * Implements a scratch card. setup supplies a cover image and, for each prize type, a count and an
 * image. onSizeChanged then builds two bitmaps: resultBitmap, the cover with prize images placed
 * at random in a grid, and scratchBitmap, a mask that onDraw paints on top of it. Touch strokes
 * clear the mask and are recorded in actions, and a touch that reaches a cell's centre counts that
 * cell's prize type. When a finger lifts, checkCompletion switches state.mode to 1 once any type
 * is revealed revealThreshold times, which starts an endless light animation computed on an
 * executor thread. It switches to 0 once no cells remain. Lists, counts and mode are parked in a
 * ScratchViewModel across recreation, and the recorded points are replayed to redraw the mask.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syrira.syriraSDK.loyalty.model.Point;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchViewModel;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScratchView extends AppCompatImageView {

    private static double SQRT_TWO = Math.sqrt(2);
    /**
     * Touch points in order, labelled "start" for a press and "move" for an accepted step; saved
     * to the view model and replayed in onSizeChanged.
     */
    private List<PointLabel> actions = new ArrayList<>();
    private Paint gridPaint = new Paint();
    private boolean drawGrid;
    private int rows;
    private int columns;
    private int cellHeight;
    private int cellWidth;
    private float cellSize;
    private float brushSize;

    private float pathStep;
    private float perimeter;
    private float width;
    private float height;
    private float sweepWidth;
    private float sweepHeight;
    private Paint lightPaint;
    /**
     * Sweep polygon corners keyed 0 to 24, written by pathUpdater on the executor thread and read
     * by onDraw.
     */
    private HashMap<Integer, Point> sweepPoints;
    private Path sweepPath;
    private float sweepRadius;
    private int gradientColor;

    private boolean showAllCells;

    private List<Rect> cellRects;
    private List<Bitmap> cellBitmaps;
    private List<Pair<Integer, Rect>> cellPairs;
    private Bitmap resultBitmap;
    private Bitmap prizeBitmap;
    private HashMap<Integer, Integer> prizeCounts = new HashMap<>();
    private HashMap<Integer, Bitmap> prizeBitmaps = new HashMap<>();
    private HashMap<Integer, Integer> revealedCounts = new HashMap<>();
    /**
     * Prize cells not yet revealed; revealCellAt removes at most one per call.
     */
    private List<Pair<Integer, Rect>> remainingCells = new ArrayList<>();
    private int totalCount = 0;
    private ValueAnimator animator;
    private ExecutorService executor;
    private Bitmap finalBitmap;
    /**
     * Reveals of a single prize type needed to win; setup sets it to 3.
     */
    private int revealThreshold;

    public static final class ScratchState {
        // 0 = all cells revealed without a win, 1 = won (sweep animation), 2 = scratching
        int mode;
    }

    private ScratchState state;

    private ScratchViewModel viewModel;
    private RectF lightRect;


    /**
     * Cancelling the endless animator and stopping the executor ends the per-frame geometry
     * updates; with executor null, onAnimationTick queues nothing more for this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != animator && animator.isRunning())
            animator.cancel();

        if(executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void setScratchListener(ScratchListener stateListener) {
        this.stateListener = stateListener;
    }

    private ScratchListener stateListener;
    private Bitmap coverBitmap;
    private Bitmap scratchBitmap;
    private Path scratchPath;
    private Canvas maskCanvas;
    private Paint erasePaint;
    private Paint fillPaint;
    private float lastX;
    private float lastY;
    private RectF bounds;
    private float lightRadius;
    private float lightX;
    private float lightY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (coverBitmap == null || resultBitmap == null) return;

        canvas.drawBitmap(resultBitmap, 0, 0, null);
        canvas.drawBitmap(scratchBitmap, 0, 0, null);

        if(state != null) {
            if (state.mode == 1) {
                // Builds a fan from the light position: each close returns to the light, so every
                // pair of sweep points forms one triangle. Once all 25 points exist, the pairs
                // (0,1) to (22,23) give twelve triangles.
                sweepPath.reset();
                sweepPath.moveTo(lightX, lightY);
                if (sweepPoints != null) {
                    for (int i = 0; i < sweepPoints.size() - 1; i+=2) {
                        sweepPath.lineTo(sweepPoints.get(i).getX(), sweepPoints.get(i).getY());
                        sweepPath.lineTo(sweepPoints.get(i + 1).getX(), sweepPoints.get(i + 1).getY());
                        sweepPath.close();
                    }
                }
                canvas.drawPath(sweepPath, lightPaint);
                if (prizeBitmap != null) {
                    canvas.drawBitmap(prizeBitmap, null, lightRect, null);
                }
            } else if (state.mode == 0) {
                if(finalBitmap != null) {
                    // In mode 0 the final image is scaled to the view's height, keeping its aspect
                    // ratio, and drawn from the top-left corner.
                    canvas.drawBitmap(scaleBitmap(finalBitmap, bounds.height()), 0, 0, null);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if(this.viewModel != null) {
            actions = this.viewModel.wrappers;
            if(this.state == null) this.state = new ScratchState();
            this.state.mode = this.viewModel.pendingLoads;
            this.revealedCounts = this.viewModel.counts;
            this.cellRects = this.viewModel.scratchBounds;
            this.cellPairs = this.viewModel.pixelRegions;
            this.cellBitmaps = this.viewModel.bitmaps;
        }
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        if(this.viewModel == null) {
            Log.e("IR", "onSaveInstanceState viewModel is null");
        }
        this.viewModel.wrappers = actions;
        this.viewModel.pendingLoads = this.state.mode;
        this.viewModel.counts = this.revealedCounts;
        this.viewModel.scratchBounds = this.cellRects;
        this.viewModel.pixelRegions = this.cellPairs;
        this.viewModel.bitmaps = this.cellBitmaps;
        return super.onSaveInstanceState();
    }

    public ScratchView(Context context) {
        this(context, null);
    }

    public ScratchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts in mode 2 (scratching) with a single-thread executor for the sweep geometry, plus the
     * paints used by the mask, the grid and the light.
     */
    public ScratchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(true);

        if(this.viewModel == null) {
            Log.e("IR", "onRestoreInstanceState viewModel is null");
        }

        state = new ScratchState();
        state.mode = 2;

        executor = Executors.newSingleThreadExecutor();
        brushSize = SyriraUtils.convertDpToPixel(20, getContext());

        erasePaint = new Paint();
        erasePaint.setAntiAlias(true);
        erasePaint.setDither(true);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.BEVEL);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(brushSize);
        // CLEAR makes every pixel under a stroke transparent in scratchBitmap. With a round cap,
        // even a single tap clears a dot of brushSize diameter.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        scratchPath = new Path();

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(SyriraUtils.convertDpToPixel(1, getContext()));
        gridPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));
        gridPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        bounds = new RectF();

        lightRect = new RectF();
        sweepPoints = new HashMap<>();
        lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        lightPaint.setStrokeWidth(10);
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setAntiAlias(true);

        Paint resultPaint = new Paint();
        resultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        sweepPath = new Path();
    }

    /**
     * A duration of Long.MAX_VALUE keeps the animator running until it is cancelled in
     * onDetachedFromWindow; only its play time is used, never its animated value.
     */
    private void startAnimation() {
        animator = ValueAnimator.ofInt(0).setDuration(Long.MAX_VALUE);
        animator.addUpdateListener(animator -> onAnimationTick(animator));
        animator.start();
    }

    /**
     * Reveals the first remaining cell whose centre lies within brushSize/2 + cellSize/2 of the
     * point. Example: brushSize 40 and cellSize 60 give a reach of 50, so a point 45 px from a
     * centre reveals that cell and one 55 px away does not. A revealed cell is removed, so it is
     * never counted twice.
     */
    private void revealCellAt(float x, float y) {
        for (int i = 0; i < remainingCells.size(); i++) {
            double distance = Math.sqrt(
                    Math.pow(remainingCells.get(i).second.centerX() - x, 2) +
                            Math.pow(remainingCells.get(i).second.centerY() - y, 2)
            );

            if (distance <= brushSize / 2 + cellSize / 2) {
                Integer cellType = remainingCells.get(i).first;
                // revealedCounts must already hold the type; setup puts a zero for each prize
                // type.
                revealedCounts.put(cellType, revealedCounts.get(cellType) + 1);
                remainingCells.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        sweepRadius = width / 4;

        bounds.set(0, 0, width, height);

        // A quarter of the height, e.g. 75 for a 300 px view; the prize image drawn in lightRect
        // is twice this wide.
        lightRadius = height / 8 * 2;

        lightPaint.setShader(new LinearGradient(0, 0, 0, height, gradientColor, gradientColor, Shader.TileMode.CLAMP));

        scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(scratchBitmap);

        // Without a cover from setup, only the empty mask exists and onDraw draws nothing.
        if(coverBitmap == null) return;

        resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);

        Bitmap scaledBackground = scaleBitmap(coverBitmap, height);
        maskCanvas.drawBitmap(scaledBackground, null, bounds, null);
        maskCanvas.drawRect(bounds, fillPaint);

        resultCanvas.drawBitmap(scaledBackground, null, bounds, null);

        // The sweep rectangle is 60 px larger than the view and pathUpdater shifts it by -25, so
        // its edges lie outside the view. For 600x300 it spans x -25..635 and y -25..335, with
        // perimeter 2040 and pathStep 85.
        sweepHeight = height + 60;
        sweepWidth = width + 60;

        perimeter = 2 * sweepHeight + 2 * sweepWidth;

        pathStep = perimeter / 24;// segments

        // Passes columns then rows to layoutCells(rows, columns, ...), so with setup's 3 rows and
        // 2 columns the cells are laid out 2 high and 3 wide.
        layoutCells(columns, rows, totalCount);

        if(this.cellPairs != null) {

            for (int i = 0; i < cellPairs.size(); i++) {
                resultCanvas.drawBitmap(cellBitmaps.get(i), null, cellRects.get(i), null);
            }

            // The grid lines go on the mask, so they are erased together with the cover.
            if (drawGrid) {
                for (int i = 1; i <= columns; i++) {
                    maskCanvas.drawLine(cellWidth * i, 0, cellWidth * i, height, gridPaint);
                }

                for (int i = 1; i < rows - 1; i++) {
                    maskCanvas.drawLine(0, cellHeight * i, width, cellHeight * i, gridPaint);
                }
            }

            if (showAllCells) {
                for (int i = 0; i < cellPairs.size(); i++) {
                    maskCanvas.drawBitmap(cellBitmaps.get(i), null, cellRects.get(i), null);
                }
            }
        }

        // Replays the saved touch points so the erased area and revealed counts come back after
        // recreation; the counts are rebuilt from zero, as every cell is revealable again.
        if(actions != null) {
            for (Map.Entry<Integer, Integer> entry : revealedCounts.entrySet()) entry.setValue(0);
            for (PointLabel entry : actions) {
                Point p = entry.point;
                String label = entry.label;
                if (label.equals("start")) {
                    scratchPath.reset();
                    scratchPath.moveTo(p.getX(), p.getY());
                } else if (label.equals("move")) {
                    drawSegment(p.getX(), p.getY());
                }
                revealCellAt(p.getX(), p.getY());
            }

            // Re-runs the outcome check on the rebuilt counts, which starts the light animation
            // again for a card that was won.
            if (!actions.isEmpty()) {
                checkCompletion();
            }
        }
    }

    /**
     * Any prize type counted revealThreshold times (3 after setup) wins: mode becomes 1, the
     * animation starts and onScratchWon is called. Without a win, the card is lost only once every
     * prize cell is revealed. For example, counts {A:2, B:2, C:2} with none left give mode 0 and
     * onScratchLost.
     */
    private void checkCompletion() {

        boolean readyToReveal = false;

        for (Map.Entry<Integer, Integer> entry : revealedCounts.entrySet()) {
            if (entry.getValue() >= revealThreshold) {
                state.mode = 1;
                startAnimation();
                if (stateListener != null) stateListener.onScratchWon();
                readyToReveal = true;
            }
        }

        if(!readyToReveal && remainingCells.size() == 0) {
            state.mode = 0;
            if (stateListener != null) stateListener.onScratchLost();
        }
    }

    /**
     * Strokes from the path's current point to (x, y) into the mask, then restarts the path at (x,
     * y), so each call draws one short segment and the path never grows.
     */
    private void drawSegment(float x, float y) {
        scratchPath.lineTo(x, y);
        maskCanvas.drawPath(scratchPath, erasePaint);
        scratchPath.reset();
        scratchPath.moveTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(this.viewModel == null || state == null) return true;
        if(state.mode == 1 || state.mode == 0) return false;

        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scratchPath.reset();
                scratchPath.moveTo(touchX, touchY);
                lastX = touchX;
                lastY = touchY;
                if(actions != null) actions.add(new PointLabel( "start", new Point(lastX, lastY)));
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(touchX - lastX);
                float dy = Math.abs(touchY - lastY);
                // Moves under 4 px on both axes are neither drawn nor recorded, though the touch
                // point is still tested against the cells.
                if (dx >= 4 || dy >= 4) {
                    // The curve ends at the midpoint; drawSegment then adds a straight line to the
                    // touch point and strokes both.
                    scratchPath.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
                    lastX = touchX;
                    lastY = touchY;
                    if(actions != null) actions.add(new PointLabel("move", new Point(lastX, lastY)));
                    drawSegment(lastX, lastY);
                }
                invalidate();
                revealCellAt(touchX, touchY);
                break;

            case MotionEvent.ACTION_UP:
                // Strokes whatever the path still holds; lifting the finger is the only point at
                // which the outcome is checked.
                drawSegment(lastX, lastY);
                invalidate();
                checkCompletion();
                break;
        }

        return true;
    }

    /**
     * Scales to the given height, keeping the aspect ratio: a 100x200 bitmap at height 300 gives
     * ratio 1.5 and a 150x300 result.
     */
    private static Bitmap scaleBitmap(Bitmap original, float rawHeight) {

        float ratio = rawHeight / original.getHeight();
        int newWidth = (int)(ratio * original.getWidth());
        int newHeight = (int) rawHeight;

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * Places one cellSize square at a random spot inside each grid cell, in shuffled grid order,
     * then gives prize types the first rects in that order. It returns before building anything
     * when cells exceed rows * columns, and it keeps lists that already exist, such as those
     * restored from the view model.
     */
    private void layoutCells(int rows, int columns, int cells) {
        if (rows * columns < cells) return;

        cellHeight = (int) this.height / rows;
        cellWidth = (int) this.width / columns;
        // A fifth of the shorter side, e.g. 60 for a 600x300 view.
        cellSize = Math.min(this.height, this.width) / 5;

        List<Pair<Integer, Integer>> cellPairs = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                cellPairs.add(new Pair<>(i, j));
            }
        }

        Collections.shuffle(cellPairs);

        if (this.cellRects == null) {
            this.cellRects = new ArrayList<>();
            for (Pair<Integer, Integer> pair : cellPairs) {

                Random rnd = new Random();
                int min = cellWidth * pair.second;
                // The bound passed to nextInt must be positive, so each cell must be larger than
                // cellSize (a fifth of the shorter side). Example: a 600x300 view gives cellSize 60
                // and 200x150 cells, so the offsets fall in 0..139 and 0..89.
                int offset = rnd.nextInt((int)(cellWidth - cellSize));
                int left = min + offset;
                int top = cellHeight * pair.first + rnd.nextInt((int)(cellHeight - cellSize));

                Rect rect = new Rect(left, top, (int)(left + cellSize), (int)(top + cellSize));

                this.cellRects.add(rect);
            }
        }

        // Working copy; each prize type's rects are taken off its front.
        List<Rect> pendingCellRects = new ArrayList<>(this.cellRects);

        if (this.cellBitmaps == null && this.cellPairs == null) {
            this.cellBitmaps = new ArrayList<>();
            this.cellPairs = new ArrayList<>();
            // Each type with count c takes the next c rects: for {A:2, B:1}, A gets rects 0 and 1,
            // then B gets the rect that was at 2. Which type comes first follows HashMap iteration
            // order. Rects past totalCount hold no prize and are never revealable.
            for (Map.Entry<Integer, Integer> entry : prizeCounts.entrySet()) {
                int count = entry.getValue();
                if (count == 0) continue;

                for (int i = 0; i < count; i++) {
                    this.cellBitmaps.add(prizeBitmaps.get(entry.getKey()));
                    this.cellPairs.add(new Pair<>(entry.getKey(), pendingCellRects.get(i)));
                }

                for (int i = 0; i < count; i++) {
                    pendingCellRects.remove(0);
                }
            }
        }

        // remainingCells is rebuilt from cellPairs on every layout, so cells revealed before a
        // restore become revealable again until the replay in onSizeChanged reveals them.
        this.remainingCells.clear();
        this.remainingCells.addAll(this.cellPairs);
    }

    /**
     * Must run before the first layout, since onSizeChanged builds resultBitmap only when a cover
     * is set. Fixes the grid at 3 rows by 2 columns and the threshold at 3, sums the prize counts
     * into totalCount and zeroes a revealed count for each type; returns this for chaining.
     */
    public final ScratchView setup(
            Bitmap coverBitmap,
            @Nullable Bitmap prizeBitmap,
            @Nullable Bitmap finalBitmap,
            int gradientColor,
            HashMap<Integer, Integer> prizeCounts,
            HashMap<Integer, Bitmap> prizeBitmaps) {


        this.coverBitmap = coverBitmap;
        this.gradientColor = gradientColor;

        this.rows = 3;
        this.columns = 2;

        this.revealThreshold = 3;

        this.prizeCounts = prizeCounts;
        this.prizeBitmaps = prizeBitmaps;

        for (int itemCount : this.prizeCounts.values()) {
            this.totalCount += itemCount;
        }

        for (int itemResource : this.prizeCounts.keySet()) {
            this.revealedCounts.put(itemResource, 0);
        }

        this.showAllCells = false;
        this.drawGrid = true;

        // The setup colour both covers the mask and, through the shader built in onSizeChanged,
        // fills the light fan.
        this.fillPaint.setColor(gradientColor);

        this.finalBitmap = finalBitmap;
        this.prizeBitmap = prizeBitmap;

        return this;
    }

    public void setViewModel(ScratchViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Queues a geometry update every frame, but redraws only when the previous update has
     * finished.
     */
    private void onAnimationTick(ValueAnimator animation) {

        animationTime = animation.getCurrentPlayTime();

        if(executor != null) {
            executor.execute(pathUpdater);
            if (pointsReady) invalidate();
        }
    }

    /**
     * Cleared while pathUpdater rewrites the points, so onAnimationTick skips invalidate during
     * that time.
     */
    boolean pointsReady = true;

    private long animationTime = 0;

    /**
     * Moves 25 points around the sweep rectangle's edge, 85 px apart for a 600x300 view, advancing
     * half a pixel per millisecond of play time. Example: distance 700 passes the top edge (660)
     * and lies 40 along the right edge, giving (635, 15).
     */
    Runnable pathUpdater = new Runnable() {
        @Override
        public void run() {
            pointsReady = false;
            for (int i = 0; i <= 24; i++) {
                float distance = (pathStep * i + animationTime / 2f) % perimeter;
                Point p = sweepPoints.get(i);
                if(p == null) p = new Point();
                if (distance < sweepWidth) {
                    p.setX(distance - 25);
                    p.setY(-25);
                } else if (distance < sweepWidth + sweepHeight) {
                    float remainder = distance - sweepWidth;
                    p.setX(sweepWidth - 25);
                    p.setY(remainder - 25);
                } else if (distance < 2 * sweepWidth + sweepHeight) {
                    float remainder = distance - (sweepHeight + sweepWidth);
                    p.setX(sweepWidth - remainder - 25);
                    p.setY(sweepHeight - 25);
                } else {
                    float remainder = distance - (sweepHeight + 2 * sweepWidth);
                    p.setX(-25);
                    p.setY(sweepHeight - remainder - 25);
                }
                sweepPoints.put(i, p);
            }

            // The light follows a lemniscate of Bernoulli around the view's centre, one loop per
            // 2π/0.0005 ms (about 12.6 s). At play time 0 it sits sweepRadius·√2 right of centre,
            // about 212 px for a 600 px wide view.
            double angle = animationTime * 0.0005;
            double s = Math.sin(angle);
            double l = Math.cos(angle);
            double t = sweepRadius * SQRT_TWO * l;
            double k = 1 + s * s;

            lightX = (float) (bounds.centerX() + t / k);
            lightY = (float) (bounds.centerY() + t * s / k);

            lightRect.set(
                    lightX - lightRadius,
                    lightY - lightRadius,
                    lightX + lightRadius,
                    lightY + lightRadius
            );
            pointsReady = true;
        }
    };
}

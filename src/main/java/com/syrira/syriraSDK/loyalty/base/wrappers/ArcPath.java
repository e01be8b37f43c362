/*
 * Models an ellipse around a centre point, parameterised by angle, with radii of half the width
 * and half the height. pointAt maps an angle to a point. The length-based methods walk the curve
 * in 0.01-radian steps, summing chord lengths. toPath turns an angle range into a Path of line
 * segments by adaptive subdivision, and samplePoints returns points at fixed 0.1-radian steps over
 * a fixed angle range.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.graphics.Path;

import com.syrira.syriraSDK.loyalty.model.Point;

import java.util.ArrayList;

public final class ArcPath {

    private float height;
    private float width;

    private Point center;

    /**
     * When true, x grows with cos(angle); when false, x is reflected about the centre. y is the
     * same in both cases.
     */
    private boolean mirrored;

    public ArcPath(float width, float height, Point center, boolean mirrored) {
        this.width = width;
        this.height = height;
        this.center = center;
        this.mirrored = mirrored;
    }

    /**
     * Returns the first step angle at which the summed chord length reaches the requested length,
     * so the result can overshoot by up to one step; a length of 0 or less returns 0. For example,
     * on a circle of radius 1 each step adds about 0.01, so a length of 1 gives an angle of about
     * 1.0.
     */
    public final float paramAtLength(float length) {
        Point point = pointAt(0.0F);
        float angle = 0.0F;
        float walked = 0.0F;
        while (walked < length) {
            Point previous = new Point();
            previous.setX(point.getX());
            previous.setY(point.getY());
            angle += 0.01F;
            point = pointAt(angle);
            walked += distance(point, previous);
        }
        return angle;
    }

    /**
     * Walks the curve exactly as paramAtLength does, but returns the point reached instead of the
     * angle.
     */
    public final Point pointAtLength(float length) {
        Point currentPoint = pointAt(0.0F);
        float angle = 0.0F;

        float walked = 0.0F;
        while (walked < length) {
            Point previous = new Point();
            previous.setX(currentPoint.getX());
            previous.setY(currentPoint.getY());
            angle += 0.01F;
            currentPoint = pointAt(angle);
            walked += distance(currentPoint, previous);
        }
        return currentPoint;
    }

    public static float distance(Point from, Point to) {
        // Plain Euclidean distance between the two points.
        return (float) Math.sqrt(Math.pow(to.getX() - from.getX(), 2.0D) + Math.pow(to.getY() - from.getY(), 2.0D));
    }

    /**
     * start and end are angles in radians. If end is not greater than start, the Path holds only
     * the moveTo.
     */
    public final Path toPath(float start, float end) {
        Path path = new Path();
        Point startPoint = pointAt(start);
        path.moveTo(startPoint.getX(), startPoint.getY());
        float segmentEnd = end;
        // Subdivide each segment until its midpoint lies close enough to the straight line
        while (true) {
            if (start >= segmentEnd) {
                return path;
            }
            Point segmentStart = pointAt(start);
            float midAngle = 0.5F * (start + segmentEnd);
            Point midPoint = pointAt(midAngle);
            Point segmentEndPoint = pointAt(segmentEnd);
            // The midAngle > start test stops the halving once float precision can no longer split
            // the interval, so the loop cannot spin forever.
            if ((Point.distanceOfPoint(midPoint, segmentEndPoint, segmentStart) > 0.5F) && (midAngle > start)) {
                segmentEnd = midAngle;
                continue;
            }
            // The accepted chord is emitted, then the next attempt starts again over the whole
            // remaining range up to end.
            path.lineTo(segmentEndPoint.getX(), segmentEndPoint.getY());
            start = segmentEnd;
            segmentEnd = end;
        }
    }

    public final Point pointAt(float angle) {
        float radiusX = this.width / 2.0F;
        float radiusY = this.height / 2.0F;
        Point point = new Point();

        if (mirrored)
        {
            point.setX(this.center.getX() +
                    radiusX * (float) Math.cos(angle));
        }
        else {
            point.setX(this.center.getX() -
                    radiusX * (float) Math.cos(angle));
        }
        // y always grows with sin(angle), whichever way x is mirrored.
        point.setY(this.center.getY() + radiusY * (float) Math.sin(angle));

        return point;
    }

    public final ArrayList<Point> samplePoints() {
        float radiusX;
        ArrayList<Point> arrayList = new ArrayList<>();
        // The bounds and step are fixed, so the number of points never depends on width, height or
        // centre, only their positions do.
        for (float angle = 4.3353977F; angle < 7.0685835F; angle += 0.1F) {
            Point point = new Point();
            radiusX = this.width / 2.0F;
            float radiusY = this.height / 2.0F;
            if (mirrored)
            {
                point.setX(this.center.getX() + radiusX * (float) Math.cos(angle));
            }
            else {
                point.setX(this.center.getX() - radiusX * (float) Math.cos(angle));
            }

            point.setY(this.center.getY() + radiusY * (float) Math.sin(angle));

            arrayList.add(point);
        }
        return arrayList;
    }
}

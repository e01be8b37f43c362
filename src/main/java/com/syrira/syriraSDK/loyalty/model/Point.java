/*
 * Stores a mutable float x/y pair, carries it through an Android Parcel, and measures how far a
 * point lies from a line.
 */
package com.syrira.syriraSDK.loyalty.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in view coordinates.
 */
public class Point implements Parcelable {

    /**
     * Rebuilds a point by reading x then y, the same order writeToParcel writes them; changing one
     * side alone would swap the coordinates.
     */
    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel in) {
            return new Point(in.readFloat(), in.readFloat());
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    private float x, y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * The distance of point from the line through a and b (from a when they coincide).
     */
    public static float distanceOfPoint(Point point, Point a, Point b) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float length = (float) Math.hypot(dx, dy);
        // A zero-length segment would divide by zero below, so the plain distance to a is returned
        // instead.
        if (length == 0) return (float) Math.hypot(point.x - a.x, point.y - a.y);
        // Cross-product form of the line distance; e.g. a=(0,0), b=(4,0), point=(1,3) gives
        // |0·1−4·3+4·0−0·0|/4 = 12/4 = 3.
        return Math.abs(dy * point.x - dx * point.y + b.x * a.y - b.y * a.x) / length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }
}

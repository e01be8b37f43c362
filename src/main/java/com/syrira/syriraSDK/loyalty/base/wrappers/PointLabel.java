/*
 * A Parcelable pair of a text label and a Point, which lets it travel in Bundles and Intents.
 * writeToParcel and the Parcel constructor must keep the same order: point first, then label.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrira.syriraSDK.loyalty.model.Point;

public final class PointLabel implements Parcelable {
    /**
     * Android uses this to rebuild instances and arrays when reading from a Parcel.
     */
    public static final Creator<PointLabel> CREATOR = new Creator<PointLabel>() {

        public final PointLabel createFromParcel(Parcel parcel) {
            return new PointLabel(parcel);
        }

        public final PointLabel[] newArray(int i) {
            return new PointLabel[i];
        }
    };
    Point point;

    String label;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.point, i);
        parcel.writeString(this.label);
    }

    protected PointLabel(Parcel parcel) {
        // The Point class loader is passed so that readParcelable can instantiate the nested
        // Parcelable; the reads mirror the write order.
        this.point = (Point) parcel.readParcelable(Point.class.getClassLoader());
        this.label = parcel.readString();
    }

    public PointLabel(String label, Point point) {
        this.label = label;
        this.point = point;
    }

    public PointLabel(){}
}

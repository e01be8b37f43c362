/*
 * Holds an x and y offset as doubles, filled from a Parcel, and hands them out narrowed to float.
 */
package com.syrira.syriraSDK.loyalty.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrira.syriraSDK.utils.json.annotation.Keep;

public class WPOffset implements Parcelable{

    @Keep
    public static final Creator<WPOffset> CREATOR = new Creator<WPOffset>() {
        @Override
        public WPOffset createFromParcel(Parcel in) {
            return new WPOffset(in);
        }

        @Override
        public WPOffset[] newArray(int size) {
            return new WPOffset[size];
        }
    };
    private double x,y;

    public WPOffset() {
    }

    /**
     * Reads x before y, matching the order writeToParcel writes them; swapping either side would
     * swap the axes.
     */
    protected WPOffset(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Narrows the stored double to float, so any precision beyond float's is lost.
     */
    public float getX() {
        return (float) x;
    }

    public float getY() {
        return (float) y;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }
}

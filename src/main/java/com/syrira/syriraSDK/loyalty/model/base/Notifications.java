/*
 * Carries a notification switch and a count, read from the JSON keys enabled and total, and lets
 * the pair travel as an Android Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: the flag first as a generic value, then the count as an int.
 */
package com.syrira.syriraSDK.loyalty.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.utils.json.annotation.JsonKey;
import com.syrira.syriraSDK.utils.json.annotation.Keep;

public class Notifications implements Parcelable{

    /**
     * The platform looks this field up by the name CREATOR to rebuild instances from a Parcel.
     */
    @Keep
    public static final Creator<Notifications> CREATOR = new Creator<Notifications>() {
        @Override
        public Notifications createFromParcel(Parcel in) {
            return new Notifications(in);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }
    };

    @JsonKey(value = "enabled")
    protected boolean enabled;

    @JsonKey(value = "total")
    protected int total;

    public Notifications() {
    }

    protected Notifications(Parcel in) {
        // Reads back the boxed Boolean that writeValue wrote and unboxes it; the int count
        // follows, matching the write order.
        enabled = ((Boolean) in.readValue(boolean.class.getClassLoader()));
        total = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getEnabled() {
        return enabled;
    }


    public int getTotal() {
        return total;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    @NonNull
    public String toString() {
        return "Notifications{" +
                "enabled=" + enabled +
                ", total=" + total +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(enabled);
        out.writeInt(total);
    }

    public Notifications(boolean enabled, int total) {
        setEnabled(enabled);
        setTotal(total);
    }
}

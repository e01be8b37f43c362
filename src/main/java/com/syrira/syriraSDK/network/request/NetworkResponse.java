/*
 * Holds the result of one HTTP call, its status code, response body and error text, and can be
 * written to and rebuilt from an Android Parcel. ApiRequest reads code and response on success,
 * and on error passes getError to its JSON error extraction.
 */
package com.syrira.syriraSDK.network.request;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.utils.json.annotation.Keep;

public final class NetworkResponse implements Parcelable {
    public int code;
    public String response;
    public String error;

    public NetworkResponse() {
    }

    public NetworkResponse(final int code, final String response) {
        this.code = code;
        this.response = response;
    }

    /**
     * A null error becomes an empty string, which extractErrorJson in ApiRequest cannot parse and
     * so answers with its fixed fallback message.
     */
    public final String getError() {
        return error == null ? "" : error;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public final String toString() {
        return "NetworkResponse{" +
                "code=" + code +
                ", response='" + response + '\'' +
                ", error='" + error + '\'' +
                '}';
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.response);
        dest.writeString(this.error);
    }

    /**
     * Android's Parcelable mechanism needs this public static CREATOR field to rebuild instances.
     */
    @Keep
    public static final Creator<NetworkResponse> CREATOR = new Creator<NetworkResponse>() {
        @Override
        public final NetworkResponse createFromParcel(final Parcel source) {
            return new NetworkResponse(source);
        }

        @Override
        public final NetworkResponse[] newArray(final int size) {
            return new NetworkResponse[size];
        }
    };

    /**
     * Reads code, response and error in the same order writeToParcel writes them, so both must
     * change together.
     */
    protected NetworkResponse(final Parcel in) {
        this.code = in.readInt();
        this.response = in.readString();
        this.error = in.readString();
    }
}

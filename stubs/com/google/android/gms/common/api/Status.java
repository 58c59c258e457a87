// Stand-in for Play services' Status (common.api): a status code, parcelable as the SMS retriever's extra.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** getStatusCode(). */
    public int e() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
        dest.writeString(mStatusMessage);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), in.readString());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).mStatusCode == mStatusCode
                && (mStatusMessage == null ? ((Status) o).mStatusMessage == null : mStatusMessage.equals(((Status) o).mStatusMessage));
    }

    @Override
    public int hashCode() {
        return 31 * mStatusCode + (mStatusMessage == null ? 0 : mStatusMessage.hashCode());
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
    }
}

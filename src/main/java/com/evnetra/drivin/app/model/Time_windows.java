/*
 * Carries a start and an end string between screens and storage: Jackson reads it from JSON and
 * skips keys it does not know, Android moves it between components through CREATOR and the Parcel
 * constructor, and Java serialization can store it as well.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One time window of an address, start and end as "HH:mm". The field names are the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Time_windows implements Parcelable, Serializable {
    private String start;
    private String end;

    public Time_windows() {
    }

    /**
     * Reads start and then end, the same order writeToParcel writes them; changing the order on
     * only one side swaps the two values.
     */
    protected Time_windows(Parcel in) {
        start = in.readString();
        end = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start);
        dest.writeString(end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Time_windows> CREATOR = new Creator<Time_windows>() {
        @Override
        public Time_windows createFromParcel(Parcel in) {
            return new Time_windows(in);
        }

        @Override
        public Time_windows[] newArray(int size) {
            return new Time_windows[size];
        }
    };

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}

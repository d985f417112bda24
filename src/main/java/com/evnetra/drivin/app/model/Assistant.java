/*
 * Carries an assistant's email and full name through JSON parsing, Java serialization and Android
 * parcels. Jackson builds it with the no-argument constructor, and code that already has both
 * values uses the two-argument one. The Parcel constructor reads the two strings in the order
 * writeToParcel writes them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An assistant of a route. The field names are the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Assistant implements Parcelable, Serializable {
    private String email;
    private String full_name;

    public Assistant() {
    }

    /**
     * full_name may be null when only the email is known.
     */
    public Assistant(String email, String full_name) {
        this.email = email;
        this.full_name = full_name;
    }

    protected Assistant(Parcel in) {
        // email is read first and full_name second, matching writeToParcel; either one may come
        // back null.
        email = in.readString();
        full_name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(full_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild an Assistant, or an array of them, from a
     * Parcel.
     */
    public static final Creator<Assistant> CREATOR = new Creator<Assistant>() {
        @Override
        public Assistant createFromParcel(Parcel in) {
            return new Assistant(in);
        }

        @Override
        public Assistant[] newArray(int size) {
            return new Assistant[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public String getFull_name() {
        return full_name;
    }
}

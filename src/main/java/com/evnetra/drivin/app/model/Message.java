/*
 * Holds a driver message's title, text and creation time as received, and lets the message travel
 * between screens as a Parcelable. Jackson creates it through the empty constructor and skips
 * unknown keys. The three strings keep the JSON values unchanged, including created_at, which is
 * not parsed here. The Parcel constructor reads the strings in the order writeToParcel writes
 * them.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A message for the driver, sent in the "messages" array of the scenarios answer. created_at is
 * UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". The field names are the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Parcelable {
    private String title;
    private String message;
    private String created_at;

    public Message() {
    }

    protected Message(Parcel in) {
        // The reads follow writeToParcel: title, then message, then created_at.
        title = in.readString();
        message = in.readString();
        created_at = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(created_at);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the raw timestamp text; turning it into a date requires the UTC pattern given above.
     */
    public String getCreated_at() {
        return created_at;
    }
}

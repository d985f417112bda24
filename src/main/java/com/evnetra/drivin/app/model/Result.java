/*
 * Holds one entry of a result set: its id, current and original position, delivery time in raw and
 * human-readable text, and the Orden it refers to. Jackson fills it from JSON, binding the nested
 * object under the key order to the Orden. For Android Parcels, the constructor and writeToParcel
 * use the same field order, and the Orden is written and read as a nested Parcelable.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result implements Parcelable, Serializable {
    /**
     * The id is text here, unlike the int ids of the other model types.
     */
    private String mId;
    private int mPosition;
    private String mDelivery_time;
    private String mDelivery_time_human;
    /**
     * A nested Parcelable that may be null; writeParcelable and readParcelable carry null through
     * as null.
     */
    private Orden mOrden;
    /**
     * Kept apart from mPosition, with its own JSON key original_position, so both numbers travel
     * together.
     */
    private int mOriginalPosition;

    public Result() {
    }

    public Result(Parcel in) {
        mId = in.readString();
        mPosition = in.readInt();
        mDelivery_time = in.readString();
        mDelivery_time_human = in.readString();
        // Orden's class loader lets readParcelable find the nested type's CREATOR.
        mOrden = in.readParcelable(Orden.class.getClassLoader());
        // Read last because writeToParcel writes it after the Orden.
        mOriginalPosition = in.readInt();
    }

    /**
     * @return The id
     */
    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /**
     * @param id The id
     */
    @JsonProperty("id")
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @return The position
     */
    @JsonProperty("position")
    public int getPosition() {
        return mPosition;
    }

    /**
     * @param position The position
     */
    @JsonProperty("position")
    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * @return The Original_position
     */
    @JsonProperty("original_position")
    public int getOriginalPosition() {
        return mOriginalPosition;
    }

    /**
     * @param originalPosition The Original_position
     */
    @JsonProperty("original_position")
    public void setOriginalPosition(int originalPosition) {
        mOriginalPosition = originalPosition;
    }

    /**
     * @return The delivery_time
     */
    @JsonProperty("delivery_time")
    public String getDelivery_time() {
        return mDelivery_time;
    }

    /**
     * @param delivery_time The delivery_time
     */
    @JsonProperty("delivery_time")
    public void setDelivery_time(String delivery_time) {
        mDelivery_time = delivery_time;
    }

    /**
     * @return The delivery_time_human
     */
    @JsonProperty("delivery_time_human")
    public String getDelivery_time_human() {
        return mDelivery_time_human;
    }

    /**
     * @param delivery_time_human The delivery_time_human
     */
    @JsonProperty("delivery_time_human")
    public void setDelivery_time_human(String delivery_time_human) {
        mDelivery_time_human = delivery_time_human;
    }

    /**
     * @return The orden
     */
    @JsonProperty("order")
    public Orden getOrden() {
        // The JSON key is order, while the Java name is Orden.
        return mOrden;
    }

    /**
     * @param orden The orden
     */
    @JsonProperty("order")
    public void setOrden(Orden orden) {
        mOrden = orden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mPosition);
        dest.writeString(mDelivery_time);
        dest.writeString(mDelivery_time_human);
        // The flags are passed on so the nested Orden is written under the same conditions as this
        // entry.
        dest.writeParcelable(mOrden, flags);
        dest.writeInt(mOriginalPosition);
    }

    /**
     * Android calls this to rebuild a Result, or to size an array of them, when unpacking a
     * Parcel.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}

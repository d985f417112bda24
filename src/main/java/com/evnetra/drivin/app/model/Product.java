/*
 * Holds one product line as a bean that Jackson fills from JSON and that Android passes between
 * components as a Parcel or as a serialized Java object. JSON keys bind through the @JsonProperty
 * accessors. The Parcel constructor and writeToParcel handle the same seventeen fields in the same
 * order, so a new field must go into both methods at the same position. A null reason id and a
 * null edit timestamp each get a substitute value, one on the Parcel path and one on read.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Jackson skips JSON keys that match no property here instead of throwing during deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Parcelable, Serializable {
    private int mId;
    private String mDescription;
    private String mCode;
    private double mUnits;
    private double mDelivered_units;
    /**
     * Whole-number counters, unlike the double units and delivered units above; each has its own
     * JSON key, units_1 to units_3.
     */
    private int mUnits_1;
    private int mUnits_2;
    private int mUnits_3;
    private int mStatus_id;
    private boolean mHasImages;
    /**
     * Boxed so that "no reason" can be null; the Parcel form stores that case as 0.
     */
    private Integer mReasonId;
    /**
     * Holds only what was set or parsed; reads go through getEditedTimestamp, which substitutes
     * the current time when this is null.
     */
    private String mEditedTimestamp;

    /**
     * These five string fields have no Jackson annotations, so they reach JSON only through the
     * mapper's default accessor naming.
     */
    private String input_app_1;
    private String input_app_2;
    private String custom_1;
    private String custom_2;
    private String custom_3;


    /**
     * Jackson needs a no-argument constructor: it builds the object empty and then calls the
     * setters.
     */
    public Product() {
    }

    /**
     * Each read must match writeToParcel in type and position; one mismatch shifts every later
     * value and corrupts the rest of the object.
     */
    public Product(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
        mCode = in.readString();
        mUnits = in.readDouble();
        mDelivered_units = in.readDouble();
        mUnits_1 = in.readInt();
        mUnits_2 = in.readInt();
        mUnits_3 = in.readInt();
        mStatus_id = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false.
        mHasImages = in.readByte() != 0;
        // 0 stands for "no reason"
        final int id = in.readInt();
        // Because null is written as 0, a real reason id of 0 also comes back as null: writing 7
        // reads back 7, but writing 0 or null both read back null.
        mReasonId = id == 0 ? null : id;
        mEditedTimestamp = in.readString();
        input_app_1 = in.readString();
        input_app_2 = in.readString();
        custom_1 = in.readString();
        custom_2 = in.readString();
        custom_3 = in.readString();

    }

    /**
     * Android calls this to rebuild a Product, or to size an array of them, when unpacking a
     * Parcel.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
        dest.writeString(mCode);
        dest.writeDouble(mUnits);
        dest.writeDouble(mDelivered_units);
        dest.writeInt(mUnits_1);
        dest.writeInt(mUnits_2);
        dest.writeInt(mUnits_3);
        dest.writeInt(mStatus_id);
        dest.writeByte((byte) (mHasImages ? 1 : 0));
        // A Parcel int can't hold null, so a missing reason is written as 0.
        dest.writeInt(mReasonId == null ? 0 : mReasonId);
        dest.writeString(mEditedTimestamp);
        dest.writeString(input_app_1);
        dest.writeString(input_app_2);
        dest.writeString(custom_1);
        dest.writeString(custom_2);
        dest.writeString(custom_3);
    }

    /**
     * @return The editedTimestamp
     */
    @JsonProperty("edited_timestamp")
    public String getEditedTimestamp() {
        // When no timestamp is set, each call returns the current time as epoch milliseconds in
        // decimal text, so two calls can differ, and Jackson writes that live time when
        // serializing. The GMT zone does not change the millisecond count.
        return mEditedTimestamp == null ? String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()) : mEditedTimestamp;
    }

    /**
     * @param editedTimestamp The editedTimestamp
     */
    @JsonProperty("edited_timestamp")
    public void setEditedTimestamp(String editedTimestamp) {
        mEditedTimestamp = editedTimestamp;
    }

    /**
     * @return The id
     */
    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    /**
     * @param id The id
     */
    @JsonProperty("id")
    public void setId(int id) {
        this.mId = id;
    }

    /**
     * @return The description
     */
    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The description
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * @return The code
     */
    @JsonProperty("code")
    public String getCode() {
        return mCode;
    }

    /**
     * @param code The code
     */
    @JsonProperty("code")
    public void setCode(String code) {
        this.mCode = code;
    }

    /**
     * @return The units
     */
    @JsonProperty("units")
    public double getUnits() {
        return mUnits;
    }

    /**
     * @param units The units
     */
    @JsonProperty("units")
    public void setUnits(double units) {
        this.mUnits = units;
    }

    /**
     * @return The delivered_units
     */
    @JsonProperty("delivered_units")
    public double getDelivered_units() {
        return mDelivered_units;
    }

    /**
     * @param delivered_units The Delivered Units
     */
    @JsonProperty("delivered_units")
    public void setDelivered_units(double delivered_units) {
        mDelivered_units = delivered_units;
    }

    /**
     * @return The units_1
     */
    @JsonProperty("units_1")
    public int getUnits_1() {
        return mUnits_1;
    }

    /**
     * @param units_1 The units_1
     */
    @JsonProperty("units_1")
    public void setUnits_1(int units_1) {
        this.mUnits_1 = units_1;
    }

    /**
     * @return The units_2
     */
    @JsonProperty("units_2")
    public int getUnits_2() {
        return mUnits_2;
    }

    /**
     * @param units_2 The units_2
     */
    @JsonProperty("units_2")
    public void setUnits_2(int units_2) {
        this.mUnits_2 = units_2;
    }

    /**
     * @return The units_3
     */
    @JsonProperty("units_3")
    public int getUnits_3() {
        return mUnits_3;
    }

    /**
     * @param units_3 The units_3
     */
    @JsonProperty("units_3")
    public void setUnits_3(int units_3) {
        this.mUnits_3 = units_3;
    }

    /**
     * @return The status_id (status de item)
     */
    @JsonProperty("item_status_id")
    public int getStatus_id() {
        // Bound to the JSON key item_status_id, not status_id, in both directions.
        return mStatus_id;
    }

    /**
     * @param status_id The status_id (status de item)
     */
    @JsonProperty("item_status_id")
    public void setStatus_id(int status_id) {
        this.mStatus_id = status_id;
    }

    @JsonProperty("has_images")
    public void setHasImages(boolean b) {
        // JSON has_images binds to this flag through both accessors.
        mHasImages = b;
    }

    @JsonProperty("has_images")
    public boolean getHasImages() {
        return mHasImages;
    }

    @JsonProperty("reason_id")
    public void setReasonId(Integer r) {
        // A JSON reason_id that is absent or null stays null here, which the boxed type allows and
        // an int would turn into 0.
        mReasonId = r;
    }

    @JsonProperty("reason_id")
    public Integer getReasonId() {
        return mReasonId;
    }

    public String getInput_app_1() {
        // Has no annotation; the value is null until set.
        return input_app_1;
    }

    public void setInput_app_1(String input_app_1) {
        this.input_app_1 = input_app_1;
    }

    public String getInput_app_2() {
        return input_app_2;
    }

    public void setInput_app_2(String input_app_2) {
        this.input_app_2 = input_app_2;
    }

    public String getCustom_1() {
        return custom_1;
    }

    public void setCustom_1(String custom_1) {
        this.custom_1 = custom_1;
    }

    public String getCustom_2() {
        return custom_2;
    }

    public void setCustom_2(String custom_2) {
        this.custom_2 = custom_2;
    }

    public String getCustom_3() {
        return custom_3;
    }

    public void setCustom_3(String custom_3) {
        this.custom_3 = custom_3;
    }
}

/*
 * Represents one pickup: an optional id, description and code, loaded and expected unit counts,
 * two app inputs, custom fields, a status id and a load timestamp. Jackson maps most fields from
 * their accessor names; the exception is loaded_at, which is read and written under the
 * edited_timestamp key. For parceling, a null id is encoded as the int -1 and decoded back through
 * getIntegerNullableValue. The Parcel constructor and writeToParcel must keep all fourteen fields
 * in the same order.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinPickup implements Parcelable, Serializable {

    /**
     * Of the numeric fields only id is an Integer and can be null; the rest are primitives that
     * default to 0 when the JSON omits them.
     */
    private Integer id;
    private String description;
    private String code;
    private int loaded_units;
    private int units;
    private int units_1;
    private int units_2;
    private int units_3;
    private String input_app_1;
    private String input_app_2;
    private String custom_1;
    private String custom_2;
    private int pickup_status_id;
    /**
     * The timestamp is kept as the raw string from JSON or the parcel, with no parsing.
     */
    private String loaded_at;

    public DrivinPickup() {
    }

    protected DrivinPickup(Parcel in) {
        // The first int is the id, with -1 standing for null.
        id = getIntegerNullableValue(in.readInt());
        description = in.readString();
        code = in.readString();
        loaded_units = in.readInt();
        units = in.readInt();
        units_1 = in.readInt();
        units_2 = in.readInt();
        units_3 = in.readInt();
        input_app_1 = in.readString();
        input_app_2 = in.readString();
        custom_1 = in.readString();
        custom_2 = in.readString();
        pickup_status_id = in.readInt();
        loaded_at = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeInt needs a primitive, so a null id is written as -1. A real id of -1 would
        // therefore come back as null.
        dest.writeInt(id == null ? -1 : id);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeInt(loaded_units);
        dest.writeInt(units);
        dest.writeInt(units_1);
        dest.writeInt(units_2);
        dest.writeInt(units_3);
        dest.writeString(input_app_1);
        dest.writeString(input_app_2);
        dest.writeString(custom_1);
        dest.writeString(custom_2);
        dest.writeInt(pickup_status_id);
        dest.writeString(loaded_at);
    }

    /**
     * Maps the -1 marker back to null and boxes any other value. For example, 17 gives 17 and -1
     * gives null.
     */
    private Integer getIntegerNullableValue(int value) {
        return value == -1 ? null : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a parcel, through the
     * protected constructor.
     */
    public static final Creator<DrivinPickup> CREATOR = new Creator<DrivinPickup>() {
        @Override
        public DrivinPickup createFromParcel(Parcel in) {
            return new DrivinPickup(in);
        }

        @Override
        public DrivinPickup[] newArray(int size) {
            return new DrivinPickup[size];
        }
    };

    public Integer getId() {
        return id;
    }

    /**
     * Accepts null, which writeToParcel then stores as -1.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLoaded_units() {
        return loaded_units;
    }

    public void setLoaded_units(int loaded_units) {
        this.loaded_units = loaded_units;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public int getUnits_1() {
        return units_1;
    }

    public void setUnits_1(int units_1) {
        this.units_1 = units_1;
    }

    public int getUnits_2() {
        return units_2;
    }

    public void setUnits_2(int units_2) {
        this.units_2 = units_2;
    }

    public int getUnits_3() {
        return units_3;
    }

    public void setUnits_3(int units_3) {
        this.units_3 = units_3;
    }

    public String getInput_app_1() {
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

    public int getPickup_status_id() {
        return pickup_status_id;
    }

    public void setPickup_status_id(int pickup_status_id) {
        this.pickup_status_id = pickup_status_id;
    }

    /**
     * In JSON, loaded_at appears under edited_timestamp rather than its own name. The getter and
     * setter carry the same key so that reading and writing agree.
     */
    @JsonProperty("edited_timestamp")
    public String getLoaded_at() {
        return loaded_at;
    }

    @JsonProperty("edited_timestamp")
    public void setLoaded_at(String loaded_at) {
        this.loaded_at = loaded_at;
    }
}

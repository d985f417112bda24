/*
 * Describes one kind of event, with its id, name, subtype, flags and custom fields. It is filled
 * from JSON by Jackson and passed between components as a Parcelable. The string constants are
 * fixed event codes kept in one place. Two of the Boolean fields can be unset, and the parcel code
 * keeps that third state through a -1 marker that getBooleanNullableValue turns back into null.
 * getButton falls back to the unique flag when no button value was given.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventType implements Serializable, Parcelable {
    /**
     * Each string code is kept in a single constant so comparisons use one spelling. None is
     * referenced inside this class.
     */
    public static final String NEAR_LOCATION_EVENT = "near_to_location";
    public static final String RECALCULATE_LOCATION_EVENT = "recalculate";
    public static final String AUTO_START_TRIP_EVENT = "automatic_trip_start";
    public static final String ALWAYS = "always";
    public static final String ON_ROUTE = "on_route";
    public static final String ON_CLIENT = "on_client";
    public static final String BETWEEN_TRIPS = "between_trips";

    public static final String BOOT_EVENT = "boot";
    public static final String AIRPLANE_MODE = "airplane_mode";
    public static final String BEFORE_START_ROUTE = "before_start_route";
    public static final String AFTER_END_ROUTE = "after_end_route";

    private int mId;
    private String mName;
    private String timestamp;
    private String event_sub_type_id;
    private String event_sub_type_name;
    private boolean unique;
    private boolean recalculate_eta;
    /**
     * requires_images, button and requires_video are wrapper Booleans so they can be null, meaning
     * not provided, as opposed to false.
     */
    private Boolean requires_images;
    private ArrayList<CustomField> custom_fields;
    private Boolean button;
    private boolean required;
    private Boolean requires_video;
    private int supplier_id;

    public EventType() {
    }

    /**
     * mId is a primitive, so the boxed result is never null. An unset id comes back as 0.
     */
    @JsonProperty("id")
    public Integer getId() {
        return mId;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("name")
    public void setName(String name) {
        mName = name;
    }


    public String getEvent_sub_type_name() {
        return event_sub_type_name;
    }

    public void setEvent_sub_type_name(String event_sub_type_name) {
        this.event_sub_type_name = event_sub_type_name;
    }


    public String getEvent_sub_type_id() {
        return event_sub_type_id;
    }

    public void setEvent_sub_type_id(String event_sub_type_id) {
        this.event_sub_type_id = event_sub_type_id;
    }

    @JsonIgnore
    public String getTimestamp() {
        return timestamp;
    }

    @JsonIgnore
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isRecalculate_eta() {
        return recalculate_eta;
    }

    public void setRecalculate_eta(boolean recalculate_eta) {
        this.recalculate_eta = recalculate_eta;
    }

    public Boolean isRequires_images() {
        return requires_images;
    }

    public void setRequires_images(Boolean requires_images) {
        this.requires_images = requires_images;
    }

    public ArrayList<CustomField> getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(ArrayList<CustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    /**
     * When button was never set, the unique flag stands in for it. For example, button null with
     * unique true returns true, while an explicit button false returns false whatever unique is.
     */
    public Boolean getButton() {
        return (button == null) ? unique : button;
    }

    public void setButton(Boolean button) {
        this.button = button;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Boolean getRequires_video() {
        return requires_video;
    }

    public void setRequires_video(Boolean requires_video) {
        this.requires_video = requires_video;
    }

    public int getSupplier_id() {
        return supplier_id;
    }

    public void setSupplier_id(int supplier_id) {
        this.supplier_id = supplier_id;
    }

    //region Parcelabe
    protected EventType(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        event_sub_type_id = in.readString();
        event_sub_type_name = in.readString();
        unique = in.readByte() != 0;
        recalculate_eta = in.readByte() != 0;
        this.requires_images = getBooleanNullableValue(in.readInt());
        // The class loader lets the list elements be rebuilt as CustomField. The cast is unchecked
        // because readArrayList returns a raw list.
        this.custom_fields = (ArrayList<CustomField>) in.readArrayList(CustomField.class.getClassLoader());
        this.button = getBooleanNullableValue(in.readInt());
        this.supplier_id = in.readInt();
    }

    /**
     * Decodes the tri-state int written for nullable Booleans: -1 gives null, 1 gives true and 0
     * gives false. Any other value, such as 2, also falls through to null.
     */
    private Boolean getBooleanNullableValue(int value) {
        switch (value) {
            case -1:
                return null;
            case 1:
                return true;
            case 0:
                return false;
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(event_sub_type_id);
        dest.writeString(event_sub_type_name);
        dest.writeInt(this.unique ? 1 : 0);
        dest.writeInt(this.recalculate_eta ? 1 : 0);

        // Writing -1 for null lets the reader restore null instead of collapsing it to false. This
        // must stay in step with getBooleanNullableValue.
        if (this.requires_images == null)
            dest.writeInt(-1);
        else
            dest.writeInt(this.requires_images ? 1 : 0);

        // writeList stores each element through Parcel.writeValue, so the CustomField objects must
        // be a type Parcel can write.
        dest.writeList(this.custom_fields);

        if (this.button == null)
            dest.writeInt(-1);
        else
            dest.writeInt(this.button ? 1 : 0);

        // supplier_id is written last, so it must stay the last value read in the Parcel
        // constructor.
        dest.writeInt(this.supplier_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventType> CREATOR = new Creator<EventType>() {
        @Override
        public EventType createFromParcel(Parcel in) {
            return new EventType(in);
        }

        @Override
        public EventType[] newArray(int size) {
            return new EventType[size];
        }
    };
    //endregion
}

package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A custom field of an address, reason or event type. The field names are the JSON keys, for
 * Jackson and for the Gson copies kept in Realm and in the events table. The Parcel constructor
 * and writeToParcel must keep the same field order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomField implements Parcelable, Serializable {
    private int id;
    private String title;
    private String value;
    private boolean required;
    private String data_type;
    private boolean caps;
    /**
     * The order statuses for which a required field must be filled.
     */
    private ArrayList<CustomFieldType> custom_field_types;
    /**
     * Set on the device by RouteUtils from the statuses and reasons of the visit's orders; not
     * sent by the server.
     */
    private boolean required_by_status;

    public CustomField() {
    }

    protected CustomField(Parcel in) {
        id = in.readInt();
        title = in.readString();
        value = in.readString();
        required = in.readByte() != 0;
        data_type = in.readString();
        caps = in.readByte() != 0;
        custom_field_types = in.readArrayList(CustomFieldType.class.getClassLoader());
        required_by_status = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(value);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(data_type);
        dest.writeByte((byte) (caps ? 1 : 0));
        dest.writeList(custom_field_types);
        dest.writeByte((byte) (required_by_status ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * "image", "document", or anything else for text.
     */
    public String getData_type() {
        return data_type;
    }

    /**
     * True when the typed value is to be entered in capital letters.
     */
    public boolean getCaps() {
        return caps;
    }

    /**
     * Never null; a field without statuses gives an empty list.
     */
    public ArrayList<CustomFieldType> getCustom_field_types() {
        return custom_field_types == null ? new ArrayList<CustomFieldType>() : custom_field_types;
    }

    @JsonIgnore
    public boolean isRequired_by_status() {
        return required_by_status;
    }

    @JsonIgnore
    public void setRequired_by_status(boolean required_by_status) {
        this.required_by_status = required_by_status;
    }
}

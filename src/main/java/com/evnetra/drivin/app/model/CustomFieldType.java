/*
 * Pairs a string code with an integer id for a custom field type. Jackson reads it from JSON and
 * skips unknown keys, and it moves between Android components as a Parcelable or Serializable.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldType implements Parcelable, Serializable {
    private String code;
    private int id;
    public CustomFieldType() {
    }

    /**
     * Reads code before id, the same order writeToParcel writes them. If one side were reordered,
     * the other side would read the int where it expects the string.
     */
    protected CustomFieldType(Parcel in) {
        code = in.readString();
        id = in.readInt();
    }

    public static final Creator<CustomFieldType> CREATOR = new Creator<CustomFieldType>() {
        @Override
        public CustomFieldType createFromParcel(Parcel in) {
            return new CustomFieldType(in);
        }

        @Override
        public CustomFieldType[] newArray(int size) {
            return new CustomFieldType[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(id);
    }
}

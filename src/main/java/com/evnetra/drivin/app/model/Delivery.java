/*
 * Describes a delivery point: a name, a first address line, a description and coordinates. Jackson
 * maps these to the keys address_name, address_1, description, lat and lng. The point moves
 * between Android components as a Parcelable or Serializable, and the Parcel constructor and
 * writeToParcel handle the five fields in the same order.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery implements Parcelable,Serializable {
    /**
     * mClientName is the field behind the address_name JSON key, through getAddressName and
     * setAddressName.
     */
    private String mClientName;
    private String mAddress1;
    private String mDescription;
    /**
     * The coordinates are primitives, so a lat or lng missing from the JSON leaves 0.0.
     */
    private double mLat;
    private double mLng;
    public Delivery() {
    }

    /**
     * The strings are read first and then the two doubles, in the order writeToParcel writes them.
     */
    public Delivery(Parcel incomingData) {
        mClientName = incomingData.readString();
        mAddress1  = incomingData.readString();
        mDescription = incomingData.readString();
        mLat = incomingData.readDouble();
        mLng = incomingData.readDouble();
    }

    @JsonProperty("address_name")
    public String getAddressName() {
        return mClientName;
    }

    /**
     * Boxes the primitive field, so both coordinate getters always return a non-null Double.
     */
    @JsonProperty("lat")
    public Double getLat() {
        return mLat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return mLng;
    }

    @JsonProperty("address_1")
    public String getAdrress1() {
        return mAddress1;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("address_name")
    public void setAddressName(String addressName) {
        mClientName = addressName;
    }

    @JsonProperty("lat")
    public void setLat(double latitude) {
        mLat = latitude;
    }

    @JsonProperty("lng")
    public void setLng(double longitude) {
        mLng = longitude;
    }

    @JsonProperty("address_1")
    public void setAdrress1(String address1) {
        mAddress1 = address1;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mClientName);
        dest.writeString(mAddress1);
        dest.writeString(mDescription);
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a parcel, through the Parcel
     * constructor.
     */
    public static final Creator<Delivery> CREATOR = new Creator<Delivery>() {
        @Override
        public Delivery createFromParcel(Parcel source) {
            return new Delivery(source);
        }

        @Override
        public Delivery[] newArray(int size) {
            return new Delivery[size];
        }
    };
}

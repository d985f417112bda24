/*
 * Carries a vehicle record, with its plate, organization, a user's email, name and id, assistant
 * and chat flags and the organization's country. Jackson maps it from JSON, and Android passes it
 * between components as a Parcelable or Serializable. The Parcel constructor and writeToParcel
 * handle fields positionally in the same sequence. Only id, plate, organization_id and user_id are
 * named through @JsonProperty; email, full name, the flags and the country take their keys from
 * their accessor names.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Extra JSON keys are ignored instead of causing a deserialization error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Vehicle implements Parcelable, Serializable {

    /**
     * Rebuilds a Vehicle from a Parcel through the protected constructor; newArray returns an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel source) {
            return new Vehicle(source);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
    /**
     * The vehicle id is bound to the JSON key id, not vehicle_id.
     */
    private int mVehicleId;
    private String mLicensePlate;
    private int mOrganizationId;
    private String mEmail;
    private String mFullName;
    private int mUserId;
    private boolean is_assistant;
    private boolean has_chat;
    private String organization_country;

    /**
     * Empty constructor that Jackson uses to instantiate before applying setters.
     */
    public Vehicle() {

    }

    /**
     * Protected, so callers outside the package and subclasses obtain parcelled instances through
     * CREATOR; values are read in writeToParcel's sequence, and a nonzero byte becomes true.
     */
    protected Vehicle(Parcel in) {
        mVehicleId = in.readInt();
        mLicensePlate = in.readString();
        mOrganizationId = in.readInt();
        mEmail = in.readString();
        mFullName = in.readString();
        mUserId = in.readInt();
        is_assistant = in.readByte() != 0;
        has_chat = in.readByte() != 0;
        organization_country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVehicleId);
        dest.writeString(mLicensePlate);
        dest.writeInt(mOrganizationId);
        dest.writeString(mEmail);
        dest.writeString(mFullName);
        dest.writeInt(mUserId);
        dest.writeInt((is_assistant)? 1 : 0);
        dest.writeInt((has_chat)? 1 : 0);
        dest.writeString(organization_country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty("id")
    public int getVehicleId() {
        return mVehicleId;
    }

    @JsonProperty("id")
    public void setVehicleId(int id) {
        this.mVehicleId = id;
    }

    @JsonProperty("plate")
    public String getLicensePlate() {
        return mLicensePlate;
    }

    @JsonProperty("plate")
    public void setLicensePlate(String licensePlate) {
        this.mLicensePlate = licensePlate;
    }

    @JsonProperty("organization_id")
    public int getOrganizationId() {
        return mOrganizationId;
    }

    @JsonProperty("organization_id")
    public void setOrganizationId(int organizationId) {
        this.mOrganizationId = organizationId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String mFullName) {
        this.mFullName = mFullName;
    }

    @JsonProperty("user_id")
    public int getmUserId() {
        return mUserId;
    }

    public void setmUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    @Override
    public String toString() {
        return mLicensePlate;
    }

    public boolean isIs_assistant() {
        return is_assistant;
    }

    public void setIs_assistant(boolean is_assistant) {
        this.is_assistant = is_assistant;
    }

    public boolean isHas_chat() {
        return has_chat;
    }

    public void setHas_chat(boolean has_chat) {
        this.has_chat = has_chat;
    }

    public String getOrganization_country() {
        return organization_country;
    }

    public void setOrganization_country(String organization_country) {
        this.organization_country = organization_country;
    }
}

/*
 * Holds one scenario record as a plain data object that Jackson maps to and from JSON under
 * snake_case keys, and that Android can pass between components as a Parcelable or as a Java
 * Serializable. The Parcel constructor and writeToParcel walk the fields in the same sequence, so
 * adding, removing or moving a field means editing both together. The five fields near the end
 * have accessors without @JsonProperty, so Jackson names them from the accessor names. isOldPlan
 * holds the only logic, comparing the stored deploy date with the current day.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra keys in the input do
 * not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Scenario implements Parcelable, Serializable {

    /**
     * Android calls this creator to rebuild a Scenario from a Parcel through the Parcel
     * constructor; newArray only allocates a typed array whose slots are all null.
     */
    public static final Parcelable.Creator<Scenario> CREATOR
            = new Parcelable.Creator<Scenario>() {
        public Scenario createFromParcel(Parcel in) {
            return new Scenario(in);
        }

        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };
    /**
     * The m-prefixed fields are exposed to Jackson through annotated accessors; dates and times
     * stay raw strings, and nothing in this class parses them.
     */
    private int mId;
    private String mToken;
    private int mSchema_id;
    private int mDeposit_id;
    private String mDescription;
    private String mStart_time;
    private String mEnd_time;
    private String mDeploy_date;
    private int mService_time;
    private String mMessage;
    private String mFleet_name;
    private String mPercentage;
    private int mReoptimization;
    /**
     * Stored as a boolean but exposed as 1 or 0 by getGrouped, so the JSON output carries it as a
     * number.
     */
    private boolean mGrouped;
    private String mCreated_at;
    private String mUpdated_at;
    private boolean mIsFinished;

    private int vehicle_id;
    private String vehicle_code;
    private int route_id;

    private boolean return_trip;
    private boolean multiple_trips;
    private boolean is_started;
    private boolean no_deposit;

    /**
     * No-argument constructor that lets Jackson create an instance before it calls the annotated
     * setters.
     */
    public Scenario() {
    }

    /**
     * Builds a minimal scenario with only id and description set; every other field keeps its
     * default of 0, false or null.
     */
    public Scenario(int id, String description) {
        this.mId = id;
        this.mDescription = description;
    }

    /**
     * Reads positionally in the same sequence writeToParcel writes, with no keys, so the two must
     * change together; each boolean is taken as true when the byte read is nonzero.
     */
    public Scenario(Parcel in) {
        mId = in.readInt();
        mToken = in.readString();
        mSchema_id = in.readInt();
        mDeposit_id = in.readInt();
        mDescription = in.readString();
        mStart_time = in.readString();
        mEnd_time = in.readString();
        mDeploy_date = in.readString();
        return_trip = in.readByte() != 0;
        multiple_trips = in.readByte() != 0;
        mService_time = in.readInt();
        mMessage = in.readString();
        mFleet_name = in.readString();
        mPercentage = in.readString();
        mReoptimization = in.readInt();
        mGrouped = in.readByte() != 0;
        mCreated_at = in.readString();
        mUpdated_at = in.readString();
        mIsFinished = in.readByte() != 0;
        vehicle_id = in.readInt();
        vehicle_code = in.readString();
        route_id = in.readInt();
        is_started = in.readByte() != 0;
        no_deposit = in.readByte() != 0;
    }

    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.mId = id;
    }

    @JsonProperty("token")
    public String getToken() {
        return mToken;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        this.mToken = token;
    }

    @JsonProperty("schema_id")
    public int getSchema_id() {
        return mSchema_id;
    }

    @JsonProperty("schema_id")
    public void setSchema_id(int schema_id) {
        this.mSchema_id = schema_id;
    }

    @JsonProperty("deposit_id")
    public int getDeposit_id() {
        return mDeposit_id;
    }

    @JsonProperty("deposit_id")
    public void setDeposit_id(int deposit_id) {
        this.mDeposit_id = deposit_id;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.mDescription = description;
    }

    @JsonProperty("start_time")
    public String getStart_time() {
        return mStart_time;
    }

    @JsonProperty("start_time")
    public void setStart_time(String mStart_time) {
        this.mStart_time = mStart_time;
    }

    @JsonProperty("end_time")
    public String getEnd_time() {
        return mEnd_time;
    }

    @JsonProperty("end_time")
    public void setEnd_time(String end_time) {
        this.mEnd_time = end_time;
    }

    @JsonProperty("deploy_date")
    public String getDeploy_date() {
        return mDeploy_date;
    }

    @JsonProperty("deploy_date")
    public void setDeploy_date(String deploy_date) {
        this.mDeploy_date = deploy_date;
    }

    @JsonProperty("return_trip")
    public boolean getReturn_trip() {
        return return_trip;
    }

    @JsonProperty("return_trip")
    public void setReturn_trip(boolean return_trip) {
        this.return_trip = return_trip;
    }

    @JsonProperty("multiple_trips")
    public boolean getMultiple_trips() {
        return multiple_trips;
    }

    @JsonProperty("multiple_trips")
    public void setMultiple_trips(boolean multiple_trips) {
        this.multiple_trips = multiple_trips;
    }

    @JsonProperty("service_time")
    public int getService_time() {
        return mService_time;
    }

    @JsonProperty("service_time")
    public void setService_time(int service_time) {
        this.mService_time = service_time;
    }

    @JsonProperty("message")
    public String getMessage() {
        return mMessage;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.mMessage = message;
    }

    @JsonProperty("fleet_name")
    public String getFleet_name() {
        return mFleet_name;
    }

    @JsonProperty("fleet_name")
    public void setFleet_name(String fleet_name) {
        this.mFleet_name = fleet_name;
    }

    @JsonProperty("percentage")
    public String getPercentage() {
        return mPercentage;
    }

    @JsonProperty("percentage")
    public void setPercentage(String percentage) {
        this.mPercentage = percentage;
    }

    @JsonProperty("reoptimization")
    public int getReoptimization() {
        return mReoptimization;
    }

    @JsonProperty("reoptimization")
    public void setReoptimization(int reoptimization) {
        this.mReoptimization = reoptimization;
    }

    /**
     * Turns the boolean into a number, so true yields 1 and false yields 0; Jackson therefore
     * writes grouped as an integer, while setGrouped takes a JSON boolean.
     */
    @JsonProperty("grouped")
    public int getGrouped() {
        return (mGrouped) ? 1 : 0;
    }

    @JsonProperty("grouped")
    public void setGrouped(boolean grouped) {
        this.mGrouped = grouped;
    }

    @JsonProperty("created_at")
    public String getCreated_at() {
        return mCreated_at;
    }

    @JsonProperty("created_at")
    public void setCreated_at(String created_at) {
        this.mCreated_at = created_at;
    }

    @JsonProperty("updated_at")
    public String getUpdated_at() {
        return mUpdated_at;
    }

    @JsonProperty("updated_at")
    public void setUpdated_at(String updated_at) {
        this.mUpdated_at = updated_at;
    }

    @JsonProperty("is_finished")
    public void setIsFinished(boolean isFinished) {
        this.mIsFinished = isFinished;
    }

    @JsonProperty("is_finished")
    public boolean getIsFinished() {
        return this.mIsFinished;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public String getVehicle_code() {
        return vehicle_code;
    }

    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }

    public int getRoute_id() {
        return route_id;
    }

    public void setRoute_id(int route_id) {
        this.route_id = route_id;
    }

    public boolean getIs_started() {
        return is_started;
    }

    public void setIs_started(boolean is_started) {
        this.is_started = is_started;
    }

    public boolean getNo_deposit() {
        return no_deposit;
    }

    public void setNo_deposit(boolean no_deposit) {
        this.no_deposit = no_deposit;
    }

    @JsonIgnore
    public boolean isOldPlan() {
        // Formats the current moment as yyyy-MM-dd in the device's default time zone and locale,
        // then compares it with mDeploy_date as plain text. Any deploy date not spelled exactly
        // the same counts as old, including one with a time suffix or other separators.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(c.getTime());

        if (!this.mDeploy_date.equals(today)) {
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mToken);
        dest.writeInt(mSchema_id);
        dest.writeInt(mDeposit_id);
        dest.writeString(mDescription);
        dest.writeString(mStart_time);
        dest.writeString(mEnd_time);
        dest.writeString(mDeploy_date);
        dest.writeInt((return_trip) ? 1 : 0);
        dest.writeInt((multiple_trips) ? 1 : 0);
        dest.writeInt(mService_time);
        dest.writeString(mMessage);
        dest.writeString(mFleet_name);
        dest.writeString(mPercentage);
        dest.writeInt(mReoptimization);
        dest.writeInt((mGrouped) ? 1 : 0);
        dest.writeString(mCreated_at);
        dest.writeString(mUpdated_at);
        dest.writeByte((byte) ((mIsFinished) ? 1 : 0));
        dest.writeInt(vehicle_id);
        dest.writeString(vehicle_code);
        dest.writeInt(route_id);
        dest.writeInt((is_started) ? 1 : 0);
        dest.writeInt((no_deposit) ? 1 : 0);
    }
}

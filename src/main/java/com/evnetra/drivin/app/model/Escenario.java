/*
 * Holds one scenario record as it comes from JSON and carries it between Android components.
 * Jackson fills the fields through the annotated setters after the no-argument constructor runs,
 * and it writes them back through the annotated getters using the same snake_case keys. For
 * parceling, the Parcel constructor reads fields in exactly the order that writeToParcel writes
 * them, and CREATOR is the entry point Android uses to run that constructor. The class is also
 * Serializable, so it can go into a Bundle or Intent extra either way.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Keys in the incoming JSON that match no property are skipped rather than failing the whole
 * parse, so the server can add fields without breaking this model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Escenario implements Parcelable, Serializable {

    /**
     * Fields left unset keep Java defaults: ints are 0, booleans are false and Strings are null. A
     * field absent from the JSON is therefore indistinguishable from one sent as 0 or false.
     */
    private int mId;
    private int mScenario_state_id;
    private String mToken;
    private int mSchema_id;
    private int mDeposit_id;
    private String mDescription;
    private String mStart_time;
    private String mEnd_time;
    private String mDeploy_date;
    private boolean mReturn_trip;
    private String mMultiple_trips;
    private int mReload_time;
    private int mService_time;
    private String mMessage;
    private String mFleet_name;
    private String mPercentage;
    private int mReoptimization;
    private boolean mGrouped;
    private boolean mIs_simulation;
    private boolean mActive;
    private String mCreated_at;
    private String mUpdated_at;

    /**
     * Jackson needs this no-argument constructor to create the instance before it calls the
     * annotated setters.
     */
    public Escenario() {
    }

    public Escenario(int id, int scenario_state_id, String token, int schema_id, int deposit_id, String description, String start_time
            , String end_time, String deploy_date, boolean return_trip, String multiple_trips, int reload_time, int service_time
            , String message, String fleet_name, String percentage, int reoptimization, boolean grouped, boolean is_simulation,
                     boolean active, String created_at, String updated_at) {
    }

    /**
     * The same key on the getter and the setter binds the JSON field "id" to mId in both
     * directions, independent of the Java method name. Every pair below follows this pattern.
     */
    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    @JsonProperty("scenario_state_id")
    public int getScenario_state_id() {
        return mScenario_state_id;
    }

    @JsonProperty("scenario_state_id")
    public void setScenario_state_id(int scenario_state_id) {
        mScenario_state_id = scenario_state_id;
    }

    @JsonProperty("token")
    public String getToken() {
        return mToken;
    }

    @JsonProperty("token")
    public void setToken(String token) {
        mToken = token;
    }

    @JsonProperty("schema_id")
    public int getSchema_id() {
        return mSchema_id;
    }

    @JsonProperty("schema_id")
    public void setSchema_id(int schema_id) {
        mSchema_id = schema_id;
    }

    @JsonProperty("deposit_id")
    public int getDeposit_id() {
        return mDeposit_id;
    }

    @JsonProperty("deposit_id")
    public void setDeposit_id(int deposit_id) {
        mDeposit_id = deposit_id;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        mDescription = description;
    }

    @JsonProperty("start_time")
    public String getStart_time() {
        return mStart_time;
    }

    @JsonProperty("start_time")
    public void setStart_time(String start_time) {
        mStart_time = start_time;
    }

    @JsonProperty("end_time")
    public String getEnd_time() {
        return mEnd_time;
    }

    @JsonProperty("end_time")
    public void setEnd_time(String end_time) {
        mEnd_time = end_time;
    }

    @JsonProperty("deploy_date")
    public String getDeploy_date() {
        return mDeploy_date;
    }

    @JsonProperty("deploy_date")
    public void setDeploy_date(String deploy_date) {
        mDeploy_date = deploy_date;
    }

    /**
     * The boolean getter uses the get prefix rather than is, so the explicit annotation is what
     * keeps the key "return_trip" for serialization.
     */
    @JsonProperty("return_trip")
    public boolean getReturn_trip() {
        return mReturn_trip;
    }

    @JsonProperty("return_trip")
    public void setReturn_trip(boolean return_trip) {
        mReturn_trip = return_trip;
    }

    @JsonProperty("multiple_trips")
    public String getMultiple_trips() {
        return mMultiple_trips;
    }

    @JsonProperty("multiple_trips")
    public void setMultiple_trips(String multiple_trips) {
        mMultiple_trips = multiple_trips;
    }

    @JsonProperty("reload_time")
    public int getReload_time() {
        return mReload_time;
    }

    @JsonProperty("reload_time")
    public void setReload_time(int reload_time) {
        mReload_time = reload_time;
    }

    @JsonProperty("service_time")
    public int getService_time() {
        return mService_time;
    }

    @JsonProperty("service_time")
    public void setService_time(int service_time) {
        mService_time = service_time;
    }

    @JsonProperty("message")
    public String getMessage() {
        return mMessage;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        mMessage = message;
    }

    @JsonProperty("fleet_name")
    public String getFleet_name() {
        return mFleet_name;
    }

    @JsonProperty("fleet_name")
    public void setFleet_name(String fleet_name) {
        mFleet_name = fleet_name;
    }

    @JsonProperty("percentage")
    public String getPercentage() {
        return mPercentage;
    }

    @JsonProperty("percentage")
    public void setPercentage(String percentage) {
        mPercentage = percentage;
    }

    @JsonProperty("reoptimization")
    public int getReoptimization() {
        return mReoptimization;
    }

    @JsonProperty("reoptimization")
    public void setReoptimization(int reoptimization) {
        mReoptimization = reoptimization;
    }

    @JsonProperty("grouped")
    public boolean getGrouped() {
        return mGrouped;
    }

    @JsonProperty("grouped")
    public void setGrouped(boolean grouped) {
        mGrouped = grouped;
    }

    @JsonProperty("is_simulation")
    public boolean getIs_simulation() {
        return mIs_simulation;
    }

    @JsonProperty("is_simulation")
    public void setIs_simulation(boolean is_simulation) {
        mIs_simulation = is_simulation;
    }

    @JsonProperty("active")
    public boolean getActive() {
        return mActive;
    }

    @JsonProperty("active")
    public void setActive(boolean active) {
        mActive = active;
    }

    @JsonProperty("created_at")
    public String getCreated_at() {
        return mCreated_at;
    }

    @JsonProperty("created_at")
    public void setCreated_at(String created_at) {
        mCreated_at = created_at;
    }

    @JsonProperty("updated_at")
    public String getUpdated_at() {
        return mUpdated_at;
    }

    @JsonProperty("updated_at")
    public void setUpdated_at(String updated_at) {
        mUpdated_at = updated_at;
    }

    /**
     * Reads the fields in the same sequence that writeToParcel writes them, since Parcel values
     * are positional and carry no names. Inserting, removing or reordering a line on only one side
     * shifts every later value into the wrong field.
     */
    public Escenario(Parcel in) {
        mId = in.readInt();
        mScenario_state_id = in.readInt();
        mToken = in.readString();
        mSchema_id = in.readInt();
        mDeposit_id = in.readInt();
        mDescription = in.readString();
        mStart_time = in.readString();
        mEnd_time = in.readString();
        mDeploy_date = in.readString();
        // Booleans travel as one byte. For example, a written 1 reads back as 1 != 0, which is
        // true, and a written 0 reads back as false.
        mReturn_trip = in.readByte() != 0;
        mMultiple_trips = in.readString();
        mReload_time = in.readInt();
        mService_time = in.readInt();
        mMessage = in.readString();
        mFleet_name = in.readString();
        mPercentage = in.readString();
        mReoptimization = in.readInt();
        mGrouped = in.readByte() != 0;
        mIs_simulation = in.readByte() != 0;
        mActive = in.readByte() != 0;
        mCreated_at = in.readString();
        mUpdated_at = in.readString();
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position, or it silently comes back as its default.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mScenario_state_id);
        dest.writeString(mToken);
        dest.writeInt(mSchema_id);
        dest.writeInt(mDeposit_id);
        dest.writeString(mDescription);
        dest.writeString(mStart_time);
        dest.writeString(mEnd_time);
        dest.writeString(mDeploy_date);
        // Encodes the flag as byte 1 for true and 0 for false, which matches the != 0 test on the
        // reading side.
        dest.writeByte((byte) (mReturn_trip ? 1 : 0));
        dest.writeString(mMultiple_trips);
        dest.writeInt(mReload_time);
        dest.writeInt(mService_time);
        dest.writeString(mMessage);
        dest.writeString(mFleet_name);
        dest.writeString(mPercentage);
        dest.writeInt(mReoptimization);
        dest.writeByte((byte) (mGrouped ? 1 : 0));
        dest.writeByte((byte) (mIs_simulation ? 1 : 0));
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeString(mCreated_at);
        dest.writeString(mUpdated_at);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel. newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<Escenario> CREATOR = new Creator<Escenario>() {
        @Override
        public Escenario createFromParcel(Parcel in) {
            return new Escenario(in);
        }

        @Override
        public Escenario[] newArray(int size) {
            return new Escenario[size];
        }
    };
}

/*
 * Holds one route: its identifiers, totals, load factors, start time, status flags, vehicle data,
 * an ordered list of Address stops, assistants and a Scenario. Jackson fills it from JSON through
 * the annotated accessors, and several Java names differ from their JSON keys. The route travels
 * between Android components through the Parcel constructor and writeToParcel, which must keep the
 * same field order. The static getLastTripIdNotFinished walks the stops in list order and returns
 * the VRT of the first one not finished.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route implements Parcelable, Serializable {
    private int mId;
    private String mDescription;
    /**
     * The JSON key is spelled result_sumary_id; the annotation must keep that spelling or the
     * value stops binding.
     */
    private int mResult_sumary_id;
    private int mVehicle_has_detail_id;
    private int mCluster;
    private int mTotal_items;
    private int mTotal_orders;
    private int mTotal_addresses;
    private int mTotal_distance;
    private int mTotal_time;
    /**
     * Kept as the text received from JSON; no parsing happens here.
     */
    private String mStart_time;
    private float mLoad_factor_1;
    /**
     * Bound to sum_units_1, and placed between the first and second load factors in the Parcel
     * order.
     */
    private float mSumUnits1;
    private float mLoad_factor_2;
    private float mLoad_factor_3;
    private int mBeetrack_route_id;
    private int mBeetrack_status;
    private String mCode;
    /**
     * List order matters: getLastTripIdNotFinished returns the first unfinished address it meets.
     */
    private ArrayList<Address> mAddresses;
    private boolean mIsFinished;
    private boolean mIsStarted;
    private String vehicle_code;
    private int vehicle_id;
    /**
     * Bound to the JSON key is_loaded, not a key named after confirmation.
     */
    private boolean mIsConfirmed;
    /**
     * No annotation on these accessors; Jackson binds them only through default naming, and the
     * value stays null until set.
     */
    private ArrayList<Assistant> assistants;
    private boolean is_accepted;
    private String organization_name;
    /**
     * A nested Parcelable written and read last in the Parcel order.
     */
    private Scenario scenario;


    /**
     * Jackson needs this empty constructor before calling the setters.
     */
    public Route() {
    }

    /**
     * Fills only id and description; every other field keeps its Java default of 0, false or null.
     */
    public Route(int id, String title) {
        mId = id;
        mDescription = title;
    }

    /**
     * Reads each field in the exact order writeToParcel writes it; adding a field on one side only
     * shifts every later value.
     */
    public Route(Parcel in) {
        mId = in.readInt();
        mDescription = in.readString();
        mResult_sumary_id = in.readInt();
        mVehicle_has_detail_id = in.readInt();
        mCluster = in.readInt();
        mTotal_items = in.readInt();
        mTotal_orders = in.readInt();
        mTotal_addresses = in.readInt();
        mTotal_distance = in.readInt();
        mTotal_time = in.readInt();
        mStart_time = in.readString();
        mLoad_factor_1 = in.readFloat();
        mSumUnits1 = in.readFloat();
        mLoad_factor_2 = in.readFloat();
        mLoad_factor_3 = in.readFloat();
        mBeetrack_route_id = in.readInt();
        mBeetrack_status = in.readInt();
        mCode = in.readString();
        // Address's class loader lets readArrayList rebuild each stop from the data writeList
        // stored.
        mAddresses = in.readArrayList(Address.class.getClassLoader());
        // Each of these booleans travels as one byte, 1 for true.
        mIsFinished = in.readByte() != 0;
        mIsStarted = in.readByte() != 0;
        vehicle_code = in.readString();
        vehicle_id = in.readInt();
        mIsConfirmed = in.readByte() != 0;
        assistants = in.readArrayList(Address.class.getClassLoader());
        is_accepted = in.readByte() != 0;
        organization_name = in.readString();
        // Read last, matching the final write; Scenario's class loader lets the nested CREATOR be
        // found.
        scenario = in.readParcelable(Scenario.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDescription);
        dest.writeInt(mResult_sumary_id);
        dest.writeInt(mVehicle_has_detail_id);
        dest.writeInt(mCluster);
        dest.writeInt(mTotal_items);
        dest.writeInt(mTotal_orders);
        dest.writeInt(mTotal_addresses);
        dest.writeInt(mTotal_distance);
        dest.writeInt(mTotal_time);
        dest.writeString(mStart_time);
        dest.writeFloat(mLoad_factor_1);
        dest.writeFloat(mSumUnits1);
        dest.writeFloat(mLoad_factor_2);
        dest.writeFloat(mLoad_factor_3);
        dest.writeInt(mBeetrack_route_id);
        dest.writeInt(mBeetrack_status);
        dest.writeString(mCode);
        // writeList stores each Address with its type so the list can be rebuilt element by
        // element.
        dest.writeList(mAddresses);
        dest.writeByte((byte) (mIsFinished ? 1 : 0));
        dest.writeByte((byte) (mIsStarted ? 1 : 0));
        dest.writeString(vehicle_code);
        dest.writeInt(vehicle_id);
        dest.writeByte((byte) (mIsConfirmed ? 1 : 0));
        dest.writeList(assistants);
        dest.writeInt(is_accepted ? 1 : 0);
        dest.writeString(organization_name);
        // Passing the flags lets the nested Scenario be written under the same conditions as the
        // route.
        dest.writeParcelable(scenario, flags);
    }

    /**
     * Android calls this to rebuild a Route, or to size an array of them, when unpacking a Parcel.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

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

    @JsonProperty("result_sumary_id")
    public int getResult_sumary_id() {
        return mResult_sumary_id;
    }

    @JsonProperty("result_sumary_id")
    public void setResult_sumary_id(int result_sumary_id) {
        this.mResult_sumary_id = result_sumary_id;
    }

    @JsonProperty("vehicle_has_detail_id")
    public int getVehicle_has_detail_id() {
        return mVehicle_has_detail_id;
    }

    @JsonProperty("vehicle_has_detail_id")
    public void setVehicle_has_detail_id(int vehicle_has_detail_id) {
        this.mVehicle_has_detail_id = vehicle_has_detail_id;
    }

    @JsonProperty("cluster")
    public int getCluster() {
        return mCluster;
    }

    @JsonProperty("cluster")
    public void setCluster(int cluster) {
        this.mCluster = cluster;
    }

    @JsonProperty("total_items")
    public int getTotal_items() {
        return mTotal_items;
    }

    @JsonProperty("total_items")
    public void setTotal_items(int total_items) {
        this.mTotal_items = total_items;
    }

    @JsonProperty("total_orders")
    public int getTotal_orders() {
        return mTotal_orders;
    }

    @JsonProperty("total_orders")
    public void setTotal_orders(int total_orders) {
        this.mTotal_orders = total_orders;
    }

    @JsonProperty("total_addresses")
    public int getTotal_addresses() {
        return mTotal_addresses;
    }

    @JsonProperty("total_addresses")
    public void setTotal_addresses(int total_addresses) {
        this.mTotal_addresses = total_addresses;
    }

    @JsonProperty("total_distance")
    public int getTotal_distance() {
        return mTotal_distance;
    }

    @JsonProperty("total_distance")
    public void setTotal_distance(int total_distance) {
        this.mTotal_distance = total_distance;
    }

    @JsonProperty("total_time")
    public int getTotal_time() {
        return mTotal_time;
    }

    @JsonProperty("total_time")
    public void setTotal_time(int total_time) {
        this.mTotal_time = total_time;
    }

    @JsonProperty("start_time")
    public String getStart_time() {
        return mStart_time;
    }

    @JsonProperty("start_time")
    public void setStart_time(String start_time) {
        this.mStart_time = start_time;
    }

    @JsonProperty("load_factor_1")
    public float getLoad_factor_1() {
        return mLoad_factor_1;
    }

    @JsonProperty("load_factor_1")
    public void setLoad_factor_1(float load_factor_1) {
        this.mLoad_factor_1 = load_factor_1;
    }

    /**
     * The Java name SumUnits1 maps to the JSON key sum_units_1.
     */
    @JsonProperty("sum_units_1")
    public float getSumUnits1() {
        return mSumUnits1;
    }

    @JsonProperty("sum_units_1")
    public void setSumUnits1(float sumUnits1) {
        mSumUnits1 = sumUnits1;
    }

    @JsonProperty("load_factor_2")
    public float getLoad_factor_2() {
        return mLoad_factor_2;
    }

    @JsonProperty("load_factor_2")
    public void setLoad_factor_2(float load_factor_2) {
        this.mLoad_factor_2 = load_factor_2;
    }

    @JsonProperty("load_factor_3")
    public float getLoad_factor_3() {
        return mLoad_factor_3;
    }

    @JsonProperty("load_factor_3")
    public void setLoad_factor_3(float load_factor_3) {
        this.mLoad_factor_3 = load_factor_3;
    }

    @JsonProperty("beetrack_route_id")
    public int getBeetrack_route_id() {
        return mBeetrack_route_id;
    }

    @JsonProperty("beetrack_route_id")
    public void setBeetrack_route_id(int beetrack_route_id) {
        this.mBeetrack_route_id = beetrack_route_id;
    }

    @JsonProperty("beetrack_status")
    public int getBeetrack_status() {
        return mBeetrack_status;
    }

    @JsonProperty("beetrack_status")
    public void setBeetrack_status(int beetrack_status) {
        this.mBeetrack_status = beetrack_status;
    }

    @JsonProperty("code")
    public String getCode() {
        return mCode;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.mCode = code;
    }

    @JsonProperty("addresses")
    public ArrayList<Address> getAddresses() {
        // Returns the stored list itself, which may be null; edits through it change this route
        // and affect getLastTripIdNotFinished.
        return mAddresses;
    }

    @JsonProperty("addresses")
    public void setAddresses(ArrayList<Address> address) {
        // Keeps the caller's list as is, so later changes to that list show up here.
        mAddresses = address;
    }

    @JsonProperty("is_finished")
    public void setIsFinished(boolean isFinished) {
        mIsFinished = isFinished;
    }

    @JsonProperty("is_finished")
    public boolean getIsFinished() {
        // The JSON key is_finished binds through this getter and its setter.
        return mIsFinished;
    }

    @JsonProperty("is_started")
    public void setIsStarted(boolean b) {
        mIsStarted = b;
    }

    @JsonProperty("is_started")
    public boolean getIsStarted() {
        return mIsStarted;
    }

    @JsonProperty("vehicle_code")
    public String getVehicle_code() {
        return vehicle_code;
    }

    @JsonProperty("vehicle_code")
    public void setVehicle_code(String vehicle_code) {
        this.vehicle_code = vehicle_code;
    }

    @JsonProperty("vehicle_id")
    public int getVehicle_id() {
        return vehicle_id;
    }

    @JsonProperty("vehicle_id")
    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    @JsonProperty("is_loaded")
    public boolean isConfirmed() {
        // The JSON key is is_loaded; this getter and its setter carry the annotation so Jackson
        // uses that key.
        return mIsConfirmed;
    }

    @JsonProperty("is_loaded")
    public void setConfirmed(boolean b) {
        mIsConfirmed = b;
    }

    public ArrayList<Assistant> getAssistants() {
        return assistants;
    }

    public void setAssistants(ArrayList<Assistant> assistants) {
        this.assistants = assistants;
    }

    /**
     * @return The VRT of the first address not yet finished, or null if there is none
     */
    public static Integer getLastTripIdNotFinished(Route route) {
        // A null route or a null address list gives null instead of throwing; the list's elements
        // must not be null.
        if (route != null && route.getAddresses() != null) {
            for (Address a : route.getAddresses()) {
                // The first unfinished stop in list order wins: with stops finished, finished,
                // open, open, the third stop's VRT is returned.
                if (!a.getIsFinished())
                    return a.getVRT();
            }
        }
        // Reached for null input, an empty list, or a list where every stop is finished.
        return null;
    }

    public boolean isIs_accepted() {
        // Has no annotation; Jackson's default naming turns isIs_accepted into the property name
        // is_accepted.
        return is_accepted;
    }

    public void setIs_accepted(boolean is_accepted) {
        this.is_accepted = is_accepted;
    }

    public String getOrganization_name() {
        // Has no annotation; the value is null until Jackson or a caller sets it.
        return organization_name;
    }

    public void setOrganization_name(String organization_name) {
        this.organization_name = organization_name;
    }

    public Scenario getScenario() {
        // May be null; writeParcelable then stores a null marker that reads back as null.
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }
}

/*
 * Holds one scenario-address record. Jackson maps it to JSON under snake_case keys such as
 * scenario_id and address_id, and it moves between Android components as a Parcelable or through
 * Java serialization. The class annotation drops any JSON keys it doesn't know. The Parcel
 * constructor and writeToParcel must read and write all twelve fields in the same order. The
 * nullable Boolean flags are flattened to single bytes on the way, so a null flag comes back as
 * false after a parcel round trip.
 */
package com.evnetra.drivin.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressScenario implements Parcelable,Serializable {

    private int mScenario;
    private int mAddress;
    private Boolean mHasImages;
    private Boolean mHasSignature;
    private String mComment;
    private Boolean mClosed;
    private double mLatitude;
    private double mLongitude;
    private int mVehicleId;
    private String mEta;
    private boolean mRevisit;
    /**
     * Boxed so it can be null. It is written to a parcel only when it is not null, behind a
     * presence byte.
     */
    private Integer mAddressScenarioId;

    public AddressScenario() {
    }

    public double getLatitude() {
        return mLatitude;
    }
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }
    public double getLongitude() {
        return mLongitude;
    }
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    @JsonProperty("scenario_id")
    public int getScenario() {
        return mScenario;
    }

    @JsonProperty("vehicle_id")
    public int getVehicle(){
        return mVehicleId;
    }

    @JsonProperty("vehicle_id")
    public void setVehicle(int vehicleId){
        mVehicleId = vehicleId;
    }

    @JsonProperty("delivery_time")
    public String getETA(){
        return mEta;
    }

    @JsonProperty("delivery_time")
    public void setETA(String eta){
        mEta = eta;
    }

    @JsonProperty("scenario_id")
    public void setSecenario(int scenario) {
        mScenario = scenario;
    }

    @JsonProperty("address_id")
    public int getAddress() {
        return mAddress;
    }

    @JsonProperty("address_id")
    public void setAddress(int address) {
        mAddress = address;
    }

    @JsonProperty("address_scenario_id")
    public Integer getAddressScenarioId() {
        return mAddressScenarioId;
    }

    /**
     * The parameter is a primitive int, so once this setter runs the id can no longer be null
     * through it.
     */
    @JsonProperty("address_scenario_id")
    public void setAddressScenarioId(int addressScenarioId) {
        mAddressScenarioId = addressScenarioId;
    }

    @JsonProperty("has_images")
    public Boolean getHasImages() {
        return mHasImages;
    }

    @JsonProperty("has_images")
    public void setHasImages(Boolean hasImages) {
        mHasImages = hasImages;
    }

    @JsonProperty("has_signature")
    public Boolean getHasSignature() {
        return mHasSignature;
    }

    @JsonProperty("has_signature")
    public void setHasSignature(Boolean hasSignature) {
        mHasSignature = hasSignature;
    }

    @JsonProperty("comment")
    public String getComment() {
        return mComment;
    }

    @JsonProperty("comment")
    public void setComment(String comment) {
        mComment = comment;
    }

    @JsonProperty("closed")
    public void setClosed(Boolean complete){
        mClosed = complete;
    }

    @JsonProperty("closed")
    public Boolean getClosed(){
        return mClosed;
    }


    /**
     * A null argument is stored as false because mRevisit is a primitive. getRevisit therefore
     * never returns null, unlike the other Boolean getters.
     */
    public void setRevisit(Boolean revisit){
        mRevisit = revisit != null && revisit;
    }

    @JsonProperty("revisit")
    public Boolean getRevisit(){
        return mRevisit;
    }

    public AddressScenario(Parcel incomingData){
        mScenario  = incomingData.readInt();
        mAddress = incomingData.readInt();
        // Null Boolean flags were written as 0, so they are restored here as false rather than
        // null.
        mHasImages = incomingData.readByte() != 0;
        mHasSignature = incomingData.readByte() != 0;
        mComment = incomingData.readString();
        mClosed = incomingData.readByte() != 0;
        mLatitude = incomingData.readDouble();
        mLongitude = incomingData.readDouble();
        mVehicleId = incomingData.readInt();
        mEta = incomingData.readString();
        mRevisit = incomingData.readByte() != 0;
        // A presence byte comes before the id: 0 means no int follows and the field stays null.
        // Any other value means the next int is the id, so an id of 42 travels as byte 1 followed
        // by int 42.
        mAddressScenarioId = incomingData.readByte() != 0 ? incomingData.readInt() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScenario);
        dest.writeInt(mAddress);
        // A null mHasImages or mHasSignature is written as 0, the same byte as false.
        dest.writeByte((byte) (mHasImages != null && mHasImages ? 1 : 0));
        dest.writeByte((byte) (mHasSignature != null && mHasSignature ? 1 : 0));
        dest.writeString(mComment);
        if(mClosed == null){
            dest.writeByte((byte)(0));
        }else{
            dest.writeByte((byte)(mClosed ? 1 : 0));
        }
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mVehicleId);
        dest.writeString(mEta);
        dest.writeByte((byte)(mRevisit ? 1 : 0));
        // The flag byte must come before the optional int so the reading constructor knows whether
        // to consume it.
        dest.writeByte((byte) (mAddressScenarioId == null ? 0 : 1));
        if(mAddressScenarioId != null){
            dest.writeInt(mAddressScenarioId);
        }
    }
    /**
     * Android calls this factory to rebuild instances and arrays from a parcel, through the Parcel
     * constructor.
     */
    public static final Creator<AddressScenario> CREATOR = new Creator<AddressScenario>() {
        @Override
        public AddressScenario createFromParcel(Parcel source) {
            return new AddressScenario(source);
        }

        @Override
        public AddressScenario[] newArray(int size) {
            return new AddressScenario[size];
        }
    };
}

/*
 * Maps one delivery stop between a SQLite row, a JSON payload and an Android Parcel.
 * getInstanceFromCursor and getContentValues are inverses over the same column names, so a row
 * read with one can be written back with the other. Jackson uses the annotated getters and
 * setters, and the parcel path carries only the address texts, timestamp and coordinates. The
 * record has no checks of its own: any field may be null except the two int ids.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Unknown properties in incoming JSON are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinDelivery implements Parcelable, Serializable, Entity {

    private int mOrganizationId;
    private int mRouteId;
    private String mAddress;
    private String mClientName;
    private String mDescription;
    private String mTimestamp;
    /**
     * Coordinates are boxed so a missing position stays null, which becomes SQL NULL in
     * getContentValues instead of 0.
     */
    private Double mLat;
    private Double mLng;

    /**
     * Null until a database id is known; getContentValues then leaves _ID out of the values.
     */
    private Integer mId;

    public DrivinDelivery() {
    }

    public DrivinDelivery(Integer mId, int organizationId, int routeId, String address, String name, String desc, String timestamp, double lat, double lng) {
        this(organizationId, routeId, address, name, desc, timestamp, lat, lng);
        this.mId = mId;
    }


    public DrivinDelivery(int organizationId, int routeId, String address, String name, String desc, String timestamp, double lat, double lng) {
        this.mOrganizationId = organizationId;
        this.mRouteId = routeId;
        this.mAddress = address;
        this.mClientName = name;
        this.mDescription = desc;
        this.mTimestamp = timestamp;
        this.mLat = lat;
        this.mLng = lng;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * The column names must match the keys written by getContentValues.
     */
    public static DrivinDelivery getInstanceFromCursor(Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        int organizationID = cursor.getInt(cursor.getColumnIndex("organization_id"));
        int routeID = cursor.getInt(cursor.getColumnIndex("route_id"));
        Double lat = cursor.isNull(cursor.getColumnIndex("lat")) ? null : cursor.getDouble(cursor.getColumnIndex("lat"));
        Double lng = cursor.isNull(cursor.getColumnIndex("lng")) ? null : cursor.getDouble(cursor.getColumnIndex("lng"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));

        // The constructor takes primitive doubles and cannot accept null, so 0 is passed as a
        // placeholder and then replaced by the boxed values. A NULL lat column therefore stays
        // null rather than becoming 0.0.
        DrivinDelivery delivery = new DrivinDelivery(id, organizationID, routeID, address, clientName, description, timestamp, 0, 0);
        delivery.mLat = lat;
        delivery.mLng = lng;
        return delivery;

    }

    /**
     * Numeric ids are always written, and a null coordinate is written with putNull so the column
     * is cleared instead of keeping an old value.
     */
    @Override
    @JsonIgnore
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        if (mId != null)
            contentValues.put(BaseColumns._ID, mId);
        contentValues.put("organization_id", mOrganizationId);
        contentValues.put("route_id", mRouteId);
        if (mLat == null) contentValues.putNull("lat");
        else contentValues.put("lat", mLat);
        if (mLng == null) contentValues.putNull("lng");
        else contentValues.put("lng", mLng);
        contentValues.put("timestamp", mTimestamp);
        contentValues.put("address", mAddress);
        contentValues.put("client_name", mClientName);
        contentValues.put("description", mDescription);

        return contentValues;
    }

    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    @JsonIgnore
    public Integer getRouteId() {
        return mRouteId;
    }

    @JsonProperty("datetime")
    public String getTimestamp() {
        return mTimestamp;
    }


    /**
     * The JSON property address_name is backed by the client name field. The setter with the same
     * annotation writes to that field too.
     */
    @JsonProperty("address_name")
    public String getAddressName() {
        return mClientName;
    }

    @JsonProperty("lat")
    public Double getLat() {
        return mLat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return mLng;
    }

    @JsonProperty("address_1")
    public String getAddress() {
        return mAddress;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }


    @JsonProperty("address_name")
    public void setAddressName(String mClientName) {
        this.mClientName = mClientName;
    }


    @JsonProperty("lat")
    public void setLat(double lat) {
        this.mLat = lat;
    }

    @JsonProperty("lng")
    public void setLng(double lng) {
        this.mLng = lng;
    }

    @JsonProperty("address_1")
    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    @JsonProperty("description")
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor. writeValue is used
     * for the Double fields so that a null coordinate survives the round trip. The organization,
     * route and row ids are not part of the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mClientName);
        dest.writeString(mDescription);
        dest.writeString(mTimestamp);
        dest.writeValue(mLat);
        dest.writeValue(mLng);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote, so the four strings come first and the
     * two Double values after them.
     */
    public DrivinDelivery(Parcel in) {
        this.mAddress = in.readString();
        this.mClientName = in.readString();
        this.mDescription = in.readString();
        this.mTimestamp = in.readString();
        this.mLat = (Double) in.readValue(Double.class.getClassLoader());
        this.mLng = (Double) in.readValue(Double.class.getClassLoader());
    }

    public static final Parcelable.Creator<DrivinDelivery> CREATOR = new Parcelable.Creator<DrivinDelivery>() {
        @Override
        public DrivinDelivery createFromParcel(Parcel source) {
            return new DrivinDelivery(source);
        }

        @Override
        public DrivinDelivery[] newArray(int size) {
            return new DrivinDelivery[size];
        }
    };

    @Override
    @JsonIgnore
    public String getTable() {
        return "delivery";
    }
}

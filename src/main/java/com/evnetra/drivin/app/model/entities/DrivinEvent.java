/*
 * Maps one recorded driver event between a SQLite row and a JSON payload. getInstanceFromCursor
 * rebuilds an event from a row and getContentValues produces the matching column values. The
 * picture list and custom fields are stored as Gson JSON text in single columns, and the two flags
 * are stored as 1/0 integers. Jackson annotations expose the upload fields, and the table helpers
 * are hidden from JSON with @JsonIgnore.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnetra.drivin.app.model.CustomField;

import java.lang.reflect.Type;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinEvent implements Entity {

    private int mOrganizationId;
    private int mRouteId;
    private String mTimestamp;
    private Integer mId;
    private Double mLat;
    private Double mLng;
    private int mEventTypeId;
    private int mDuration;
    /**
     * The three address references may be null, and getContentValues writes a null one as SQL
     * NULL.
     */
    private Integer addressScenarioId;
    private Integer addressId;
    private String addressCode;
    private Integer vehicle_result_trip_id;
    /**
     * Final, so the video name can only be given through a constructor and cannot change after
     * that.
     */
    private final String videoName;
    private ArrayList<String> pictures;
    private ArrayList<CustomField> custom_fields;
    /**
     * Both flags start true for events built in memory. getInstanceFromCursor replaces them with
     * the stored values.
     */
    private boolean should_delete = true;
    private boolean should_send = true;
    private String comment;

    /**
     * Delegates to the constructor without an id, then sets the id, so a row read from the
     * database keeps its key.
     */
    public DrivinEvent(Integer id, int pOrganizationId, int pRouteId,
                       int pEventType, String pTimestamp, int pDuration, double pLat, double pLng, Integer addressScenarioId, Integer addressId, String addressCode, Integer vehicle_result_trip_id, ArrayList<String> pictures, ArrayList<CustomField> custom_fields, String videoName) {
        this(pOrganizationId, pRouteId, pEventType, pTimestamp, pDuration, pLat, pLng, addressScenarioId, addressId, addressCode, vehicle_result_trip_id, pictures, custom_fields, videoName);
        this.mId = id;
    }

    /**
     * The flags and the comment are not parameters here, so callers set them afterwards through
     * their setters.
     */
    public DrivinEvent(int pOrganizationId, int pRouteId, int pEventTypeId, String pTimestamp, int pDuration, double pLat, double pLng, Integer addressScenarioId, Integer addressId, String addressCode, Integer vehicle_result_trip_id, ArrayList<String> pictures, ArrayList<CustomField> custom_fields, String videoName) {
        this.mOrganizationId = pOrganizationId;
        this.mRouteId = pRouteId;
        this.mEventTypeId = pEventTypeId;
        this.mTimestamp = pTimestamp;
        this.mDuration = pDuration;
        this.mLat = pLat;
        this.mLng = pLng;
        this.addressScenarioId = addressScenarioId;
        this.addressId = addressId;
        this.addressCode = addressCode;
        this.vehicle_result_trip_id = vehicle_result_trip_id;
        this.pictures = pictures;
        this.custom_fields = custom_fields;
        this.videoName = videoName;
    }

    /**
     * Reads the row at the cursor's current position. Each column name here must match a key
     * written in getContentValues.
     */
    public static DrivinEvent getInstanceFromCursor(Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        int organizationID = cursor.getInt(cursor.getColumnIndex("organization_id"));
        int routeID = cursor.getInt(cursor.getColumnIndex("route_id"));
        Double lat = cursor.isNull(cursor.getColumnIndex("lat")) ? null : cursor.getDouble(cursor.getColumnIndex("lat"));
        Double lng = cursor.isNull(cursor.getColumnIndex("lng")) ? null : cursor.getDouble(cursor.getColumnIndex("lng"));
        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
        int eventTypeId = cursor.getInt(cursor.getColumnIndex("event_type"));
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        Integer addressScenarioId = cursor.getInt(cursor.getColumnIndex("address_scenario_id"));
        Integer addressId = cursor.getInt(cursor.getColumnIndex("address_id"));
        String addressCode = cursor.getString(cursor.getColumnIndex("address_code"));
        Integer vehicle_result_trip_id = cursor.isNull(cursor.getColumnIndex("vehicle_result_trip_id")) ? null : cursor.getInt(cursor.getColumnIndex("vehicle_result_trip_id"));
        // The picture list starts empty, so a NULL picture column yields an empty list. The custom
        // fields below start as null instead.
        ArrayList<String> pictures = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex("picture"))) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds an
            // ArrayList of String rather than a raw list.
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            pictures = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("picture")), listType);
        }
        ArrayList<CustomField> fields = null;
        if (!cursor.isNull(cursor.getColumnIndex("detail"))) {
            Type listType = new TypeToken<ArrayList<CustomField>>() {
            }.getType();
            fields = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("detail")), listType);
        }
        String videoName = cursor.getString(cursor.getColumnIndex("video"));
        // Any non-zero value counts as true; for example, 2 reads as true and 0 reads as false.
        boolean should_delete = cursor.getInt(cursor.getColumnIndex("should_delete")) == 0 ? false : true;
        boolean should_send = cursor.getInt(cursor.getColumnIndex("should_send")) == 0 ? false : true;
        String comment = cursor.getString(cursor.getColumnIndex("comment"));

        // The flags and the comment are applied after construction because the constructor does
        // not take them.
        DrivinEvent drivinEvent = new DrivinEvent(id, organizationID, routeID, eventTypeId, timestamp, duration, lat, lng, addressScenarioId, addressId, addressCode, vehicle_result_trip_id, pictures, fields, videoName);
        drivinEvent.setShould_delete(should_delete);
        drivinEvent.setShould_send(should_send);
        drivinEvent.setComment(comment);
        return drivinEvent;

    }


    /**
     * Produces the column values read back by getInstanceFromCursor, with null objects written as
     * SQL NULL through putNull.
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
        contentValues.put("duration", mDuration);
        contentValues.put("event_type", mEventTypeId);
        if (addressScenarioId == null)
            contentValues.putNull("address_scenario_id");
        else
            contentValues.put("address_scenario_id", addressScenarioId);
        if (addressId == null) contentValues.putNull("address_id");
        else contentValues.put("address_id", addressId);
        if (addressCode == null) contentValues.putNull("address_code");
        else contentValues.put("address_code", addressCode);
        if (vehicle_result_trip_id == null)
            contentValues.putNull("vehicle_result_trip_id");
        else
            contentValues.put("vehicle_result_trip_id", vehicle_result_trip_id);
        // The list is stored as JSON text; for example, two names become ["a.jpg","b.jpg"] and are
        // parsed back with Gson on read.
        if (pictures == null) contentValues.putNull("picture");
        else contentValues.put("picture", new Gson().toJson(pictures));
        if (custom_fields == null) contentValues.putNull("detail");
        else
            contentValues.put("detail", new Gson().toJson(custom_fields));
        contentValues.put("video", videoName);
        // Booleans are stored as 1 or 0, which the cursor reader turns back into true for any
        // non-zero value.
        contentValues.put("should_delete", should_delete ? 1 : 0);
        contentValues.put("should_send", should_send ? 1 : 0);
        contentValues.put("comment", comment);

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

    /**
     * The boxed value comes from an int field, so it is never null.
     */
    @JsonProperty("event_type_id")
    public Integer getEventTypeId() {
        return mEventTypeId;
    }

    @JsonProperty("datetime")
    public String getTimestamp() {
        return mTimestamp;
    }

    @JsonProperty("duration")
    public Integer getDuration() {
        return mDuration;
    }


    @JsonProperty("lat")
    public Double getLat() {
        return mLat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return mLng;
    }

    @JsonProperty("event_type_id")
    public void setEventType(int mEventTypeId) {
        this.mEventTypeId = mEventTypeId;
    }

    @JsonProperty("datetime")
    public void setTimestamp(String mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    @JsonProperty("duration")
    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    @JsonProperty("lat")
    public void setLat(double lat) {
        this.mLat = lat;
    }

    @JsonProperty("lng")
    public void setLng(double lng) {
        this.mLng = lng;
    }

    @JsonProperty("address_scenario_id")
    public Integer getAddressScenarioId() {
        return addressScenarioId;
    }

    @JsonProperty("address_scenario_id")
    public void setAddressScenarioId(int addressScenarioId) {
        this.addressScenarioId = addressScenarioId;
    }

    @JsonProperty("address_id")
    public Integer getAddressId() {
        return addressId;
    }

    @JsonProperty("address_id")
    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    @JsonProperty("address_code")
    public String getAddressCode() {
        return addressCode;
    }

    @JsonProperty("address_code")
    public void setAddressCode(String addressCode) {
        this.addressCode = addressCode;
    }

    public Integer getVehicle_result_trip_id() {
        return vehicle_result_trip_id;
    }

    /**
     * The picture list is published to JSON under images, and the setter with the same annotation
     * fills it when JSON is read.
     */
    @JsonProperty("images")
    public ArrayList<String> getPictures() {
        return pictures;
    }

    @JsonProperty("images")
    public void setPicture(ArrayList<String> pictures) {
        this.pictures = pictures;
    }

    public ArrayList<CustomField> getCustom_fields() {
        return custom_fields;
    }

    public void setCustom_fields(ArrayList<CustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    @JsonProperty("video")
    public String getVideoName() {
        return videoName;
    }

    public boolean getShould_delete() {
        return should_delete;
    }

    public void setShould_delete(boolean should_delete) {
        this.should_delete = should_delete;
    }

    public boolean getShould_send() {
        return should_send;
    }

    public void setShould_send(boolean should_send) {
        this.should_send = should_send;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The name of the table that getContentValues targets.
     */
    @Override
    @JsonIgnore
    public String getTable() {
        return "event";
    }
}

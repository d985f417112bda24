/*
 * Holds one stored position sample, made of a scenario id, latitude, longitude and timestamp, for
 * the historical table. There are two ways to build one from a cursor, and they differ in whether
 * the row id is kept and how the timestamp is read. getContentValues writes the same column names
 * back. Jackson exposes the four values through the annotated getters.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DrivinHistoricalData implements Entity {

    private int mScenarioID;
    private double mLatitude;
    private String mTimestamp;
    private double mLongitude;

    private Integer mId;

    /**
     * Does not read the row id, so the result has a null id and getContentValues omits _ID. The
     * timestamp is read as a long and turned into its decimal text; for example, 12345 becomes
     * "12345".
     */
    public static DrivinHistoricalData getInstanceFromCursor(Context context, Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        int scenarioID = cursor.getInt(cursor.getColumnIndex("scenario_id"));
        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        long time_stamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        return new DrivinHistoricalData(scenarioID, lat, lng, String.valueOf(time_stamp));
    }

    /**
     * Unlike the factory method, this constructor keeps the row id and reads the timestamp column
     * directly as a string.
     */
    public DrivinHistoricalData(Cursor c) {
        this.mId = c.getInt(c.getColumnIndex(BaseColumns._ID));
        this.mScenarioID = c.getInt(c.getColumnIndex("scenario_id"));
        this.mLatitude = c.getDouble(c.getColumnIndex("lat"));
        this.mLongitude = c.getDouble(c.getColumnIndex("lng"));
        this.mTimestamp = c.getString(c.getColumnIndex("timestamp"));
    }


    public DrivinHistoricalData(int scenarioID, double lat, double lng, String timestamp) {
        this.mScenarioID = scenarioID;
        this.mLatitude = lat;
        this.mLongitude = lng;
        this.mTimestamp = timestamp;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (mId != null)
            cv.put(BaseColumns._ID, mId);

        cv.put("scenario_id", mScenarioID);
        cv.put("lat", mLatitude);
        cv.put("lng", mLongitude);
        cv.put("timestamp", mTimestamp);

        return cv;
    }


    @JsonProperty("scenario_id")
    public int getScenarioId() {
        return mScenarioID;
    }

    @JsonProperty("latitude")
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Longitude is published under the JSON name y, while latitude uses latitude.
     */
    @JsonProperty("y")
    public double getLongitude() {
        return mLongitude;
    }

    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String getTable() {
        return "historical";
    }

}

/*
 * Represents one recorded vehicle position, both as a row of the "location" table through the
 * Entity contract and as a JSON object through Jackson annotations. getInstanceFromCursor reads a
 * row's columns by name into the private constructor, which delegates to the public one and then
 * adds the row id. getContentValues writes the same columns back. The JSON getters rename several
 * columns (the "ntp" column becomes "synced", "driving_confidence" becomes "activity_confidence").
 * They also add an installation id fetched through the held Context and a fixed "codename", and
 * split the stored events string into an array.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evnetra.drivin.app.utils.DeviceUtils;

public class DrivinLocation implements Entity {
    /**
     * Returned by getCodename for every instance and never written to the table.
     */
    private static final String CODENAME_WAYPOINT = "WAYPOINT";

    /**
     * Kept only for getInstallationId; it is not written to the row.
     */
    private Context mContext;

    /**
     * Database row id, null for a location built with the public constructor, which decides
     * whether getContentValues includes "_id".
     */
    private Integer mId;
    private int mOrganizationId;
    private int mVehicleId;
    /**
     * Nullable so that a location with no route is stored as SQL NULL in "route_id" instead of a
     * number.
     */
    private Integer mRouteId;
    private double mLatitude;
    private double mLongitude;
    private double mAccuracy;
    private double mSpeed;
    private double mAcceleration;
    private double mHeading;
    private long mTimestamp;
    /**
     * Persisted in the "ntp" column but exposed in JSON as "synced".
     */
    private boolean mServerSynced;
    private boolean mActive;
    private String mActivityConfidence;
    private String mBatteryLevel;
    /**
     * Event codes kept as one semicolon-separated string; getEvents splits it when serialized.
     */
    private String mEvents;
    private String mScenarioToken;


    /**
     * Builds an instance from the row the cursor currently points at, looking each column up by
     * name so the query's column order does not matter.
     */
    public static DrivinLocation getInstanceFromCursor(Context context, Cursor cursor) {

        Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
        int organization_id = cursor.getInt(cursor.getColumnIndex("organization_id"));
        int vehicle_id = cursor.getInt(cursor.getColumnIndex("vehicle_id"));
        // route_id is checked with isNull first because an int read cannot express absence; the
        // nullable Integer keeps "no route" as null instead of a route id.
        Integer route_id = (!cursor.isNull(cursor.getColumnIndex("route_id"))) ? Integer.valueOf(cursor.getInt(cursor.getColumnIndex("route_id"))) : null;        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        double accuracy = cursor.getDouble(cursor.getColumnIndex("accuracy"));
        double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
        double acceleration = cursor.getDouble(cursor.getColumnIndex("acceleration"));
        double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        // SQLite stores these flags as integers, so any nonzero value reads as true.
        boolean serverSyncedBoolean = (cursor.getInt(cursor.getColumnIndex("ntp"))) != 0;
        boolean active = (cursor.getInt(cursor.getColumnIndex("active"))) != 0;
        String activity = cursor.getString(cursor.getColumnIndex("driving_confidence"));
        String batteryLevelString = cursor.getString(cursor.getColumnIndex("battery_level"));
        String events = cursor.getString(cursor.getColumnIndex("events"));
        String scenarioToken = cursor.getString(cursor.getColumnIndex("scenario_token"));

        return new DrivinLocation(context, id, organization_id, vehicle_id, route_id ,lat, lng, accuracy, speed, acceleration, heading, timestamp, serverSyncedBoolean, active, activity, batteryLevelString, events, scenarioToken);
    }

    // DB Stored Location
    private DrivinLocation(Context context, Integer id, int organization_id, int vehicle_id, Integer route_id, double lat, double lng, double accuracy, double speed, double acceleration, double heading, long timestamp, boolean serverSyncedBoolean, boolean active, String activity, String batteryLevelString, String events, String scenarioToken) {
        // The delegated constructor sets every other field; only the row id is added here.
        this(context, organization_id, vehicle_id, route_id, lat, lng, accuracy, speed, acceleration, heading, timestamp, serverSyncedBoolean, active, activity, batteryLevelString, events, scenarioToken);
        mId = id;
    }

    // Create Location
    public DrivinLocation(Context context, int organizationId, int vehicleId, Integer route_id, double lat, double lng, double accuracy, double speed, double acceleration, double heading, long timestamp, boolean serverSyncedBoolean, boolean active, String activity, String batteryLevelString, String events, String scenarioToken) {
        mContext = context;
        mOrganizationId = organizationId;
        mVehicleId = vehicleId;
        mRouteId = route_id;
        mLatitude = lat;
        mLongitude = lng;
        mAccuracy = accuracy;
        mSpeed = speed;
        mAcceleration = acceleration;
        mHeading = heading;
        mTimestamp = timestamp;
        mServerSynced = serverSyncedBoolean;
        mActive = active;
        mActivityConfidence = activity;
        mBatteryLevel = batteryLevelString;
        mEvents = events;
        mScenarioToken = scenarioToken;
    }

    @JsonIgnore
    @Override
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        // Leaving "_id" out for a new location lets the database assign one on insert, while a
        // location read from the table keeps its id.
        if(mId!=null) {
            values.put("_id", mId);
        }

        values.put("organization_id", mOrganizationId);
        values.put("vehicle_id", mVehicleId);
        // putNull writes an explicit NULL rather than omitting the column, so an update also
        // clears a previous route.
        if(mRouteId == null) {
            values.putNull("route_id");
        } else {
            values.put("route_id", mRouteId);
        }
        values.put("lat", mLatitude);
        values.put("lng", mLongitude);
        values.put("accuracy", mAccuracy);
        values.put("speed", mSpeed);
        values.put("acceleration", mAcceleration);
        values.put("heading", mHeading);
        values.put("timestamp", mTimestamp);
        // Written under "ntp" although the JSON name is "synced"; getInstanceFromCursor reads the
        // same column back.
        values.put("ntp", mServerSynced);
        values.put("active", mActive);
        values.put("driving_confidence", mActivityConfidence);
        values.put("battery_level", mBatteryLevel);
        values.put("events", mEvents);
        values.put("scenario_token", mScenarioToken);

        return values;
    }

    @JsonIgnore
    public Integer getId() { return mId; }

    /**
     * Not a stored field: looked up through DeviceUtils with the held Context each time the object
     * is serialized.
     */
    @JsonProperty("installation_id")
    public String getInstallationId() {
        return DeviceUtils.getInstance(mContext).getInstallationId();
    }

    @JsonProperty("organization_id")
    public int getOrganizationId() {
        return mOrganizationId;
    }

    @JsonProperty("vehicle_id")
    public int getVehicleId() {
        return mVehicleId;
    }

    @JsonProperty("route_id")
    public Integer getRouteId() { return mRouteId; }

    @JsonProperty("lat")
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("battery_level")
    public String getBatteryLevel() {
        return mBatteryLevel;
    }

    @JsonProperty("lng")
    public double getLongitude() {
        return mLongitude;
    }

    @JsonProperty("accuracy")
    public double getAccuracy() {
        return mAccuracy;
    }

    @JsonProperty("speed")
    public double getSpeed() {
        return mSpeed;
    }

    @JsonProperty("acceleration")
    public double getAcceleration() {
        return mAcceleration;
    }

    @JsonProperty("heading")
    public double getHeading() {
        return mHeading;
    }

    @JsonProperty("timestamp")
    public long getTimestamp() {
        return mTimestamp;
    }

    @JsonProperty("synced")
    public boolean isServerSynced() {
        return mServerSynced;
    }

    @JsonProperty("active")
    public boolean isActive() {
        return mActive;
    }

    @JsonProperty("activity_confidence")
    public String getDrivingConfidence() {
        return mActivityConfidence;
    }

    @JsonProperty("events")
    public String[] getEvents() {
        // Guards the empty case, since "".split(";") would give [""] instead of an empty array; a
        // null string is also mapped to an empty array.
        if (TextUtils.isEmpty(mEvents)) {
            return new String[]{};
        }
        // For example "A;B" gives ["A","B"], and a trailing separator as in "A;B;" gives the same
        // two elements because split drops trailing empty strings.
        return mEvents.split(";");
    }

    @JsonProperty("scenario_token")
    public String getmScenarioToken() {
        return mScenarioToken;
    }

    @JsonProperty("scenario_token")
    public void setmScenarioToken(String mScenarioToken) {
        this.mScenarioToken = mScenarioToken;
    }

    @JsonProperty("codename")
    public String getCodename() {
        // Constant type tag carried in every location's JSON.
        return CODENAME_WAYPOINT;
    }

    @Override
    @JsonIgnore
    public String getTable() {
        // Must match the column names used in getContentValues and getInstanceFromCursor.
        return "location";
    }
}

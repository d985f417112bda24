/*
 * Models a stop on a route, stored as a row of the "stop" table through the Entity contract and
 * exchanged as JSON through Jackson annotations. getInstanceFromCursor reads a row into the full
 * constructor, and getContentValues writes the same columns back. List fields are flattened:
 * address-scenario and order ids become comma-separated strings through toCSV and fromCSV, and the
 * EventsTime list becomes a Gson JSON string. Several names differ between JSON and table (stopId
 * is kept in the "event_type" column, distanceToPod in "distancetopod"). Members marked
 * @JsonIgnore, such as row id, route, organization and start timestamp, stay local.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.format.DateFormat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Lets incoming JSON carry properties that have no matching setter here without failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivinStop implements Serializable, Entity {

    /**
     * Type values for the "type" property and "typestop" column; nothing in this class compares
     * against them.
     */
    public static String KNOWN_STOP = "known_stop";
    public static String UNKNOWN_STOP = "unknown_stop";
    public static String PLANNED_STOP = "planned_stop";
    public static String WAREHOUSE_STOP = "warehouse_stop";
    /**
     * One timed event tied to an address scenario. Jackson uses the annotated accessors for JSON,
     * while Gson stores it in the "events" column by field name, so renaming a field changes the
     * stored JSON and how older rows read back.
     */
    public static class EventsTime {

        private String type;

        /**
         * Values for the type field.
         */
        public static final String CHECKIN= "CHECKIN";
        public static final String CHECKOUT= "CHECKOUT";
        public static final String TWV= "TWV";
        public static final String REV= "RV";
        public static final String EST= "EST";

        /**
         * Exposed to Jackson as "address_scenario_id" through its accessors, but stored by Gson
         * under this field name.
         */
        private int id_addressScenario;

        private double duration;
        /**
         * Kept as the raw string; nothing here parses it.
         */
        private String timeStamp;

        @JsonProperty("address_scenario_id")
        public int getId_addressScenario() {
            return id_addressScenario;
        }

        @JsonProperty("address_scenario_id")
        public void setId_addressScenario(int id_addressScenario) {
            this.id_addressScenario = id_addressScenario;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public double getDuration() {
            return duration;
        }

        public void setDuration(double duration) {
            this.duration = duration;
        }

        @JsonProperty("timestamp")
        public String getTimeStamp() {
            return timeStamp;
        }

        @JsonProperty("timestamp")
        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Row id, set only by the constructor that takes an id; while null, getContentValues leaves
     * "_id" out.
     */
    private Integer mId;
    private int mOrganizationId;
    /**
     * Primitive, so it is never null even though getRouteId returns an Integer.
     */
    private int mRouteId;
    private int mStopId;
    /**
     * Nullable coordinates: null means the stop has no position and is stored as SQL NULL.
     */
    private Double mLatitude;
    private Double mLongitude;
    private double mDuration;
    /**
     * Seconds since the epoch; getDatetime multiplies it by 1000 to get milliseconds.
     */
    private Double mStartTimestamp;
    /**
     * Stored as a comma-separated string in the "address_scenario_id" column.
     */
    private ArrayList<Integer> mAddressScenariosIds;
    private ArrayList<Integer> mOrdersIds;
    private boolean mIsFinalStop = false;
    /**
     * Boxed, so ismPodStop maps a null value to false.
     */
    private Boolean mPodStop = false;
    private boolean manual = false;
    /**
     * Held only in memory; getContentValues does not write it and its accessors are excluded from
     * JSON.
     */
    private Location mInitialGeoCenterStopLocation;
    /**
     * Boxed so that an unset distance can be stored as NULL; the getter reports it as 0.
     */
    private Double distanceToPod;
    private boolean mDelete = false;
    private String mType;
    private ArrayList<EventsTime> mEventsTimeArrayList;

    /**
     * Leaves ids, lists, coordinates and timestamp null and the flags at their field defaults; the
     * setters fill in the rest.
     */
    public DrivinStop() {}

    public DrivinStop(int id, int organizationId, int routeId, int stopId, double latitude, double longitude, double duration, double startTimestamp, ArrayList<Integer> addressScenariosIds, ArrayList<Integer> ordersIds, boolean isFinalStop, ArrayList<EventsTime> eventsTimeArrayList, boolean manual, double distanceToPod, boolean deleteStop, String typeStop) {
        // The delegated constructor sets every other field; only the row id is added here.
        this(organizationId, routeId, stopId, latitude, longitude, duration, startTimestamp, addressScenariosIds, ordersIds, isFinalStop, eventsTimeArrayList, manual , distanceToPod, deleteStop, typeStop);
        mId = id;
    }

    public DrivinStop(int organizationId, int routeId, int stopId, double latitude, double longitude, double duration, double startTimestamp, ArrayList<Integer> addressScenariosIds, ArrayList<Integer> ordersIds, boolean isFinalStop, ArrayList<EventsTime> eventsTimeArrayList, boolean manual,  double distanceToPod, boolean deleteStop, String typeStop)
    {
        mOrganizationId = organizationId;
        mRouteId = routeId;
        mStopId = stopId;
        // The primitive arguments are boxed here, so this constructor always leaves the
        // coordinates non-null; getInstanceFromCursor resets them to null afterwards where needed.
        mLatitude = latitude;
        mLongitude = longitude;
        mDuration = duration;
        mStartTimestamp = startTimestamp;
        mAddressScenariosIds = addressScenariosIds;
        mOrdersIds = ordersIds;
        mIsFinalStop = isFinalStop;
        mEventsTimeArrayList = eventsTimeArrayList;
        this.manual = manual;
        this.distanceToPod = distanceToPod;
        this.mDelete = deleteStop;
        this.mType = typeStop;
    }

    // -------------------------------------------------
    // Accessors

    @JsonIgnore
    public Integer getId() {
        return mId;
    }

    @JsonIgnore
    public Integer getRouteId() {
        return mRouteId;
    }

    @JsonIgnore
    public void setRouteId(int mRouteId) {
        this.mRouteId = mRouteId;
    }

    @JsonIgnore
    public Integer getOrganizationId() {
        return mOrganizationId;
    }

    @JsonIgnore
    public void setOrganizationId(int organizationId) {
        mOrganizationId = organizationId;
    }

    @JsonProperty("stop_id")
    public int getStopId() {
        return mStopId;
    }

    public void setStopId(int stopId){
        this.mStopId= stopId;
    }


    @JsonProperty("is_final_stop")
    public boolean getIsFinalStop() {
        return mIsFinalStop;
    }

    @JsonProperty("is_final_stop")
    public void setIsFinalStop(boolean isFinalStop) {
        mIsFinalStop = isFinalStop;
    }

    @JsonProperty("lat")
    public Double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("lat")
    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    @JsonProperty("lng")
    public Double getLongitude() {
        return mLongitude;
    }

    @JsonProperty("lng")
    public void setLongitude(Double longitud) {
        mLongitude = longitud;
    }


    @JsonProperty("duration")
    public Double getDuration(){return  mDuration;}

    @JsonProperty("duration")
    public void setDuration(Double duration){mDuration= duration;}

    @JsonIgnore
    public Double getStartTimestamp() {
        return mStartTimestamp;
    }

    @JsonIgnore
    public void setStartTimestamp(Double startTimestamp) {
        mStartTimestamp = startTimestamp;
    }

    @JsonProperty("datetime")
    public String getDatetime()
    {
        // Requires mStartTimestamp to be non-null. Seconds are scaled to milliseconds; for example
        // 86400.0 becomes 86400000 ms, which is 2 January 1970.
        Calendar calendar = Calendar.getInstance();
        // longValue drops any fractional seconds before scaling.
        calendar.setTimeInMillis(mStartTimestamp.longValue() * 1000L);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The zone is switched to UTC before formatting, so the text shows UTC time whatever the
        // device zone is.
        calendar.setTimeZone(utc);

        String date = DateFormat.format("dd-MM-yyyyTHH:mm:ss",calendar).toString();


        return date;
    }

    @JsonProperty("address_scenario_id")
    public ArrayList<Integer> getAddressScenariosIds() {
        return mAddressScenariosIds;
    }

    @JsonProperty("address_scenario_id")
    public void setAddressScenariosIds(ArrayList<Integer> addressScenariosIds) {
        mAddressScenariosIds = addressScenariosIds;
    }

    @JsonProperty("order_id")
    public ArrayList<Integer> getOrdersIds() {
        return mOrdersIds;
    }

    @JsonProperty("order_id")
    public void setOrdersIds(ArrayList<Integer> ordersIds) {
        mOrdersIds = ordersIds;
    }

    @JsonIgnore
    public boolean ismPodStop() {
        // Null-safe unboxing of the boxed flag.
        return mPodStop == null ? false: mPodStop;
    }

    @JsonIgnore
    public void setmPodStop(boolean mPodStop) {
        this.mPodStop = mPodStop;
    }

    @JsonProperty("events_type")
    public void setEventsTimeArrayList(ArrayList<EventsTime> eventsTimeArrayList) {
        mEventsTimeArrayList = eventsTimeArrayList;
    }

    @JsonProperty("events_time")
    public ArrayList<EventsTime> getmEventsTimeArrayList() {
        return mEventsTimeArrayList;
    }


    @JsonProperty("manual")
    public boolean getManual() {
        return manual;
    }

    @JsonProperty("manual")
    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @JsonProperty("distance")
    public double getDistanceToPod() {
        // An unset distance is reported as 0.
        return distanceToPod == null ? 0d : distanceToPod;
    }
    @JsonProperty("distance")
    public void setDistanceToPod(double distanceToPod) {
        this.distanceToPod = distanceToPod;
    }

    @JsonProperty("delete")
    public boolean getDelete() {
        return mDelete;
    }

    @JsonProperty("delete")
    public void setDelete(boolean delete) {
        mDelete = delete;
    }

    @JsonProperty("type")
    public String getmType() {
        return mType;
    }

    @JsonProperty("type")
    public void setmType(String mType) {
        this.mType = mType;
    }

    @JsonIgnore
    public Location getLocation() {
        // The provider name is empty and only latitude and longitude are set. Both coordinates
        // must be non-null because the Double getters are unboxed here.
        Location location = new Location("");
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        return location;
    }

    /**
     * Returns ContentValues object containing key-value pairs of stop attributes.
     *
     * @return Mapping of stop attributes to values.
     */
    @Override
    @JsonIgnore
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        // As in the location entity, "_id" is omitted for a new stop so that the database assigns
        // one.
        if(mId!=null) {
            values.put("_id", mId);
        }
        values.put("organization_id", mOrganizationId);
        values.put("route_id", mRouteId);
        // Null coordinates are written as NULL so that a stop without a position reads back as
        // null.
        if(mLatitude == null) {
            values.putNull("lat");
        } else {
            values.put("lat", mLatitude);
        }
        if(mLongitude == null) {
            values.putNull("lng");
        } else {
            values.put("lng", mLongitude);
        }
        // Seconds stored as a double; getInstanceFromCursor reads it back with getDouble.
        values.put("timestamp", mStartTimestamp);
        values.put("duration", mDuration);
        // The stop id is kept in the "event_type" column, and getInstanceFromCursor reads that
        // column back into stopId.
        values.put("event_type",mStopId);

        // Lists become CSV: [12, 7] becomes "12,7", and a null or empty list becomes "".
        String ids = toCSV(mAddressScenariosIds);
        String ordersIds = toCSV(mOrdersIds);

        values.put("address_scenario_id", ids);
        values.put("order_id", ordersIds);
        values.put("is_final_stop", mIsFinalStop ? 1 : 0);
        if(mEventsTimeArrayList != null){
            // Gson writes EventsTime by its field names, producing a JSON array string.
            values.put("events",  new Gson().toJson(mEventsTimeArrayList));
        }else {
            // The cast selects the String overload of put, which a bare null could not pick. A
            // NULL stored here makes getInstanceFromCursor return an empty list rather than null.
            values.put("events", (String)null);
        }
        values.put("manual", manual ? 1: 0);
        if(this.distanceToPod != null) {
            values.put("distancetopod", distanceToPod);
        }else{
            values.putNull("distancetopod");
        }
        // Flags are written as 1 or 0 and read back with "> 0".
        values.put("deletestop", mDelete ? 1 : 0);
        values.put("typestop", mType);

        return values;
    }

    /**
     * Creates and returns an new instance of this class whose values are obtained from the
     * current values in cursor.
     *
     * @param cursor Stop cursor alive at current database entry.
     * @return DrivinStop instance containing data from cursor.
     */
    public static DrivinStop getInstanceFromCursor(Context context, Cursor cursor) {

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int organization_id = cursor.getInt(cursor.getColumnIndex("organization_id"));
        int route_id = cursor.getInt(cursor.getColumnIndex("route_id"));
        // The isNull check keeps a missing coordinate distinct from a real 0.0.
        Double lat = (cursor.isNull(cursor.getColumnIndex("lat"))) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("lat")));
        Double lng = (cursor.isNull(cursor.getColumnIndex("lng"))) ? null : Double.valueOf(cursor.getDouble(cursor.getColumnIndex("lng")));
        double duration = cursor.getDouble(cursor.getColumnIndex("duration"));
        int stopId = cursor.getInt(cursor.getColumnIndex("event_type"));
        double timestamp = cursor.getDouble(cursor.getColumnIndex("timestamp"));

        String scenarioIdsCSV = cursor.getString(cursor.getColumnIndex("address_scenario_id"));
        String ordersIdsCSV = cursor.getString(cursor.getColumnIndex("order_id"));


        // "12,7" gives [12, 7], and "" gives an empty list because the single empty piece is
        // skipped.
        ArrayList<Integer> addressScenariosIdsList =  fromCSV(scenarioIdsCSV, ",");

        ArrayList<Integer> ordersIdsList =  fromCSV(ordersIdsCSV, ",");

        boolean is_final_stop = cursor.getInt(cursor.getColumnIndex("is_final_stop")) > 0;

        String eventsTypesJson = cursor.getString(cursor.getColumnIndex("events"));
        ArrayList<EventsTime> eventsTimes = new ArrayList<>();
        if (eventsTypesJson != null){
            // The anonymous TypeToken subclass captures the generic type ArrayList<EventsTime>, so
            // Gson builds EventsTime objects rather than generic maps.
            Type eventsTimeType = new TypeToken<ArrayList<EventsTime>>(){}.getType();
            eventsTimes = new Gson().fromJson(eventsTypesJson, eventsTimeType);
        }
        boolean manual  = cursor.getInt(cursor.getColumnIndex("manual")) > 0;
        double distance  = cursor.getDouble(cursor.getColumnIndex("distancetopod"));
        boolean delete  = cursor.getInt(cursor.getColumnIndex("deletestop")) > 0;
        String type  = cursor.getString(cursor.getColumnIndex("typestop"));

        // Null coordinates are passed as 0 only to satisfy the primitive parameters.
        DrivinStop stop = new DrivinStop(id, organization_id, route_id, stopId, lat == null ? 0d : lat, lng == null ? 0d : lng , duration, timestamp, addressScenariosIdsList, ordersIdsList, is_final_stop, eventsTimes, manual, distance, delete, type);
        // Missing coordinates stay null, as they were stored.
        stop.setLatitude(lat);
        stop.setLongitude(lng);
        return stop;
    }

    public static ArrayList<Integer> fromCSV(String string) {
        // Uses a comma as the separator.
        return  fromCSV(string,",");
    }

    public static ArrayList<Integer> fromCSV(String string, String separator) {
        ArrayList<Integer> ids = new ArrayList<>();
        // The separator is a regular expression for String.split, so characters such as "|" or "."
        // would need escaping. Empty pieces, as in "3,,5", are skipped to give [3, 5]. A
        // non-numeric piece throws NumberFormatException.
        List<String> pieces = Arrays.asList(string.split(separator));
        for (String id : pieces) {
            if (id != null && !id.isEmpty())
                ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    public static String toCSV(ArrayList<Integer> list) {
        return toCSV(list, ",");
    }

    public static String toCSV(ArrayList<Integer> list, String separator) {
        String string = "";
        // A null or empty list gives "", which fromCSV turns back into an empty list.
        if (list != null && list.size() > 0) {
            StringBuilder nameBuilder = new StringBuilder();
            for (Integer n : list) {
                nameBuilder.append(n.toString()).append(separator);
            }
            // Drops the trailing separator after the last element: [1, 2] builds "1,2," and
            // becomes "1,2". It removes one character, which is the whole comma separator.
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
            string = nameBuilder.toString();
        }
        return string;
    }

    @JsonIgnore
    public Location getmInitialGeoCenterStopLocation() {
        // In-memory only: it is neither stored in the table nor serialized.
        return mInitialGeoCenterStopLocation;
    }

    @JsonIgnore
    public void setmInitialGeoCenterStopLocation(Location mInitialGeoCenterStopLocation) {
        this.mInitialGeoCenterStopLocation = mInitialGeoCenterStopLocation;
    }

    @JsonIgnore
    @Override
    public String getTable() {
        // Must match the column names used in getContentValues and getInstanceFromCursor.
        return "stop";
    }
}

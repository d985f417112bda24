/*
 * Keeps the app's local SQLite store for GPS locations, accelerometer and rotation readings,
 * historical points, POD records, events, deliveries and stops, reached through one shared helper
 * instance. onCreate builds the current schema for a fresh install, and onUpgrade replays numbered
 * migration steps for an older file. Query methods hand back open cursors. The delete and
 * mark-as-sent methods take the highest _id already handled, usually with a route id, so rows
 * written after that point survive. Rows are added through insert, which replaces on conflict.
 */
package com.evnetra.drivin.app.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.entities.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Drivin.sql";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the device's old version on
     * next open, so each raise needs a matching upgrade step and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 24;

    /**
     * volatile together with the lock makes the double-checked creation in getDatabase publish a
     * fully built instance to every thread.
     */
    private static volatile Database sDatabase;
    private static final Object lock = new Object();

    /**
     * Only the first call builds the helper, so the context given then is the one kept; contexts
     * passed on later calls are ignored.
     */
    public static Database getDatabase(Context context) {
        if (sDatabase == null) {
            synchronized (lock) {
                if (sDatabase == null) {
                    sDatabase = new Database(context);
                }
            }
        }
        return sDatabase;
    }

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Table names used by the queries below; the string values are what SQL sees.
     */
    public interface TABLES {
        String LOCATION = "location";
        String HISTORICAL_DATA = "historical";

        String EVENT = "event";
        String STOP = "stop";
        String DELIVERY = "delivery";
        String POD = "pod";
        String ORDEN = "orden";
        String ACCEL = "accel";
        String ROTATION = "rotation";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // For a fresh install only onCreate runs and no upgrade step does, so this schema must
        // already hold every column the upgrade steps add.
        String location_table = "CREATE TABLE " + TABLES.LOCATION + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "vehicle_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "accuracy" + " REAL, "
                + "speed" + " REAL, "
                + "acceleration" + " REAL, "
                + "heading" + " REAL, "
                + "timestamp" + " INTEGER, "
                + "ntp" + " INTEGER, "
                + "active" + " INTEGER, "
                + "driving_confidence" + " TEXT, "
                + "battery_level" + " TEXT, "
                + "events" + " TEXT, "
                + "scenario_token" + " TEXT "
                + ");";

        db.execSQL(location_table);

        // SQLite table names are case-insensitive, so "Orden" here is the same table as
        // TABLES.ORDEN.
        String ordenes_table = "CREATE TABLE " + "Orden" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "orden_id INTEGER NOT NULL, "
                + "orden_status_id INTEGER NOT NULL"
                + ");";

        db.execSQL(ordenes_table);

        String accelerometer_table = "CREATE TABLE " + TABLES.ACCEL + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fleet_id" + " INTEGER, "
                + "x" + " REAL, "
                + "y" + " REAL, "
                + "z" + " REAL, "
                + "timestamp" + " TEXT"
                + ");";

        db.execSQL(accelerometer_table);

        String rotation_table = "CREATE TABLE " + TABLES.ROTATION + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fleet_id" + " INTEGER, "
                + "x" + " REAL, "
                + "y" + " REAL, "
                + "z" + " REAL, "
                + "timestamp" + " TEXT"
                + ");";

        db.execSQL(rotation_table);

        String historical_data_table = "CREATE TABLE " + TABLES.HISTORICAL_DATA + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "scenario_id" + " INTEGER, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " TEXT"
                + ");";

        db.execSQL(historical_data_table);

        String pod_table = "CREATE TABLE " + TABLES.POD + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "scenario_id" + " INTEGER, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "type" + " INTEGER, "
                + "object_id" + " INTEGER, "
                + "closed" + " INTEGER, "
                + "status_id" + " INTEGER, "
                + "images" + " TEXT, "
                + "comment" + " TEXT, "
                + "signature" + " TEXT, "
                + "timestamp" + " TEXT"
                + ");";

        db.execSQL(pod_table);

        String event_table = "CREATE TABLE " + TABLES.EVENT + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "event_type" + " INTEGER, "
                + "duration" + " INTEGER, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19), "
                + "address_scenario_id" + " INTEGER, "
                + "address_id" + " INTEGER, "
                + "address_code" + " VARCHAR(255), "
                + "vehicle_result_trip_id" + " INTEGER,"
                + "picture" + " TEXT, "
                + "detail" + " TEXT, "
                + "video" + " TEXT, "
                + "should_delete" + " INTEGER, "
                + "should_send" + " INTEGER, "
                + "comment" + " TEXT "
                + ");";

        db.execSQL(event_table);

        String delivery_table = "CREATE TABLE " + TABLES.DELIVERY + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "address" + " VARCHAR(255), "
                + "client_name" + " VARCHAR(255), "
                + "description" + " VARCHAR(255), "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19) "
                + ");";

        db.execSQL(delivery_table);

        // event_type is UNIQUE, so with insert's replace policy a second stop with the same
        // event_type deletes the earlier row instead of failing.
        String stop_table = "CREATE TABLE " + TABLES.STOP + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "event_type" + " INTEGER UNIQUE, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19), "
                + "duration" + " INTEGER, "
                + "address_scenario_id" + " VARCHAR(255), "
                + "order_id" + " VARCHAR(255), "
                + "is_final_stop" + " INTEGER , "
                + "events" + " TEXT, "
                + "manual" + " INTEGER, "
                + "distancetopod" + " INTEGER, "
                + "deletestop" + " INTEGER ,"
                + "typestop" + " TEXT"
                + ");";

        db.execSQL(stop_table);
    }

    public Cursor getHistoricalRoute(int scenario_id) {
        String sql = "SELECT * FROM " + TABLES.HISTORICAL_DATA + " WHERE scenario_id = " + String.valueOf(scenario_id) + " ;";
        // Every query opens the writable database even for reads; the Cursor comes back open and
        // the caller must close it.
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    public Cursor getLocations() {
        return getLocations(100);
    }

    /**
     * Rows come oldest first by _id. With limit 100 and 250 stored rows, _id 1 to 100 are
     * returned, and deleteGPSLocation with the last _id read then clears exactly that batch.
     */
    public Cursor getLocations(int limit) {
        String sql = "SELECT * FROM " + TABLES.LOCATION + " ORDER BY _id LIMIT " + limit + ";";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    /**
     * Events needing upload that may be removed after sending; the next method returns those that
     * must be kept after sending.
     */
    public Cursor getEventsToUpdate() {
        String sql = "SELECT * FROM " + TABLES.EVENT ;
        sql += " WHERE should_send = 1 AND should_delete = 1;";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    public Cursor getEventsToUpdateAndDontDelete() {
        String sql = "SELECT * FROM " + TABLES.EVENT ;
        sql += " WHERE should_send = 1 AND should_delete = 0;";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    /**
     * Marks as sent the route's events with _id up to and including id.
     */
    public int updateEventsMarkAsSent(int id, Integer routeId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The string "0" is stored as integer 0 because the column has INTEGER affinity, so the
        // should_send = 1 queries stop matching these rows.
        values.put("should_send", "0");

        // Rows are only marked, not removed; deleteEvents removes should_delete = 1 rows
        // separately.
        return db.update(TABLES.EVENT, values, "_id <= ? AND route_id = ? AND should_delete = 1", new String[]{String.valueOf(id), String.valueOf(routeId)});
    }

    /**
     * Counterpart for events kept after sending: clears should_send on the route's should_delete =
     * 0 rows up to id, so they stay in the table but leave the upload query.
     */
    public int updateEventsThatShouldNotDeleteMarkAsSent(int id, Integer routeId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("should_send", "0");

        return db.update(TABLES.EVENT, values, "_id <= ? AND route_id = ? AND should_delete = 0", new String[]{String.valueOf(id), String.valueOf(routeId)});
    }

    /**
     * Sets one event back to should_send = 1 and rewrites its time, address ids and position;
     * address and location are dereferenced, so neither may be null.
     */
    public int updateEventRecalculate(int id, String timestamp, Address address, Location location) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("should_send", "1");
        values.put("timestamp", timestamp);
        values.put("address_scenario_id", address.getAddressScenarioId());
        values.put("address_code", address.getCode());
        values.put("address_id", address.getId());
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());

        return db.update(TABLES.EVENT, values, "_id = " + id, null);
    }

    /**
     * Matches on type alone, across all routes and regardless of the send and delete flags.
     */
    public Cursor getEventByType(int type) {
        String sql = "SELECT * FROM " + TABLES.EVENT + " WHERE event_type = " + type + " ;";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    public Cursor getStops() {
        String sql = "SELECT * FROM " + TABLES.STOP + ";";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    public Cursor getDeliveries() {
        String sql = "SELECT * FROM " + TABLES.DELIVERY + ";";
        SQLiteDatabase db = this.getWritableDatabase();

        return db.rawQuery(sql, null);
    }

    /**
     * Removes the route's stops with _id up to and including id, so pass the highest _id already
     * handled for that route. Example: id 40 removes the route's rows 1 to 40; other routes' rows
     * stay.
     */
    public int deleteStops(int id, Integer routeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLES.STOP, "_id <= " + id + " AND route_id = ?", new String[]{String.valueOf(routeId)});
    }

    /**
     * Removes every event, including ones still marked should_send = 1.
     */
    public int deleteAllEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLES.EVENT, null, null);
    }

    /**
     * Only rows flagged should_delete = 1 are removed; events kept after sending survive this
     * call.
     */
    public int deleteEvents(int id, Integer routeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLES.EVENT, "_id <= " + id + " AND should_delete = 1 AND route_id = ?", new String[]{String.valueOf(routeId)});
    }

    /**
     * Same cut-off rule as deleteStops: the route's deliveries with _id up to id are removed.
     */
    public int deleteDeliveries(int id, Integer routeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLES.DELIVERY, "_id <= " + id + " AND route_id = ?", new String[]{String.valueOf(routeId)});
    }

    /**
     * Unlike the other deletes there is no route filter, so every location row up to id goes,
     * whatever its route.
     */
    public int deleteGPSLocation(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLES.LOCATION, "_id <= " + id, null);
    }

    public Cursor getPendingPOD() {
        String sql = "SELECT * FROM " + TABLES.POD + " ;";

        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * Keeps only rows whose timestamp text equals today's date in yyyy_MM_dd form, in the device's
     * default time zone; any row stored in another format is removed, even one from today.
     */
    public void deleteOldHistorical() {
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy_MM_dd");
        String today = mFormat.format(new Date());
        String sql = "DELETE FROM " + TABLES.HISTORICAL_DATA + " WHERE timestamp <> ? ;";

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql, new Object[]{today});
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE " + TABLES.HISTORICAL_DATA + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "scenario_id" + " INTEGER, "
                    + "lat" + " REAL, "
                    + "lng" + " REAL, "
                    + "timestamp" + " TEXT"
                    + ");");
        }
    }

    /**
     * Clears all historical points; a missing table is handled by the same create-on-failure path.
     */
    public void deleteHistorical() {
        String sql = "DELETE FROM " + TABLES.HISTORICAL_DATA + ";";

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE " + TABLES.HISTORICAL_DATA + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "scenario_id" + " INTEGER, "
                    + "lat" + " REAL, "
                    + "lng" + " REAL, "
                    + "timestamp" + " TEXT"
                    + ");");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-ifs, so a device falls through every later step in
        // order. Example: oldVersion 20 runs upgrade_21, 22, 23 and 24.
        if (oldVersion <= 9) {
            upgrade_10(db);
        }
        if (oldVersion <= 10) {
            upgrade_11(db);
        }
        if (oldVersion <= 11) {
            upgrade_12(db);
        }
        if (oldVersion <= 12) {
            upgrade_13(db);
        }
        if (oldVersion <= 13) {
            upgrade_14(db);
        }
        if (oldVersion <= 14) {
            upgrade_15(db);
        }
        if (oldVersion <= 15) {
            upgrade_16(db);
        }
        if (oldVersion <= 16) {
            upgrade_17(db);
        }
        if (oldVersion <= 17) {
            upgrade_18(db);
        }
        if (oldVersion <= 18) {
            upgrade_19(db);
        }
        if (oldVersion <= 19) {
            upgrade_20(db);
        }
        if (oldVersion <= 20) {
            upgrade_21(db);
        }
        if (oldVersion <= 21) {
            upgrade_22(db);
        }
        if (oldVersion <= 22) {
            upgrade_23(db);
        }
        if (oldVersion <= 23) {
            upgrade_24(db);
        }
    }

    /**
     * Creates the event table with its first eight columns only; later steps add the remaining
     * ones with ALTER TABLE.
     */
    public void upgrade_10(SQLiteDatabase db) {
        String event_table = "CREATE TABLE " + TABLES.EVENT + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "event_type" + " INTEGER, "
                + "duration" + " INTEGER, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19) "
                + ");";

        db.execSQL(event_table);
    }

    public void upgrade_11(SQLiteDatabase db) {
        String delivery_table = "CREATE TABLE " + TABLES.DELIVERY + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "address" + " VARCHAR(255), "
                + "client_name" + " VARCHAR(255), "
                + "description" + " VARCHAR(255), "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19) "
                + ");";

        db.execSQL(delivery_table);
    }

    /**
     * The stop table starts without is_final_stop, events, manual, distancetopod, deletestop and
     * typestop; steps 13 and 15 to 18 add them.
     */
    public void upgrade_12(SQLiteDatabase db) {
        String stop_table = "CREATE TABLE " + TABLES.STOP + "("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "organization_id" + " INTEGER, "
                + "route_id" + " INTEGER, "
                + "event_type" + " INTEGER UNIQUE, "
                + "lat" + " REAL, "
                + "lng" + " REAL, "
                + "timestamp" + " VARCHAR(19), "
                + "duration" + " INTEGER, "
                + "address_scenario_id" + " VARCHAR(255), "
                + "order_id" + " VARCHAR(255) "
                + ");";

        db.execSQL(stop_table);
    }

    public void upgrade_13(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.STOP + " ADD is_final_stop INTEGER;";
        db.execSQL(sql);
    }

    private void upgrade_14(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD address_scenario_id INTEGER;";
        db.execSQL(sql);

        sql = "ALTER TABLE " + TABLES.EVENT + " ADD address_id INTEGER;";
        db.execSQL(sql);

        sql = "ALTER TABLE " + TABLES.EVENT + " ADD address_code VARCHAR(255);";
        db.execSQL(sql);
    }

    private void upgrade_15(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.STOP + " ADD events TEXT;";
        db.execSQL(sql);
    }

    private void upgrade_16(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.STOP + " ADD manual INTEGER;";
        db.execSQL(sql);

        sql = "ALTER TABLE " + TABLES.STOP + " ADD distancetopod INTEGER;";
        db.execSQL(sql);
    }

    private void upgrade_17(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.STOP + " ADD deletestop INTEGER;";
        db.execSQL(sql);
    }

    private void upgrade_18(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.STOP + " ADD typestop TEXT;";
        db.execSQL(sql);
    }

    private void upgrade_19(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.LOCATION + " ADD scenario_token TEXT ";
        db.execSQL(sql);
    }

    private void upgrade_20(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD vehicle_result_trip_id INTEGER;";
        db.execSQL(sql);
    }

    private void upgrade_21(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD picture  TEXT;";
        db.execSQL(sql);

        sql = "ALTER TABLE " + TABLES.EVENT + " ADD detail  TEXT;";
        db.execSQL(sql);
    }

    private void upgrade_22(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD video  TEXT;";
        db.execSQL(sql);
    }

    /**
     * The default of 1 marks every event already stored as both to be sent and removable after
     * sending.
     */
    private void upgrade_23(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD should_send INTEGER DEFAULT 1;";
        db.execSQL(sql);
        sql = "ALTER TABLE " + TABLES.EVENT + " ADD should_delete INTEGER DEFAULT 1;";
        db.execSQL(sql);
    }

    private void upgrade_24(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLES.EVENT + " ADD comment TEXT;";
        db.execSQL(sql);
    }

    /**
     * CONFLICT_REPLACE makes a clash on a unique column, such as _id or the stop table's
     * event_type, delete the old row and write the new one.
     */
    public void insert(Entity entity) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insertWithOnConflict(entity.getTable(), null, entity.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

}

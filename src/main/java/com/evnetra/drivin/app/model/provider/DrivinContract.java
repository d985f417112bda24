package com.evnetra.drivin.app.model.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evnetra.drivin.app.R;

public class DrivinContract {

    /**
     * These path segments are the only ones DrivinProvider registers with its UriMatcher. A new
     * table therefore needs a constant here, a matcher entry in the provider, and a table branch
     * in each provider switch.
     */
    public interface PATHS {
        String LOCATION = "location";
        String ROTATION = "rotation";
        String ACCEL = "accel";
    }

    public interface EVENT_COLUMNS {
        String ORGANIZATION_ID = "organization_id";
        String VEHICLE_ID = "vehicle_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String DURATION = "duration";
        String VIDEO_NAME = "video";
        String PICTURE = "picture";
        String EVENT_TYPE_ID = "event_type";
        String DETAIL = "detail";
        String COMMENT = "comment";
        String SHOULD_DELETE = "should_delete";
        String SHOULD_SEND = "should_send";
        String ADDRESS_CODE = "address_code";
        String ADDRESS_ID = "address_id";
        String ADDRESS_SCENARIO_ID = "address_scenario_id";
        String VEHICLE_RESULT_TRIP_ID = "vehicle_result_trip_id";
        String ROUTE_ID = "route_id";
    }

    public interface LOCATION_COLUMNS {
        String ACTIVE = "active";
        String ORGANIZATION_ID = "organization_id";
        String VEHICLE_ID = "vehicle_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String EVENTS = "events";
        /**
         * The constant name and the stored column name differ ("ntp"). Callers must use the
         * constant rather than guess the column from its name.
         */
        String SERVER_SYNCED = "ntp";
        String SPEED = "speed";
        String HEADING = "heading";
        String ACCELERATION = "acceleration";
        String ACCURACY = "accuracy";
        String ACTIVITY_CONFIDENCE = "driving_confidence";
        String BATTERY_LEVEL = "battery_level";
        String ROUTE_ID = "route_id";
        String SCENARIO_TOKEN = "scenario_token";
    }

    public interface HISTORICAL_DATA_COLUMNS {
        String SCENARIO_ID = "scenario_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
    }

    public interface STOP_COLUMNS {
        String ADDRESS_SCENARIO_ID = "address_scenario_id";
        String ORDER_ID = "order_id";
        /**
         * Stored under "event_type", the same column string used by EVENT_COLUMNS.EVENT_TYPE_ID.
         */
        String STOP_ID = "event_type";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TYPE = "typestop";
        String DELETE = "deletestop";
        String TIMESTAMP = "timestamp";
        String DISTANCETOPOD = "distancetopod";
        String MANUAL = "manual";
        String DURATION = "duration";
        String VEHICLE_ID = "vehicle_id";
        String ROUTE_ID = "route_id";
        String EVENTS = "events";
        String ORGANIZATION_ID = "organization_id";
        String IS_FINAL_STOP = "is_final_stop";
    }

    public interface DELIVERY_COLUMNS {
        String ROUTE_ID = "route_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String VEHICLE_ID = "vehicle_id";
        String ORGANIZATION_ID = "organization_id";
        String CLIENT_NAME = "client_name";
        String ADDRESS = "address";
        String DESCRIPTION = "description";
    }

    public interface ACCEL_COLUMNS {
        String FLEET_ID = "fleet_id";
        String ACCEL_X = "x";
        String ACCEL_Y = "y";
        String ACCEL_Z = "z";
        String TIMESTAMP = "timestamp";
    }

    public interface ROTATION_COLUMNS {
        String FLEET_ID = "fleet_id";
        String ROTATION_X = "x";
        String ROTATION_Y = "y";
        String ROTATION_Z = "z";
        String TIMESTAMP = "timestamp";
    }

    public interface POD_DATA_COLUMNS {
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String SIGNATURE = "signature";
        String CLOSED = "closed";
        String IMAGES = "images";
        String COMMENT = "comment";
        String OBJECT_ID = "object_id";
        String SCENARIO_ID = "scenario_id";
        String STATUS_ID = "status_id";
    }

    public static Uri getBaseContentUri(Context context) {
        return Uri.parse("content://" + context.getString(R.string.drivin_content_authority));
    }

    /**
     * Implementing BaseColumns gives this entry the inherited _ID and _COUNT names alongside its
     * own columns.
     */
    public static final class OrdenEntry implements BaseColumns {
        public static final String TABLE_NAME = "Orden";
        public static final String COLUMN_ORDEN_ID = "orden_id";
        public static final String COLUMN_ORDER_STATUS_ID = "orden_status_id";
        public static final String COLUMN_ORDER_PRIORITY = "priority";
        public static final String COLUMN_ORDER_DELIVERY_TIME = "delivery_time";
    }

    /**
     * Implementing LOCATION_COLUMNS makes the columns reachable as LOCATION.LATITUDE and so on,
     * next to this table's URI and types.
     */
    public static class LOCATION implements LOCATION_COLUMNS {
        /**
         * The provider's getType returns the directory type; the single-row type is defined for
         * item URIs, which the provider's matcher does not register.
         */
        public static final String CURSOR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.evnetra.drivin.location";
        public static final String ROW_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.evnetra.drivin.location";

        public static Uri getContentUri(Context context) {
            return getBaseContentUri(context).buildUpon().appendPath(PATHS.LOCATION).build();
        }
    }

    public static class ACCEL implements ACCEL_COLUMNS {
        /**
         * The MIME suffix here is "acceleration", while the URI path segment is "accel".
         */
        public static final String CURSOR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.evnetra.drivin.acceleration";
        public static final String ROW_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.evnetra.drivin.acceleration";

        public static Uri getContentUri(Context context) {
            return getBaseContentUri(context).buildUpon().appendPath(PATHS.ACCEL).build();
        }
    }

    public static class ROTATION implements ROTATION_COLUMNS {
        public static final String CURSOR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.evnetra.drivin.rotation";
        public static final String ROW_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.evnetra.drivin.rotation";

        public static Uri getContentUri(Context context) {
            return getBaseContentUri(context).buildUpon().appendPath(PATHS.ROTATION).build();
        }
    }
}

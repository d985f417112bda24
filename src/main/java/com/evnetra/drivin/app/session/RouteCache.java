/*
 * Keeps per-route progress in two stores: point lists as serialized files under the app's
 * files/routes folder, named by route id, and timer values in shared preferences, keyed by route
 * description. Point lists are read and written through the inherited load and save, so writes
 * happen later on a background thread. A route counts as started once any timer value is stored
 * for it. SerializableLatLng carries coordinates both through Java serialization and through
 * Android parcels.
 */
package com.evnetra.drivin.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.model.Route;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteCache extends AbstractCache {

    private static final String PREFERENCES = "started_routes.preferences";
    private static final String ROUTE_CACHE_FOLDER = "routes";
    private static final String ROUTE_PATH_FORMAT = "route_%d.cache";

    private static RouteCache instance;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Synchronized so concurrent first calls still create one instance; once created, the context
     * passed in later calls is ignored.
     */
    public static synchronized RouteCache getCache(Context context) {
        if (instance == null) {
            instance = new RouteCache(context);
        }
        return instance;
    }

    /**
     * Mode 0 opens the preferences file as private to the app.
     */
    public RouteCache(Context con) {
        this.mContext = con;
        this.mSharedPreferences = con.getSharedPreferences(PREFERENCES, 0);
    }

    /**
     * Returns null both when no file exists and when reading fails, since load returns null on any
     * exception; the unchecked cast throws ClassCastException if the file holds another type.
     */
    public CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>> getRoutePoints(final Route route) {
        if (getRouteCacheFile(route).exists()) {
            return (CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>>) load(getRouteCacheFile(route));
        } else {
            return null;
        }
    }

    /**
     * Passing null routePoints makes save delete the route's file instead of writing it.
     */
    public void setRoutePoints(final Route route, final CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>> routePoints) {
        save(routePoints, getRouteCacheFile(route));
    }

    /**
     * Keyed by description rather than id, so routes with equal descriptions share one timer.
     */
    public void setRouteTimer(final Route route, final long timeInMillis) {
        mSharedPreferences.edit().putLong(route.getDescription(), timeInMillis).apply();
    }

    /**
     * Returns 0 when no timer was stored; use isRouteStarted to tell that apart from a stored 0.
     */
    public long getRouteTimer(final Route route) {
        return mSharedPreferences.getLong(route.getDescription(), 0);
    }

    /**
     * True after any setRouteTimer call, even one storing 0.
     */
    public boolean isRouteStarted(final Route route) {
        return mSharedPreferences.contains(route.getDescription());
    }

    /**
     * For id 42 this gives files/routes/route_42.cache; mkdirs makes the folder exist before save
     * opens a stream into it, and Locale.US keeps the digits ASCII.
     */
    private File getRouteCacheFile(final Route route) {
        String fileName = String.format(Locale.US, ROUTE_PATH_FORMAT, route.getId());
        File file = new File(mContext.getFilesDir(), ROUTE_CACHE_FOLDER);
        file.mkdirs();
        file = new File(file, fileName);
        return file;
    }

    /**
     * Deletes every cached route file that does not belong to one of the given routes.
     */
    public void clearCacheOfRoutesNotInList(List<Route> routes) {
        File file = new File(mContext.getFilesDir(), ROUTE_CACHE_FOLDER);
        // listFiles returns null when the folder is missing, which the check below skips.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // A file survives only if its name equals the name built for some listed route, so
                // an empty list deletes every file in the folder.
                boolean delete = true;
                for (Route r : routes) {
                    String s = String.format(Locale.US, ROUTE_PATH_FORMAT, r.getId());
                    if (f.getName().equals(s)) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    f.delete();
                }
            }
        }
    }

    public static class SerializableLatLng implements Serializable, Parcelable {

        private double mLatitude;
        private double mLongitude;

        public SerializableLatLng(double latitude, double longitude) {
            this.mLatitude = latitude;
            this.mLongitude = longitude;
        }

        public SerializableLatLng(LatLng latLng) {
            this.mLatitude = latLng.latitude;
            this.mLongitude = latLng.longitude;
        }

        /**
         * Reads latitude then longitude, the same order writeToParcel writes them.
         */
        protected SerializableLatLng(Parcel in) {
            mLatitude = in.readDouble();
            mLongitude = in.readDouble();
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public LatLng getLatLng() {
            return new LatLng(mLatitude, mLongitude);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(mLatitude);
            dest.writeDouble(mLongitude);
        }

        /**
         * Parcelable types need this static CREATOR field to be rebuilt from a parcel.
         */
        public static final Parcelable.Creator<SerializableLatLng> CREATOR = new Parcelable.Creator<SerializableLatLng>() {
            @Override
            public SerializableLatLng createFromParcel(Parcel in) {
                return new SerializableLatLng(in);
            }

            @Override
            public SerializableLatLng[] newArray(int size) {
                return new SerializableLatLng[size];
            }
        };

    }

}

/*
 * Holds one location fix with its speed, accuracy, device timestamp, coordinates and the server
 * time when it was cached. LocationPreferences stores it as JSON through Gson, which fills the
 * fields directly after calling the no-argument constructor.
 */
package com.evnetra.drivin.app.utils;

public class LocationObject {

    private Double mSpeed;

    private Float mAccuracy;

    private long location_timestamp;

    private Double lat;

    private Double lng;

    /**
     * Stamped from the caller's current time; LastLocationHelper measures the fix's age from this
     * field rather than from location_timestamp.
     */
    private long server_time;

    public LocationObject() {
    }

    public LocationObject(Double mSpeed, Float mAccuracy, long location_timestamp, Double lat, Double lng, long server_time) {
        this.mSpeed = mSpeed;
        this.mAccuracy = mAccuracy;
        this.location_timestamp = location_timestamp;
        this.lat = lat;
        this.lng = lng;
        this.server_time = server_time;
    }

    public Double getmSpeed() {
        return mSpeed;
    }

    public void setmSpeed(Double mSpeed) {
        this.mSpeed = mSpeed;
    }

    public Float getmAccuracy() {
        return mAccuracy;
    }

    public void setmAccuracy(Float mAccuracy) {
        this.mAccuracy = mAccuracy;
    }

    public long getLocation_timestamp() {
        return location_timestamp;
    }

    public void setLocation_timestamp(long location_timestamp) {
        this.location_timestamp = location_timestamp;
    }

    /**
     * lat and lng are boxed Double values but are returned as double, so an object read from JSON
     * without them throws NullPointerException here.
     */
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getServer_time() {
        return server_time;
    }

    public void setServer_time(long server_time) {
        this.server_time = server_time;
    }

}

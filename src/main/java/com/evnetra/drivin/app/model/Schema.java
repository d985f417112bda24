package com.evnetra.drivin.app.model;

/**
 * A schema (dispatch plan) of the organization, read by Gson from {"schemas": [{"id", "name",
 * "lat", "lng"}]}. lat and lng are 0 when the schema has no position.
 */
public class Schema {
    private int id;
    private String name;
    private double lat;
    private double lng;

    public Schema() {
    }

    public Schema(int id, String name, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

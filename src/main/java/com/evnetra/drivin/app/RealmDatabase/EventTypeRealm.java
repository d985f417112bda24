/*
 * Holds one named event type as a Realm record, tied to a route id and optionally to an address
 * scenario, with a timestamp kept as text. Both constructors only assign fields.
 */
package com.evnetra.drivin.app.RealmDatabase;

import io.realm.RealmObject;

public class EventTypeRealm extends RealmObject {

    private int id;
    private String name;
    private String timestamp;
    /**
     * Boxed `Integer`, so it can be null, unlike the primitive `id` and `route_id`.
     */
    private Integer address_scenario_id;
    private int route_id;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public EventTypeRealm() {
    }

    /**
     * Parameters come in the order id, route_id, name, timestamp, scenario id, which differs from
     * the field order. Swapping the first two ints still compiles but stores the ids in the wrong
     * fields.
     */
    public EventTypeRealm(int id, int route_id, String name, String timestamp, Integer address_scenario_id) {
        this.id = id;
        this.route_id = route_id;
        this.name = name;
        this.timestamp = timestamp;
        this.address_scenario_id = address_scenario_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getAddress_scenario_id() {
        return address_scenario_id;
    }

    public void setAddress_scenario_id(Integer address_scenario_id) {
        this.address_scenario_id = address_scenario_id;
    }

    public int getRoute_id() {
        return route_id;
    }

    public void setRoute_id(int route_id) {
        this.route_id = route_id;
    }

}

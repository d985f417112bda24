/*
 * Maps each server endpoint to a string resource holding its route, and builds full URLs from the
 * shared host and path resources. The one- and two-argument overloads pass token as true to the
 * three-argument methods: one picks between the regular and v3 path, the other fills format
 * arguments into the route. ORDER_LIST, ORDEN_LIST and PRODUCTO_LIST share one resource, as do
 * VEHICLE_RESULT and OPTIMIZE, so each group builds identical URLs.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;

import com.evnetra.drivin.app.R;

public enum API {
    LOGIN(R.string.api_login),
    LOGOUT(R.string.api_logout),
    SCENARIO_LIST(R.string.api_scenario_list),
    ROUTE_LIST(R.string.api_route_list),
    ORDER_LIST(R.string.api_order_list),
    ORDEN_LIST(R.string.api_order_list),
    PRODUCTO_LIST(R.string.api_order_list),
    ORDER_UPDATE(R.string.api_order_update),
    ADDRESS_SCENARIO_UPDATE(R.string.api_address_scenario_update),
    PRODUCTO_UPDATE(R.string.api_product_update),
    ORDENES_UPDATE(R.string.api_ordenes_update),
    GEOREF(R.string.api_georef),
    TRACKING(R.string.api_tracking),
    VEHICLES(R.string.api_vehicles),
    ADDRESS(R.string.api_address),
    EVENT_TYPES(R.string.api_event_types),
    RESET_PASSWORD(R.string.api_reset_password),
    VEHICLE_RESULT(R.string.vehicle_result_put),
    OPTIMIZE(R.string.vehicle_result_put),
    CHANGE_PASSWORD(R.string.api_change_password),
    OFFLINE_POD(R.string.api_offline_pod),
    OSRM_DIRECTIONS(R.string.api_osrm);

    /**
     * String resource id of the route, resolved against the Context on every getUrl call rather
     * than cached.
     */
    private int mRouteResource;

    API(int routeResource) {
        mRouteResource = routeResource;
    }

    /**
     * A call such as getUrl(ctx, false) binds here, not to the varargs overload, so false means
     * the regular path and the path segment is still included.
     */
    public String getUrl(Context c, boolean v3) {
        return getUrl(c, true, v3);
    }

    public String getUrl(Context c, Object... args) {
        return getUrl(c, true, args);
    }

    public String getUrl(Context c, boolean token, boolean v3) {
        String host = c.getString(R.string.api_host);
        String path = c.getString(R.string.api_path);

        if (token) {
            return host + (v3 ? c.getString(R.string.api_path_v3) : path) + c.getString(mRouteResource);
        } else {
            return host + c.getString(mRouteResource);
        }
    }

    public String getUrl(Context c, boolean token, Object... args) {
        String host = c.getString(R.string.api_host);
        String path = c.getString(R.string.api_path);

        if (token) {
            return host + path + c.getString(mRouteResource, args);
        } else {
            return host + c.getString(mRouteResource, args);
        }
    }
}

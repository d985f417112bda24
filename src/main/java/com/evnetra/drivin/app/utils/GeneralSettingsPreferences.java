/*
 * Stores two display flags for orders in a private SharedPreferences file, and both default to
 * false. Each getter reads the stored value again on every call and copies it into its field. Each
 * setter saves the value with apply() and also updates the field. Because apply() updates the
 * in-memory preferences at once, a getter called right after a setter sees the new value, even
 * before the write reaches disk.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GeneralSettingsPreferences {
    /**
     * Keys share the "generalsett." prefix to keep them apart from other preferences.
     */
    private static final String SHARED_NAME = "generalsett.name";
    private static final String PATH_ORDERS_COUNTERS = "generalsett."+"show_counters";
    private static final String PATH_ORDERS_ACCEPTED = "generalsett."+"show_accepted";

    private boolean isShowingOrderCounters;
    private boolean isHidingAcceptedOrders;

    private SharedPreferences prefs;

    public GeneralSettingsPreferences(Context context){
        // Instances opened with the same name share one preferences file, so a change made through
        // one instance is seen by the getters of another.
        prefs = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public boolean isShowingOrderCounters()
    {
        isShowingOrderCounters = prefs.getBoolean(PATH_ORDERS_COUNTERS, false);
        return isShowingOrderCounters;
    }

    public void setShowingOrderCounters(boolean isShowingOrderCounters)
    {
        // apply() writes to disk in the background and reports no failure. The cached field is
        // updated only after the edit has been queued.
        prefs.edit().putBoolean(PATH_ORDERS_COUNTERS, isShowingOrderCounters).apply();
        this.isShowingOrderCounters = isShowingOrderCounters;
    }

    public boolean isHidingAcceptedOrders()
    {
        isHidingAcceptedOrders = prefs.getBoolean(PATH_ORDERS_ACCEPTED, false);
        return isHidingAcceptedOrders;
    }

    public void setHidingAcceptedOrders(boolean isHidingAcceptedOrders)
    {
        prefs.edit().putBoolean(PATH_ORDERS_ACCEPTED, isHidingAcceptedOrders).apply();
        this.isHidingAcceptedOrders = isHidingAcceptedOrders;
    }
}

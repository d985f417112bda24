/*
 * Records a boot event in the local database after the device restarts, but only while the first
 * cached route is in progress. It first clears the settings cache. It then builds a UTC timestamp
 * and takes the last stored location, falling back to 0.0, 0.0. It reads the route, vehicle and
 * event types from the session cache and inserts a DrivinEvent using the ID of an event type whose
 * name contains "boot".
 */
package com.evnetra.drivin.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // LOCKED_BOOT_COMPLETED arrives during direct boot, before the user unlocks;
        // BOOT_COMPLETED arrives after. Both lead to the same work.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ||
                "android.intent.action.LOCKED_BOOT_COMPLETED".equals(intent.getAction())) {

            // add boot event
            SettingsCache.getCache(context.getApplicationContext()).clear();
            checkForBootEvent(context);
        }
    }

    private void checkForBootEvent(Context context) {
        // Produces a form like 2024-01-31T08:05:09 in UTC, with no zone suffix in the string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = dateFormat.format(Calendar.getInstance().getTime());
        Log.i("TAG", "addEvent phone: " + timeStamp);

        LocationObject locationObject = new LocationPreferences(context).getLocationObject();
        double lat = 0.0;
        double lon = 0.0;
        if (locationObject != null) {
            lat = locationObject.getLat();
            lon = locationObject.getLng();
        }

        SessionCache cache = SessionCache.getCache(context);
        int eventTypeId = 0;
        int routeId;
        int organizationId;
        ArrayList<Route> routeList = cache.getRouteList();
        Vehicle activeVehicle = cache.getActiveVehicle();
        ArrayList<EventType> mEventTypes = cache.getDrivin_event_types();

        if (routeList == null || activeVehicle == null || mEventTypes == null || mEventTypes.size() == 0){
            return;
        }

        // Only the first route in the list is checked; the event is written only if that route is
        // started and not finished.
        if (!(routeList.get(0).getIsStarted() && !routeList.get(0).getIsFinished())){
            return;
        }

        routeId = routeList.get(0).getId();
        organizationId = activeVehicle.getOrganizationId();

        // Matches a substring anywhere in the name. If several types match, the last one in the
        // list wins, because the loop does not break.
        for (EventType eventType : mEventTypes) {
            if (eventType.getName().contains("boot")) {
                eventTypeId = eventType.getId();
            }
        }

        // Zero stays as the sentinel when no name matched, and then nothing is inserted.
        if (eventTypeId == 0) {
            return;
        }

        DrivinEvent drivinEvent = new DrivinEvent(organizationId, routeId, eventTypeId,
                timeStamp, 0, lat, lon, null, null, null, null, null, null, null);
        Database db = Database.getDatabase(context);
        db.insert(drivinEvent);
    }
}

/*
 * Checks boot handling with a started route: BOOT_COMPLETED resets the cached server time to 0 and
 * stores a pending event of type 201 for route 5001 at the last saved location. Setup logs in,
 * opens the plan, sends the route start, reopens the started plan and saves a last location. The
 * receiver that the package declares for boot is then instantiated and called directly.
 */
package com.evnetra.drivin.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;

import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.VehicleResultApi;
import com.evnetra.drivin.app.services.TrackingServiceTest;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * freshStandIns also clears the Database singleton, so events from other tests are absent.
     */
    @Rule
    public StandIns standIns = TrackingServiceTest.freshStandIns();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootClearsTheServerTimeAndStoresABootEventForTheRunningRoute() throws Exception {
        Intent next = StandIns.logIn("chofer@evnetra.cl", "clave123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ScenariosActivity> plans = Robolectric.buildActivity(ScenariosActivity.class, next).setup();
        TrackingServiceTest.openPlan(plans, "Ruta Santiago Centro");
        // the route screen's start request, then the started plan opened again
        boolean[] started = new boolean[1];
        VehicleResultApi start = new VehicleResultApi(app, 5001, new Location("gps"), null, null, null);
        // A one-slot array lets the listener lambda set the flag. Only a 200 answer sets it, so
        // the wait below keeps going for any other status.
        start.setListener(response -> started[0] = response.getStatusCode() == 200);
        NetworkManager.getNetworkManager(app).executeRequest(start);
        StandIns.waitFor(() -> started[0]);
        plans.resume();
        TrackingServiceTest.openPlan(plans, "Ruta Santiago Centro");
        // Its latitude -33.4446 is what the boot event is expected to carry.
        LocationObject last = new LocationObject(0.0, 5f, 0, -33.4446, -70.6566, 0);
        new LocationPreferences(app).setLocationObject(last);

        // Android delivers BOOT_COMPLETED to the receiver its manifest declares
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        // Takes the first receiver matched for boot in this package; instantiating it by
        // reflection needs a public no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        // There is no wait after this call; the checks below run as soon as it returns.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(0, SettingsCache.getCache(app).getServerTime());
        Cursor events = Database.getDatabase(app).getEventsToUpdate();
        // The checks expect the boot event to be the first event waiting to upload.
        events.moveToFirst();
        DrivinEvent boot = DrivinEvent.getInstanceFromCursor(app, events);
        events.close();
        assertEquals(201, boot.getEventTypeId().intValue());
        assertEquals(5001, boot.getRouteId().intValue());
        assertEquals(-33.4446, boot.getLat(), 1e-9);
    }
}

/*
 * Drives the tracking service with simulated GPS fixes against the plans and route screens.
 * plansScreen() logs in, shows the plans screen, hands it the service's binder and runs the
 * lite-mode start the screen asked for. fix() advances both the fix time and the main looper
 * before each location, and openPlan(), also used by other tests, taps a plan through to the route
 * screen. The lite test expects tracking uploads for all three plans' tokens. The full-mode test
 * expects one stop where fixes stay still, tracking for route 5001 and, after logout, a stopped
 * service, no location listeners and a stored route leg.
 */
package com.evnetra.drivin.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    @Rule
    public StandIns standIns = freshStandIns();

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Wall-clock base for fix times; each fix moves it forward, so fix times only increase.
     */
    private long time = System.currentTimeMillis();
    private ActivityController<ScenariosActivity> plans;
    /**
     * Set by plansScreen(); the tests send start commands and destroy the service through it.
     */
    private ServiceController<TrackingService> service;

    /** The stand-ins, and a Database of the test's own (the app keeps one Database for the process). */
    public static StandIns freshStandIns() {
        return new StandIns() {
            @Override
            protected void before() throws Throwable {
                super.before();
                // Dropping the singleton makes the next getDatabase call build a new Database for
                // this test.
                ReflectionHelpers.setStaticField(Database.class, "sDatabase", null);
            }
        };
    }

    /** A GPS fix through Android's location manager, the given seconds after the previous one. */
    private void fix(double lat, double lng, int seconds) {
        // For example, fix(..., 61) stamps the fix 61000 ms after the previous one.
        time += seconds * 1000L;
        // Advances Robolectric's main-looper clock by the same gap and runs the work due in it, so
        // delayed main-looper work runs between fixes and SystemClock reads the later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered with the location manager for GPS.
        shadowOf(locationManager).simulateLocation(location);
    }

    private Intent nextService(String action) {
        // Discards started-service intents until one has the wanted action, and returns that one.
        Intent intent;
        while (!action.equals((intent = shadowOf(app).getNextStartedService()).getAction())) ;
        return intent;
    }

    /**
     * Logs in and shows the plans screen, which starts the tracking service in lite mode and binds
     * to it, as Android would: the service is created, the screen gets its binder, then the start
     * command runs.
     */
    private void plansScreen() throws Exception {
        Intent next = StandIns.logIn("chofer@evnetra.cl", "clave123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only created and started; the service's binder is registered before the screen resumes.
        plans = Robolectric.buildActivity(ScenariosActivity.class, next).create().start();
        service = Robolectric.buildService(TrackingService.class).create();
        // Any bindService call for TrackingService from now on connects to this service instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.get().onBind(TrackingService.getBindingIntent(app)));
        plans.resume().visible();
        // Runs the lite-mode start intent the screen sent, with start id 1.
        service.withIntent(nextService("action_start_lite")).startCommand(0, 1);
        ListView list = plans.get().findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    /**
     * Opens a plan from the plans screen (its messages read first, for a plan not started) up to the
     * route screen's start.
     */
    public static void openPlan(ActivityController<ScenariosActivity> plans, String plan) throws Exception {
        ScenariosActivity scenarios = plans.get();
        ListView list = scenarios.findViewById(android.R.id.list);
        // the screen ignores taps within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.waitFor(() -> list.getAdapter().getCount() == 3);
        // Taps every row whose plan title matches; rows are built fresh from the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_scenario)).getText().toString().equals(plan)) {
                row.findViewById(R.id.card_view).performClick();
            }
        }
        ShadowActivity.IntentForResult messages = shadowOf(scenarios).getNextStartedActivityForResult();
        // A plan not yet started first opens its messages for a result; answering RESULT_OK lets
        // it go on.
        if (messages != null) shadowOf(scenarios).receiveResult(messages.intent, Activity.RESULT_OK, null);
        Intent[] routes = new Intent[1];
        // Other started screens are skipped until the route screen's intent shows up.
        StandIns.waitFor(() -> (routes[0] = shadowOf(scenarios).getNextStartedActivity()) != null
                && new ComponentName(scenarios, RoutesActivity.class).equals(routes[0].getComponent()));
        // Paused as when the route screen covers the plans screen; callers resume it to come back.
        plans.pause();
    }

    private Set<String> received(String kind, String field) {
        Set<String> values = new TreeSet<>();
        // Collects data.field from each upload of the kind into a sorted set, so duplicates and
        // arrival order don't matter, for example the three scenario tokens.
        for (JsonNode entry : standIns.backend.received(kind)) values.add(entry.path("data").path(field).asText());
        return values;
    }

    @Test
    public void liteModeStoresAndSendsFixesForEveryPlan() throws Exception {
        plansScreen();
        fix(-33.45, -70.65, 5);
        // The second fix comes 61 s after the first, moved 0.001° in latitude.
        fix(-33.451, -70.65, 61);
        StandIns.waitFor(() -> received("tracking", "scenario_token").size() == 3);
        assertEquals("[scn-900-8f3a, scn-901-8f3a, scn-903-8f3a]", received("tracking", "scenario_token").toString());
    }

    @Test
    public void fullModeFromTheRouteStartSendsStopsAndLocationsAndStopsOnLogout() throws Exception {
        plansScreen();
        // The full-mode start below runs with start id 2, after the lite start's 1.
        openPlan(plans, "Ruta Santiago Centro");
        // the route's start (RoutesActivity.startPlan): full mode for the plan's route
        service.withIntent(TrackingService.getIntent(app, SessionCache.getCache(app).getActiveVehicle())).startCommand(0, 2);
        Route route = SessionCache.getCache(app).getRouteList().get(0);
        // Ten fixes 20 s apart move by 0.0015° each, from -33.46 to -33.4465. Fifteen more follow
        // at -33.4446 over 300 s, where the one stop is expected.
        for (int i = 0; i < 10; i++) fix(-33.46 + i * 0.0015, -70.6566, 20);
        for (int i = 0; i < 15; i++) fix(-33.4446, -70.6566, 20);
        StandIns.waitFor(() -> standIns.backend.received("stop").size() == 1);
        JsonNode stop = standIns.backend.received("stop").get(0);
        assertEquals(5001, stop.path("route_id").asInt());
        assertEquals(-33.4446, stop.path("data").path("lat").asDouble(), 1e-6);
        assertEquals("[5001]", received("tracking", "route_id").toString());
        // back on the plans screen (lite mode again), then log out
        plans.resume();
        // Back in lite mode with start id 3.
        service.withIntent(nextService("action_start_lite")).startCommand(0, 3);
        fix(-33.4446, -70.6566, 20);
        // Opens logout from the menu; the dialog's positive button confirms it.
        shadowOf(plans.get()).clickMenuItem(R.id.action_logout);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] stopped = new Intent[1];
        StandIns.waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TrackingService.class.getName(), stopped[0].getComponent().getClassName());
        service.destroy();
        // Destroying the service leaves no location listener registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // the route's leg is written on a thread of its own
        StandIns.waitFor(() -> RouteCache.getCache(app).getRoutePoints(route) != null);
        // 26 matches the fixes sent after the plan opened: 10 moving, 15 still and 1 in lite mode.
        assertEquals(26, RouteCache.getCache(app).getRoutePoints(route).get(0).size());
    }
}

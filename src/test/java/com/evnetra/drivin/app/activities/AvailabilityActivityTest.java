/*
 * Covers the availability screen reached from the plans menu: choosing a schema, switching
 * availability on and off, sending GPS fixes as waypoints while available, and closing on a
 * refresh broadcast. availabilityScreen logs in, grants fine location and enables the shadow GPS
 * provider with a first fix. It then opens the screen and stores its controller and the
 * location-manager shadow in fields that the tests and helpers share. toggle selects a spinner
 * row, lets time pass and taps the button, and status reads the label the waits compare against.
 * The bodies recorded by standIns.backend for each path show what the screen sent.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.fragments.RoutesFragment;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.session.SessionCache;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityActivityTest {

    @Rule
    public StandIns standIns = new StandIns();


    /**
     * Both fields are set only by availabilityScreen. Each test must call it before touching gps
     * or availability, because JUnit builds a fresh instance for every test.
     */
    private ShadowLocationManager gps;
    private ActivityController<AvailabilityActivity> availability;

    @Test
    public void availableInTheNearbySchemaSendsAWaypointPerFixAndGoesToTheAssignedRoute() throws Exception {
        AvailabilityActivity screen = availabilityScreen();
        Spinner schemas = screen.findViewById(R.id.mSpinnerSchemas);
        assertEquals(2, schemas.getCount()); // "choose" and the one schema that is not same-day
        assertEquals("Santiago Centro", schemas.getItemAtPosition(1));
        // the session expired meanwhile: renewed with the account's password on the way
        SessionCache.getCache(screen).setmTokenDrivin("expired");
        // The token was overwritten with an invalid value just before this call, so the screen
        // reaches the available state only through a renewal. The assertion after the wait checks
        // that the token changed.
        toggle(screen, 1);
        StandIns.waitFor(() -> status(screen).endsWith(screen.getString(R.string.available)));
        assertNotEquals("expired", SessionCache.getCache(screen).getmTokenDrivin());
        // path() returns a missing node rather than null, so an absent data.available reads as
        // false and fails here instead of throwing.
        assertTrue(standIns.backend.received("availability").get(0).path("data").path("available").asBoolean());
        // a fix every 40 s
        assertEquals(40000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // A 12 m fix becomes exactly one tracking request. A later 150 m fix is dropped, which the
        // unchanged count of 1 at the end of the test confirms.
        gps.simulateLocation(fix(-33.4501, -70.6702, 12));
        TextView shared = screen.findViewById(R.id.textViewResult);
        StandIns.waitFor(() -> shared.getText().toString().startsWith(screen.getString(R.string.sharing_location)));
        assertEquals(1, standIns.backend.received("tracking").size());
        JsonNode waypoint = standIns.backend.received("tracking").get(0).path("data");
        assertEquals("WAYPOINT", waypoint.path("codename").asText());
        assertEquals(34, waypoint.path("vehicle_id").asInt());
        assertEquals(-33.4501, waypoint.path("lat").asDouble(), 1e-9);
        gps.simulateLocation(fix(-33.4502, -70.6703, 150)); // too coarse: not sent
        // Idling runs any work the coarse fix triggered before the button is pressed, so a late
        // send would still show up in the final count.
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.buttonGoToRoute).performClick();
        Intent route = ScenariosActivityTest.started(screen, RoutesActivity.class);
        // The route screen must receive plan 903 as its scenario extra. The tracking count, still
        // 1, shows that nothing more was sent between the fixes and leaving.
        assertEquals(903, ((Scenario) route.getParcelableExtra(RoutesFragment.KEY_SCENARIO)).getId());
        assertEquals(1, standIns.backend.received("tracking").size());
    }

    @Test
    public void aSchemaMustBeChosenAndTurningUnavailableStopsTheFixesAndAPushClosesTheScreen() throws Exception {
        // The broadcast manager singleton is cleared first so that receivers from screens of
        // earlier tests cannot react to this test's broadcasts.
        forgetEarlierReceivers();
        AvailabilityActivity screen = availabilityScreen();
        // Row 0 is the choose row. Tapping with it selected only shows the toast, and no
        // availability body is sent, which is why the switch-off body is at index 1 and not index
        // 2.
        toggle(screen, 0);
        assertEquals("Debe seleccionar un esquema.", ShadowToast.getTextOfLatestToast());
        toggle(screen, 1);
        StandIns.waitFor(() -> status(screen).endsWith(screen.getString(R.string.available)));
        toggle(screen, 1);
        StandIns.waitFor(() -> status(screen).endsWith(screen.getString(R.string.not_available)));
        List<JsonNode> sent = standIns.backend.received("availability");
        assertEquals(false, sent.get(1).path("data").path("available").asBoolean());
        // Switching off must remove every location listener, so no further fixes reach the screen.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonGoToRoute).getVisibility());

        toggle(screen, 1);
        StandIns.waitFor(() -> status(screen).endsWith(screen.getString(R.string.available)));
        // While the screen is available, a refresh broadcast with this extra finishes it with
        // RESULT_OK.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("action.refresh").putExtra("action.refresh", "Ruta asignada"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // once the closed screen is gone, a later refresh no longer reaches it
        availability.pause().stop().destroy();
        // The toast count is taken before the second broadcast. An unchanged count afterwards
        // shows that no receiver of the destroyed screen acted on it.
        int toasts = ShadowToast.shownToastCount();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("action.refresh").putExtra("action.refresh", "Ruta asignada"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Logs in with a GPS fix near the schema "Santiago Centro" and opens the screen from the plans menu. */
    private AvailabilityActivity availabilityScreen() throws Exception {
        // The plan list must be non-empty before the menu is clicked, as in the plans tests.
        ActivityController<ScenariosActivity> controller = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup();
        ScenariosActivity plans = controller.get();
        ListView list = plans.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The permission, the enabled provider and this first fix are all in place before the menu
        // click, so the screen finds them when it is created.
        gps.simulateLocation(fix(-33.4490, -70.6690, 10));
        shadowOf(plans).clickMenuItem(R.id.action_be_available);
        Intent started = shadowOf(plans).getNextStartedActivityForResult().intent;
        // The plans screen is paused and stopped, as when it is covered by the availability
        // screen.
        controller.pause().stop();
        availability = Robolectric.buildActivity(AvailabilityActivity.class, started).setup();
        AvailabilityActivity screen = availability.get();
        Spinner schemas = screen.findViewById(R.id.mSpinnerSchemas);
        // The schema adapter is filled in the background, so the helper returns only once the
        // adapter exists.
        StandIns.waitFor(() -> schemas.getAdapter() != null);
        return screen;
    }

    /** Chooses a spinner row and taps the availability button (a second after the last tap). */
    private static void toggle(AvailabilityActivity screen, int schema) {
        ((Spinner) screen.findViewById(R.id.mSpinnerSchemas)).setSelection(schema);
        // Advancing two seconds exceeds the one-second gap that the helper's comment requires
        // between taps, even when calls follow each other directly, such as switching on and then
        // straight off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.buttonAvailability).performClick();
    }

    private static String status(AvailabilityActivity screen) {
        return ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString();
    }

    private static Location fix(double lat, double lng, float accuracy) {
        // The fix carries the current time and the given accuracy. Accuracy is what separates the
        // sent 12 m fix from the dropped 150 m one in the first test.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Screens that earlier tests left open stay registered with the one LocalBroadcastManager of the process: start a new one. */
    private static void forgetEarlierReceivers() throws Exception {
        // mInstance is the private static field in which LocalBroadcastManager keeps its
        // singleton. Setting it to null makes the next getInstance build a new manager with no
        // receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

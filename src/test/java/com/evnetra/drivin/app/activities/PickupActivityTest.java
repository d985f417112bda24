package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PickupActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    private ActivityController<RoutesActivity> routes;
    private ActivityController<OrdenesActivity> visitScreen;

    @Test
    public void pickupsAreFoundByCodeAddedWhenNewAndSavedWithAReason() throws Exception {
        Activity visit = visit("Santa Rosa 850");
        click(inDialogText("Cancelar"));
        click(shown(visit, "OC-80002\nBebidas y retiro de envases"));
        Intent pickupsIntent = next(visit);
        Activity pickups = Robolectric.buildActivity(PickupActivity.class, handedOver(pickupsIntent)).setup().get();
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("ENV-90001");
        pickups.findViewById(R.id.mButton_add).performClick();
        shown(pickups, "Total: 1/1");
        // a code the order doesn't list is added once confirmed, and from then on without asking
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("CAJA-7");
        pickups.findViewById(R.id.mButton_add).performClick();
        ((CheckBox) inDialog(R.id.checkBox)).setChecked(true);
        inDialog(R.id.buttonAccept).performClick();
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("CAJA-8");
        pickups.findViewById(R.id.mButton_add).performClick();
        shown(pickups, "Total: 3/3");

        pickups.findViewById(R.id.buttonAccept).performClick();
        click(inDialogText("Recibe el titular"));
        StandIns.waitFor(pickups::isFinishing);
        shadowOf(visit).receiveResult(pickupsIntent, shadowOf(pickups).getResultCode(), shadowOf(pickups).getResultIntent());
        visitScreen.pause().resume();
        shown(visit, "Retiros: 3/3");

        // leaving the visit open, the route screen sends it
        visit.onBackPressed();
        click(inDialogText("Cancelar"));
        JsonNode sent = sent(60002).path("results").get(0).path("order");
        assertEquals(2, sent.path("order_status_id").asInt());
        assertEquals(21, sent.path("reason_id").asInt());
        JsonNode added = sent.path("drivin_pickups").get(1);
        assertEquals(3, sent.path("drivin_pickups").size());
        assertEquals("caja-7", added.path("code").asText());
        assertFalse(added.hasNonNull("id"));
        assertEquals(2, added.path("pickup_status_id").asInt());
        // the load time goes as edited_timestamp
        assertFalse(added.path("edited_timestamp").asText("").isEmpty());
    }

    // ---------------------------------------------------------------------------------- the way in

    /** Back on the route screen, which sends the changed visits first: the visit as it was sent. */
    private JsonNode sent(int addressScenarioId) throws Exception {
        routes.pause().resume();
        JsonNode[] visit = new JsonNode[1];
        StandIns.waitFor(() -> {
            idle();
            for (JsonNode pod : standIns.backend.received("pod")) {
                if (pod.path("data").path("address_scenario_id").asInt() == addressScenarioId) visit[0] = pod.path("data");
            }
            return visit[0] != null;
        });
        return visit[0];
    }

    /**
     * Logs in as the driver (GPS fix at the first visit), opens today's plan, starts the route (the
     * system then runs the tracking service it starts) and taps the visit with this address.
     */
    private Activity visit(String address) throws Exception {
        // Background tasks of an earlier test wait for answers its main thread never delivers; the
        // app's tasks here run on a thread of their own, one after another as AsyncTask does.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4446);
        here.setLongitude(-70.6566);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        Activity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        StandIns.waitFor(() -> find(plans.getWindow().getDecorView(), "Ruta Santiago Centro") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(find(plans.getWindow().getDecorView(), "Ruta Santiago Centro"));
        // the day's messages come first
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        routes = Robolectric.buildActivity(RoutesActivity.class, next(plans)).setup();
        View screen = routes.get().getWindow().getDecorView();
        StandIns.waitFor(() -> find(screen, "Av. Matta 1200, Santiago") != null);
        screen.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app).getRouteList().get(0).getIsStarted());
        Intent tracking;
        while (!"action_start".equals((tracking = shadowOf(app).getNextStartedService()).getAction())) ;
        TrackingService service = Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        StandIns.waitFor(() -> find(screen, address) != null);
        click(find(screen, address));
        Intent open = next(routes.get());
        assertEquals(OrdenesActivity.class.getName(), open.getComponent().getClassName());
        visitScreen = Robolectric.buildActivity(OrdenesActivity.class, handedOver(open)).setup();
        return visitScreen.get();
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent as the started activity gets it: Android hands it over through a parcel. */
    private static Intent handedOver(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Runs what is due on the main thread, a screen frame included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static View shown(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        StandIns.waitFor(() -> {
            idle();
            return (found[0] = find(activity.getWindow().getDecorView(), text)) != null;
        });
        return found[0];
    }

    private static View inDialog(int id) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static View inDialogText(String text) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
        });
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view, the nearest parent that listens, or the list row it is in. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        idle();
    }
}

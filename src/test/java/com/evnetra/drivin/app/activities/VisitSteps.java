package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;

/** The steps of the visit tests: what the driver, Android and other apps do on the way to a visit and in it. */
class VisitSteps {

    /**
     * Logs in as this driver, with a GPS fix at the Santiago route's first visit: the plans screen. Background tasks
     * of an earlier test wait for answers its main thread never delivers; the app's tasks here run on a thread of
     * their own, one after another as AsyncTask does.
     */
    static Activity plans(String driver) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4446);
        here.setLongitude(-70.6566);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        return Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn(driver, "clave123")).setup().get();
    }

    /** Taps the plan on the plans screen, the day's messages read first: the intent of the screen it opens. */
    static Intent plan(Activity plans, String plan) throws Exception {
        shown(plans, plan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(find(plans.getWindow().getDecorView(), plan));
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        return next(plans);
    }

    /** Logs in as the driver and opens today's plan: the route screen, showing its visits. */
    static ActivityController<RoutesActivity> openRoute() throws Exception {
        ActivityController<RoutesActivity> routes = Robolectric.buildActivity(RoutesActivity.class,
                handedOver(plan(plans("chofer@evnetra.cl"), "Ruta Santiago Centro"))).setup();
        shown(routes.get(), "Av. Matta 1200, Santiago");
        return routes;
    }

    /**
     * Starts the route (the system then runs the tracking service it starts, and binds to it) and taps the visit
     * with this address: the visit screen.
     */
    static ActivityController<OrdenesActivity> visit(Activity routes, String address) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app).getRouteList().get(0).getIsStarted());
        Intent tracking;
        while (!"action_start".equals((tracking = shadowOf(app).getNextStartedService()).getAction())) ;
        TrackingService service = Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        click(shown(routes, address));
        Intent open = next(routes);
        assertEquals(OrdenesActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(OrdenesActivity.class, handedOver(open)).setup();
    }

    /**
     * Opens the route, starts it and the visit at this address, leaves the delivery code for later and taps the
     * order: the products screen.
     */
    static Activity order(String address, String order) throws Exception {
        Activity visit = visit(openRoute().get(), address).get();
        click(inDialogText("Cancelar"));
        click(shown(visit, order));
        return Robolectric.buildActivity(ProductsActivity.class, handedOver(next(visit))).setup().get();
    }

    /** Back on the route screen, which sends the changed visits first: the visit as it was sent. */
    static JsonNode sent(StandIns standIns, ActivityController<RoutesActivity> routes, int addressScenarioId) throws Exception {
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

    /** The file a camera app writes for this capture intent (the app's file provider shares external-files/Pictures as "pictures"). */
    static File captured(Intent capture) {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/pictures/".length()));
    }

    /** The camera app records a video where the intent asks; the app hears of it later. */
    static void record(Intent capture) throws Exception {
        Files.write(captured(capture).toPath(), new byte[4096]);
    }

    /** Waits for the video screen to play the video, compressed once it is ready. */
    static void played(Activity activity) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath() != null;
        });
    }

    /** The system destroys the screen (the camera is in front) and makes it again from its parcelled state. */
    static <T extends Activity> T recreated(ActivityController<T> screen, Class<T> type, Intent intent) {
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, intent).setup(restored).get();
    }

    /** Whether the app's bucket in the S3 stand-in holds this key. */
    static boolean uploaded(String key) {
        return new AmazonS3Client(null).getObjectFile(RuntimeEnvironment.getApplication().getString(R.string.s3_bucket), key).exists();
    }

    /** Waits for the activity to start another: its intent. */
    static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent as the started activity gets it: Android hands it over through a parcel. */
    static Intent handedOver(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Runs what is due on the main thread, a screen frame included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The text the view with this id shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to show this text: its view. */
    static View shown(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        StandIns.waitFor(() -> {
            idle();
            return (found[0] = find(activity.getWindow().getDecorView(), text)) != null;
        });
        return found[0];
    }

    /** The control with this id in the list row that shows this text. */
    static View inRow(Activity activity, String text, int id) throws Exception {
        View row = shown(activity, text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** Waits for a shown dialog with a view of this id: the view. */
    static View inDialog(int id) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Waits for a shown dialog showing this text: its view. */
    static View inDialogText(String text) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
        });
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The shown text view under this view with exactly this text. */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view, the nearest parent that listens, or the list row it is in. */
    static void click(View view) {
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

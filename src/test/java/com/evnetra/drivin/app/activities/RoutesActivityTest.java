/*
 * Exercises RoutesActivity in Robolectric from login to the end of a plan. Visits are listed,
 * filtered, sorted, resequenced and optimized; routes and trips are started and finished; visits
 * are searched by code; events are stored and uploaded; and the route is shown on maps. openPlan
 * logs in with a simulated GPS fix, opens a plan on the plans screen and returns the route screen
 * after its first sync. The other static helpers act on the latest dialog, the visits list or the
 * toolbar menu, and idle the main looper first so posted UI work has run. Tests check the app's
 * requests through standIns.backend.received and read the app's state from SessionCache and
 * Database.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.woxthebox.draglistview.DragListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    /**
     * The rule comes from settledStandIns, so each test ends by waiting for the app's background
     * tasks before the usual teardown.
     */
    @Rule
    public StandIns standIns = settledStandIns();

    /**
     * The stand-ins, letting the app's background tasks finish after each test: a task still waiting for its
     * answer would hold up the next test's (AsyncTask runs one task at a time).
     */
    static StandIns settledStandIns() {
        return new StandIns() {
            @Override
            protected void after() {
                try {
                    // getActiveCount exists only on ThreadPoolExecutor, hence the cast; the wait
                    // ends when no AsyncTask thread is still running.
                    StandIns.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
                } catch (Exception e) {
                    // after() declares no checked exceptions, so a failed wait is rethrown as an
                    // AssertionError and reported as a test failure.
                    throw new AssertionError(e);
                } finally {
                    // Runs in finally so the base teardown happens even when the wait above fails.
                    super.after();
                }
            }
        };
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in with a GPS fix, opens the named plan on the plans screen (reading its messages first) and shows the
     * route screen once its first sync is done.
     */
    static RoutesActivity openPlan(String email, String plan) throws Exception {
        Intent next = StandIns.logIn(email, "clave123");
        // Fine-location permission is granted before the fix is pushed so the app may read it;
        // route_start later reports this fix's latitude, -33.45.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.65);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall-clock and elapsed times rather than zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ScenariosActivity scenarios = Robolectric.buildActivity(ScenariosActivity.class, next).setup().get();
        ListView list = scenarios.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        // Every row whose scenario text equals the plan is clicked; there is no break, so several
        // rows with the same name would each be clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_scenario)).getText().toString().equals(plan)) {
                row.findViewById(R.id.card_view).performClick();
            }
        }
        // The plans screen first starts an activity for a result; answering it with RESULT_OK lets
        // the flow continue to the route or detail screen.
        shadowOf(scenarios).receiveResult(shadowOf(scenarios).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A plan that still waits for acceptance opens DetailScenarioActivity instead of
        // RoutesActivity, so both classes are accepted here.
        Intent routes = next(scenarios, RoutesActivity.class, DetailScenarioActivity.class);
        if (routes.getComponent().getClassName().equals(DetailScenarioActivity.class.getName())) {
            // the plan's summary first, to accept it
            Activity detail = Robolectric.buildActivity(DetailScenarioActivity.class, routes).setup().get();
            detail.findViewById(R.id.mButtonAccept).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            routes = next(detail, RoutesActivity.class);
        }
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class, routes).setup().get();
        // The first sync is taken as done when the swipe-refresh spinner stops.
        StandIns.waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return activity;
    }

    /** The next activity the given one starts of the given classes, skipping others. */
    static Intent next(Activity from, Class<?>... classes) throws Exception {
        // A one-element array lets the lambda write its result, since lambdas can capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other classes
            // are consumed and dropped, not kept for a later call.
            next[0] = shadowOf(from).getNextStartedActivity();
            for (Class<?> c : classes) if (next[0] != null && next[0].getComponent().getClassName().equals(c.getName())) return true;
            return false;
        });
        return next[0];
    }

    /** The rows the visits list shows. */
    static List<Address> visits(Activity routes) {
        // The adapter's item list is what the screen shows, so filters, sorting and searches
        // applied on the screen are reflected here.
        return ((DragListView) routes.findViewById(R.id.drag_list_view)).getAdapter().getItemList();
    }

    static List<String> names(Activity routes) {
        List<String> names = new ArrayList<>();
        for (Address a : visits(routes)) names.add(a.getAddress_1());
        return names;
    }

    static MenuItem menu(Activity activity, int id) {
        // Idling first applies any menu change the activity posted to the main looper before the
        // item is looked up.
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // Fails the test when the item exists but is hidden, so pick can only choose items the
        // user could see.
        assertTrue(item.isVisible());
        return item;
    }

    /** Picks an item of the activity's menu, which must show it. */
    static void pick(Activity activity, int id) {
        // Calls the activity's handler directly with the menu item instead of clicking the
        // toolbar.
        activity.onOptionsItemSelected(menu(activity, id));
    }

    /** Pulls the list down to refresh. */
    static void pull(Activity routes) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field; reading it by reflection lets
        // the test run the app's refresh without simulating the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(routes.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the dialog on top shows. */
    static String dialogText() {
        // Idling first lets a dialog whose show was posted become the latest dialog before its
        // text is read.
        idle();
        StringBuilder text = new StringBuilder();
        // Collects the text of every TextView in the dialog, button labels included, each followed
        // by a newline, so callers can test with contains.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), text);
    }

    /** Taps a button of the alert dialog on top. */
    static void answer(int which) {
        idle();
        // The latest dialog may be a framework or an AppCompat AlertDialog; each class has its own
        // getButton, so it is cast to whichever it is.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        // Idling after the click lets work the button handler posted, such as a following dialog,
        // run before the next step.
        idle();
    }

    /** Taps a view of the dialog on top. */
    static void tap(int id) {
        idle();
        // Looks the view up in the latest dialog; an id that dialog lacks gives null and the click
        // then throws.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Types into a field of the dialog on top. */
    static void type(int id, String text) {
        idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /** The row of the visits list at a position. */
    static View row(Activity routes, int position) {
        idle();
        // findViewHolderForAdapterPosition has no holder for rows that are not laid out, so tests
        // reaching far rows run with the taller h1500dp qualifier.
        return ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pulls to refresh and waits for the sync to end. */
    static void sync(Activity routes) throws Exception {
        pull(routes);
        // The sync counts as finished when the refresh spinner stops.
        StandIns.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    /** Drags a row of the visits list by its handle onto another row. */
    static void drag(Activity routes, int from, int to) {
        DragListView list = routes.findViewById(R.id.drag_list_view);
        idle();
        // Window locations are turned into coordinates inside the list, since dispatchTouchEvent
        // on the list expects its own coordinate space.
        int[] origin = new int[2], handle = new int[2], target = new int[2];
        list.getLocationInWindow(origin);
        View grab = list.getRecyclerView().findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.img_drag_address);
        grab.getLocationInWindow(handle);
        View over = list.getRecyclerView().findViewHolderForAdapterPosition(to).itemView;
        over.getLocationInWindow(target);
        // Starts at the centre of the row's drag handle; float division keeps half-pixel centres.
        float x = handle[0] - origin[0] + grab.getWidth() / 2f, y = handle[1] - origin[1] + grab.getHeight() / 2f;
        // Ends a quarter of the way down the target row. For example, with the list at y 100, the
        // handle at 700 and 40 high, and the target at 180 and 120 high, y is 620 and endY is 110.
        float endY = target[1] - origin[1] + over.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart step linearly toward endY; with the numbers above, step 5 sits at
        // 620 + (110 − 620) × 5 / 10 = 365, and idling after each step lets the list react.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (endY - y) * i / 10, 0));
            idle();
        }
        // The release comes at 300 ms, after the last move at 200 ms, at the target position.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, endY, 0));
        idle();
    }

    @Test
    public void theRouteScreenBuiltAgainWithoutARouteCloses() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        // With the cached route list emptied, a route screen built again has no route to show and
        // must finish.
        SessionCache.getCache(app()).setRouteList(new ArrayList<>());
        RoutesActivity again = Robolectric.buildActivity(RoutesActivity.class, routes.getIntent()).setup().get();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void visitsAreResequencedAndOptimized() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        pick(routes, R.id.action_edit_route);
        // Drags the row at position 5 onto position 1; the confirm sends the new order, and the
        // list is checked after the server's sequence returns in the reload.
        drag(routes, 5, 1);
        routes.findViewById(R.id.layout_confirm_edit_route).performClick();
        // the server's new sequence comes back with the reload
        SessionCache cache = SessionCache.getCache(app());
        StandIns.waitFor(() -> cache.getAddressList().get(1).getAddress_1().equals("Huérfanos 1160"));
        assertEquals(Arrays.asList("Av. Matta 1200, Santiago", "Huérfanos 1160", "Av. Libertador Bernardo O'Higgins 1302",
                "Santa Rosa 850", "Av. Providencia 1650", "José Miguel de la Barra 412, depto 1203"), names(routes));

        // the nearest visit first, from the deposit
        pick(routes, R.id.action_optimize);
        // Optimizing puts the visit nearest the deposit first; the list is polled because the new
        // order arrives asynchronously.
        StandIns.waitFor(() -> names(routes).get(1).equals("Santa Rosa 850"));
        assertEquals("Av. Providencia 1650", names(routes).get(5));
    }

    @Test
    public void visitsCanBeResequencedOnTheRouteScreenMadeAgain() throws Exception {
        RoutesActivity first = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        ActivityController<RoutesActivity> screen = Robolectric.buildActivity(RoutesActivity.class, first.getIntent()).setup();
        // recreate rebuilds the activity as a configuration change would; edit mode must still
        // enable dragging on the new instance.
        screen.recreate();
        RoutesActivity routes = screen.get();
        idle();
        pick(routes, R.id.action_edit_route);
        assertTrue(((DragListView) routes.findViewById(R.id.drag_list_view)).isDragEnabled());
    }

    @Test
    public void tripAndRouteDialogsOpenWhenTheRouteScreenIsMadeAgainClose() throws Exception {
        // With load confirmation and the checklist turned off for this driver, starting the route
        // goes straight to the guide dialog.
        standIns.backend.setting("chofer2@evnetra.cl", "load_confirmation", false);
        standIns.backend.setting("chofer2@evnetra.cl", "allow_checklist", false);
        RoutesActivity first = openPlan("chofer2@evnetra.cl", "Distribución gas Maipú");
        ActivityController<RoutesActivity> screen = Robolectric.buildActivity(RoutesActivity.class, first.getIntent()).setup();
        row(screen.get(), 0).findViewById(R.id.mButtonAcceptTrip).performClick();
        idle();
        // The screen is rebuilt while the accept-trip dialog is open; the trip is then accepted
        // through a dialog opened on the new instance.
        screen.recreate();
        // the trip is accepted through a dialog opened again
        row(screen.get(), 0).findViewById(R.id.mButtonAcceptTrip).performClick();
        tap(R.id.mButtonAccept);
        answered(screen.get());
        assertEquals(1, standIns.backend.received("trip_accept").size());

        sync(screen.get());
        screen.get().findViewById(R.id.mActionButton).performClick();
        // The start dialog offers the server's guide code for the trip; the positive button
        // accepts it.
        StandIns.waitFor(() -> dialogText().contains("GD-552310"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Rebuilt again after the guide is accepted, so the route start is repeated on the new
        // screen and must still send exactly one route_start.
        screen.recreate();
        // so is the route started
        screen.get().findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> dialogText().contains("GD-552310"));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.mEditText_odometer, "120500");
        tap(R.id.mButton_accept);
        StandIns.waitFor(() -> standIns.backend.received("route_start").size() == 1);
    }

    @Test
    public void routeIsStartedAndThePlanFinished() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        Button action = routes.findViewById(R.id.mActionButton);
        action.performClick();
        StandIns.waitFor(() -> standIns.backend.received("route_start").size() == 1);
        // The latitude sent with the route start comes from the GPS fix simulated in openPlan.
        assertEquals(-33.45, standIns.backend.received("route_start").get(0).path("data").path("coordinates").path("lat").asDouble(), 1e-6);
        // Once the route has started, the same button is relabelled to finish the plan.
        StandIns.waitFor(() -> action.getText().equals(routes.getString(R.string.finish_plan)));
        // full-mode tracking
        Intent service;
        // Earlier started services are skipped until one with action_start appears, which is the
        // tracking start.
        do service = shadowOf(routes.getApplication()).getNextStartedService(); while (!"action_start".equals(service.getAction()));

        action.performClick();
        // the next availability is offered at the plan's start time
        assertTrue(dialogText().contains("08:00 AM"));
        tap(R.id.option1);
        type(R.id.txt_vehicle_result_comment, "Sin novedad");
        tap(R.id.btn_confirm);
        // Finishing the plan returns to the plans screen; next waits for that start before the
        // request body is read.
        next(routes, ScenariosActivity.class);
        assertEquals("Sin novedad", standIns.backend.received("route_finish").get(0).path("data").path("vehicle_result").path("comment").asText());
        // Finishing also stops the tracking started with action_start.
        assertEquals("action_start", shadowOf(routes.getApplication()).getNextStoppedService().getAction());
    }

    @Test
    public void thePlanFinishOnAScreenMadeAgainThenRefusedForAnExpiredSessionAfterItClosedIsLeftAlone() throws Exception {
        RoutesActivity first = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        ActivityController<RoutesActivity> screen = Robolectric.buildActivity(RoutesActivity.class, first.getIntent()).setup();
        Button action = screen.get().findViewById(R.id.mActionButton);
        action.performClick();
        StandIns.waitFor(() -> action.getText().equals(screen.get().getString(R.string.finish_plan)));
        action.performClick();
        idle();
        // the screen is made again (a rotation) with the next-availability dialog open: it closes
        screen.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.get().findViewById(R.id.mActionButton).performClick();
        tap(R.id.option1);
        // the session expired and cannot be renewed
        AccountManager accounts = AccountManager.get(app());
        Account account = SessionCache.getCache(app()).getActiveSession();
        // Invalidating the token and clearing the stored password make the session expire with no
        // way to renew it.
        accounts.invalidateAuthToken(account.type, accounts.peekAuthToken(account, "token_default"));
        accounts.clearPassword(account);
        // The primary Volley queue is read by reflection so a request listener can see when the
        // finish request completes.
        Field primary = NetworkManager.class.getDeclaredField("mRequestQueue");
        primary.setAccessible(true);
        boolean[] answered = {false};
        ((RequestQueue) primary.get(NetworkManager.getNetworkManager(app()))).addRequestEventListener((request, event) ->
                answered[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/finish"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The screen is destroyed before the refused answer arrives; the test passes once that
        // request has finished.
        screen.pause().stop().destroy();
        StandIns.waitFor(() -> answered[0]);
    }

    @Test
    public void routeStartAsksWhatTheSettingsRequire() throws Exception {
        RoutesActivity routes = openPlan("chofer2@evnetra.cl", "Distribución gas Maipú");
        Button action = routes.findViewById(R.id.mActionButton);
        action.performClick();
        // With the default settings, accepting the start prompt opens the load confirmation
        // screen, which receives the route id as the vrt extra.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent load = shadowOf(routes).getNextStartedActivity();
        assertEquals(LoadConfirmationActivity.class.getName(), load.getComponent().getClassName());
        assertEquals(7002, load.getIntExtra("vrt", 0));

        standIns.backend.setting("chofer2@evnetra.cl", "load_confirmation", false);
        // The sync reloads the settings, so the next start skips load confirmation and first
        // requires accepting the trip.
        sync(routes);
        action.performClick();
        assertTrue(dialogText().contains(routes.getString(R.string.must_accept_first_trip)));
        tap(R.id.buttonAccept);
        row(routes, 0).findViewById(R.id.mButtonAcceptTrip).performClick();
        tap(R.id.mButtonAccept);
        answered(routes);
        assertEquals(1, standIns.backend.received("trip_accept").size());
        sync(routes);

        action.performClick();
        Intent checklist = shadowOf(routes).getNextStartedActivity();
        assertEquals("BST", checklist.getStringExtra("code"));
        // Answering the checklist with RESULT_OK leads to the guide dialog.
        shadowOf(routes).receiveResult(checklist, Activity.RESULT_OK, new Intent());
        // the server's guide for the trip, rejected: typed by hand with the odometer
        StandIns.waitFor(() -> dialogText().contains("GD-552310"));
        // Rejecting the server's guide makes the guide and density fields typed by hand; they are
        // sent as code and custom_1, with the odometer as a number.
        answer(DialogInterface.BUTTON_NEGATIVE);
        type(R.id.mEditText_odometer, "120500");
        type(R.id.mEditText_guide, "GM-1");
        type(R.id.mEditText_density, "0.52");
        tap(R.id.mButton_accept);
        StandIns.waitFor(() -> standIns.backend.received("route_start").size() == 1);
        JsonNode sent = standIns.backend.received("route_start").get(0).path("data");
        assertEquals(120500, sent.path("odometer").asLong());
        assertEquals("GM-1", sent.path("code").asText());
        assertEquals("0.52", sent.path("custom_1").asText());
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void tripsAreAcceptedStartedAndFinished() throws Exception {
        standIns.backend.setting("chofer2@evnetra.cl", "load_confirmation", false);
        standIns.backend.setting("chofer2@evnetra.cl", "allow_checklist", false);
        RoutesActivity routes = openPlan("chofer2@evnetra.cl", "Distribución gas Maipú");
        row(routes, 0).findViewById(R.id.mButtonAcceptTrip).performClick();
        tap(R.id.mButtonAccept);
        answered(routes);
        assertEquals(1, standIns.backend.received("trip_accept").size());
        sync(routes);
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> dialogText().contains("GD-552310"));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.mEditText_odometer, "120500");
        tap(R.id.mButton_accept);
        answered(routes);
        assertEquals(1, standIns.backend.received("route_start").size());
        sync(routes);

        // every pending visit closed at once, then the trip finished at its return deposit
        pick(routes, R.id.action_close_pending);
        answer(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> SessionCache.getCache(app()).getAddressList().get(1).getClosed()
                && !SessionCache.getCache(app()).getAddressList().get(1).getShouldUpdate());
        sync(routes);
        // The row at position 3 holds the trip's return deposit; its action button finishes the
        // trip after the odometer is entered.
        row(routes, 3).findViewById(R.id.mButton_action).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.mEditText_odometer, "120530");
        tap(R.id.mButton_accept);
        answer(DialogInterface.BUTTON_POSITIVE);
        answered(routes);
        JsonNode finished = standIns.backend.received("trip_finish").get(0).path("data");
        assertEquals(120530, finished.path("odometer").asLong());
        // The positive answer after the odometer marks the driver as available for the next trip.
        assertTrue(finished.path("is_available_next_trip").asBoolean());
        sync(routes);

        // the next trip is offered when the driver is back at the deposit
        row(routes, 0).findViewById(R.id.mButtonAcceptTrip).performClick();
        tap(R.id.mButtonAccept);
        answered(routes);
        assertEquals(2, standIns.backend.received("trip_accept").size());
        sync(routes);
        LocationObject atDeposit = new LocationObject();
        atDeposit.setLat(-33.511);
        atDeposit.setLng(-70.757);
        // The stored location is moved to the deposit; advancing the main looper by 16 seconds is
        // expected to bring up the deposit-detected dialog.
        new LocationPreferences(app()).setLocationObject(atDeposit);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertTrue(dialogText().contains(routes.getString(R.string.deposit_detected_start_trip)));
        answer(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> dialogText().contains(routes.getString(R.string.init_trip)));
        type(R.id.mEditText_odometer, "120540");
        type(R.id.mEditTextGuide, "GM-2");
        type(R.id.mEditTextDensity, "0.5");
        tap(R.id.mButton_accept);
        answer(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> standIns.backend.received("trip_start").size() == 1);
        // The trip start names the next trip, not the one just finished.
        assertEquals(7004, standIns.backend.received("trip_start").get(0).path("data").path("vehicle_result_trip_id").asInt());
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void visitOutOfSequenceAsksForAuthorization() throws Exception {
        standIns.backend.setting("chofer@evnetra.cl", "force_sequence", true);
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        routes.findViewById(R.id.mActionButton).performClick();
        answered(routes);
        assertEquals(1, standIns.backend.received("route_start").size());
        sync(routes);
        // the second visit before the first: a reason is asked and sent
        row(routes, 2).findViewById(R.id.card_view).performClick();
        idle();
        androidx.appcompat.app.AlertDialog reasons = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        reasons.getListView().performItemClick(null, 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The visit is flagged as waiting for authorization only after the request is sent, so the
        // count is polled.
        authorizationsSent(1);
        assertEquals(42, standIns.backend.received("authorization").get(0).path("data").path("reason_id").asInt());
        // the next visit's dialog starts again at the first reason, which is sent without a tap
        row(routes, 3).findViewById(R.id.card_view).performClick();
        // No reason is tapped this time; the default first reason is sent.
        answer(DialogInterface.BUTTON_POSITIVE);
        authorizationsSent(2);
        assertEquals(41, standIns.backend.received("authorization").get(1).path("data").path("reason_id").asInt());
        row(routes, 2).findViewById(R.id.card_view).performClick();
        // A visit still waiting for an answer shows a pending notice instead of opening.
        assertTrue(dialogText().contains(routes.getString(R.string.pendind_auh)));
        tap(R.id.buttonAccept);

        // Once the server approves that visit and the list is synced, tapping it opens the visit
        // screen.
        standIns.backend.decideVisit(60002, true);
        sync(routes);
        row(routes, 2).findViewById(R.id.card_view).performClick();
        assertEquals(OrdenesActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the app to have handled the server's answer: no progress dialog of the app's is left. */
    static void answered(FragmentActivity screen) throws Exception {
        idle();
        // Waits until no CustomProgressDialog remains among the activity's fragments, at any
        // depth.
        StandIns.waitFor(() -> !waiting(screen.getSupportFragmentManager()));
    }

    private static boolean waiting(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            // Child fragment managers are searched recursively, so a progress dialog added inside
            // another fragment also counts as waiting.
            if (fragment instanceof CustomProgressDialog || waiting(fragment.getChildFragmentManager())) return true;
        }
        return false;
    }

    /** Waits until the server has that many events and the app has marked every event it stored as sent. */
    private void eventsSent(int count) throws Exception {
        Database database = Database.getDatabase(app());
        StandIns.waitFor(() -> {
            // Both cursors are reopened and closed on each poll; success needs exactly count
            // events on the server and no row left in either pending query.
            try (Cursor toSend = database.getEventsToUpdate(); Cursor toKeep = database.getEventsToUpdateAndDontDelete()) {
                return standIns.backend.received("event").size() == count && toSend.getCount() + toKeep.getCount() == 0;
            }
        });
    }

    /** Waits until the app has marked that many visits as waiting for an authorization. */
    private static void authorizationsSent(long count) throws Exception {
        // Counts the cached visits whose pending-authorization flag is set.
        StandIns.waitFor(() -> SessionCache.getCache(app()).getAddressList().stream().filter(Address::isHas_pending_authorize).count() == count);
    }

    @Test
    public void routeIsShownOnTheMaps() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app()).getRouteList().get(0).getIsStarted());
        track();

        // a visit closed offline is sent by the map's sync
        SessionCache cache = SessionCache.getCache(app());
        // Visit 2 is marked closed and in need of upload in the cache only, as if it had been
        // closed offline.
        cache.getAddressList().get(2).setClosed(true);
        cache.getAddressList().get(2).setShouldUpdate(true);
        pick(routes, R.id.action_map_route);
        GoogleMap map = map(routes);
        // The map screen's sync clears the upload flag; one planned polyline is drawn at the same
        // time.
        StandIns.waitFor(() -> !cache.getAddressList().get(2).getShouldUpdate() && map.getPolylines().size() == 1);
        assertEquals(6, markers(map).size());
        // planned from here through the open visits
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        assertEquals(-33.45, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-4);
        pick(routes, R.id.action_show_closed);
        // Toggling closed visits hides the marker of the closed visit.
        assertFalse(markers(map).get("2 - Minimarket Don Lucho").isVisible());
        // the next fix extends the driven track
        drive(-33.452, -70.648);
        // A new fix adds a second polyline for the driven track.
        assertEquals(2, map.getPolylines().size());

        routes.findViewById(R.id.back_to_routes).performClick();
        pick(routes, R.id.action_map_orders);
        GoogleMap orders = map(routes);
        // the planned path, then the driven track as fixes come; closed visits still hidden
        StandIns.waitFor(() -> colors(orders).contains(routes.getColor(R.color.route_planned_new_color)));
        drive(-33.454, -70.646);
        assertTrue(colors(orders).contains(routes.getColor(R.color.map_route_actual_route)));
        assertEquals(6, markers(orders).size());
        assertFalse(markers(orders).get("2 - Minimarket Don Lucho").isVisible());
    }

    /** The tracker the started route runs, for the screens that bind to it. */
    static void track() {
        Intent track = TrackingService.getIntent(app(), SessionCache.getCache(app()).getActiveVehicle());
        // The service is created and started as the system would, with flags 0 and start id 1.
        TrackingService tracker = Robolectric.buildService(TrackingService.class, track).create().startCommand(0, 1).get();
        // Binding to TrackingService then returns this instance's binder, so screens that bind
        // reach the tracker built here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrackingService.class), tracker.onBind(TrackingService.getBindingIntent(app())));
    }

    static List<Integer> colors(GoogleMap map) {
        List<Integer> colors = new ArrayList<>();
        for (Polyline line : map.getPolylines()) colors.add(line.getColor());
        return colors;
    }

    static Map<String, Marker> markers(GoogleMap map) {
        Map<String, Marker> markers = new HashMap<>();
        // Only titled markers are kept, keyed by title, so a later marker with the same title
        // replaces an earlier one.
        for (Marker m : map.getMarkers()) if (m.getTitle() != null) markers.put(m.getTitle(), m);
        return markers;
    }

    static void drive(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // a while after the last one, as the tracker asks
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        idle();
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void visitIsFoundByOrderCode() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app()).getRouteList().get(0).getIsStarted());
        pick(routes, R.id.action_search_by_code);
        // A lower-case code still finds the visit whose order is OC-80003.
        type(R.id.txt_order_code, "oc-80003");
        tap(R.id.layout_search_order_by_code);
        assertEquals(OrdenesActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Av. Providencia 1650", SessionCache.getCache(app()).getActiveAddress().getAddress_1());

        // scanned with the camera
        shadowOf(routes.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.layout_scan_barcode);
        Intent scanner = shadowOf(routes).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner's result carries the code in the order_code extra; the next search tap uses
        // it.
        shadowOf(routes).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("order_code", "OC-80004"));
        tap(R.id.layout_search_order_by_code);
        // Consumes the visit screen started by this search, so the wait for the hardware scan
        // below sees only the next start.
        shadowOf(routes).getNextStartedActivity();
        assertEquals("José Miguel de la Barra 412, depto 1203", SessionCache.getCache(app()).getActiveAddress().getAddress_1());

        // read by a hardware scanner: this visit has no id yet on the started route, so it is asked for
        routes.sendBroadcast(new Intent("action.drivin.BARCODE_DATA").putExtra("data", "OC-80005"));
        StandIns.waitFor(() -> shadowOf(routes).getNextStartedActivity() != null);
        assertEquals("Huérfanos 1160", SessionCache.getCache(app()).getActiveAddress().getAddress_1());
        assertTrue(SessionCache.getCache(app()).getActiveAddress().getAddressScenarioId() != 0);
    }

    @Test
    public void routeEventsAreRegisteredAndSent() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        // stored while the server can't be reached, then sent by hand
        standIns.backend.stop();
        eventButton(routes, "Colación").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        standIns.backend.start();
        pick(routes, R.id.action_upload_events);
        eventsSent(1);
        assertEquals(104, standIns.backend.received("event").get(0).path("data").path("event_type_id").asInt());

        // with its details: a custom field and a photo through S3
        eventButton(routes, "Revisión del camión").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The confirm loads the event types into the cache; six are expected.
        assertEquals(6, SessionCache.getCache(app()).getEventTypes().size());
        ((TextView) ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewCustomFields)).getChildAt(0)
                .findViewById(R.id.editText)).setText("Buen estado");
        camera();
        // a shot the camera gives up on is no photo
        tap(R.id.viewPicture);
        // A cancelled capture leaves the event with no photo, so Accept is refused with a toast.
        shadowOf(routes).receiveResult(VisitSteps.next(routes), Activity.RESULT_CANCELED, null);
        tap(R.id.buttonAccept);
        assertEquals(routes.getString(R.string.must_register_picture), ShadowToast.getTextOfLatestToast());
        tap(R.id.viewPicture);
        photo(routes);
        tap(R.id.buttonAccept);
        eventsSent(2);
        JsonNode sent = standIns.backend.received("event").get(1).path("data");
        assertEquals("Buen estado", sent.path("custom_fields").get(0).path("value").asText());
        // The S3 key is the event image path for this route plus the image name sent in the event;
        // the test waits until that object has been uploaded.
        String key = DrivinFileUtils.getEventAWSImagesPath(106, 901, SessionCache.getCache(app()).getRouteList().get(0))
                + sent.path("images").get(0).asText();
        StandIns.waitFor(() -> VisitSteps.uploaded(key));

        // at a visit, the event keeps the visit
        StandIns.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app()).getRouteList().get(0).getIsStarted());
        track();
        row(routes, 1).findViewById(R.id.card_view).performClick();
        // The visit screen is built from the intent the route screen started when row 1 was
        // tapped.
        ActivityController<OrdenesActivity> visit = Robolectric.buildActivity(OrdenesActivity.class, next(routes, OrdenesActivity.class)).setup();
        eventButton(visit.get(), "Inicio de descarga").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.buttonAccept);
        eventsSent(3);
        assertEquals("CL-1001", standIns.backend.received("event").get(2).path("data").path("address_code").asText());
        // also when the visit screen is made again (a rotation) while the dialog is open
        eventButton(visit.get(), "Inicio de descarga").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        visit.recreate();
        idle();
        ((DialogFragment) visit.get().getSupportFragmentManager().findFragmentByTag("add event")).getDialog()
                .findViewById(R.id.buttonAccept).performClick();
        // The event sent from the rebuilt visit screen is uploaded from the route screen's menu
        // and must still carry the visit's address code.
        pick(routes, R.id.action_upload_events);
        eventsSent(4);
        assertEquals("CL-1001", standIns.backend.received("event").get(3).path("data").path("address_code").asText());
    }

    /** A camera app that takes photos and videos is installed and may be used. */
    static void camera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            // Registers one app for both the photo and the video capture actions, so activity
            // resolution finds an app to start.
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        // the file provider keeps its folders across tests, and each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The camera app the activity starts takes a photo, writes it where the activity asked and answers OK. */
    static void photo(Activity activity) throws Exception {
        Intent capture = VisitSteps.next(activity);
        photo(capture);
        // The capture is answered with RESULT_OK only after the file is written.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /** The camera app takes a photo and writes it where the intent asks; the app hears of it later. */
    static void photo(Intent capture) throws Exception {
        // A 64 by 48 RGB image is written as a JPEG to the file VisitSteps.captured takes from the
        // intent.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", VisitSteps.captured(capture));
    }

    static Button eventButton(Activity routes, String name) {
        idle();
        ListView list = routes.findViewById(R.id.mListEvents);
        // Only laid-out children are searched; the first button whose label starts with the name
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.mButtonEvent);
            if (button.getText().toString().startsWith(name)) return button;
        }
        // Fails the test when no laid-out button matches.
        throw new AssertionError("no event button " + name);
    }

    @Test
    public void visitsAreListedFilteredSortedAndSynced() throws Exception {
        // With collapse turned on, trips start collapsed in the list.
        standIns.backend.setting("chofer@evnetra.cl", "collapse", true);
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        assertEquals("Av. Matta 1200, Santiago", names(routes).get(0));
        assertEquals(6, visits(routes).size());

        // a visit closed and an event stored while offline go up with the next pull
        SessionCache cache = SessionCache.getCache(app());
        Address closed = cache.getAddressList().get(2);
        closed.setClosed(true);
        closed.setShouldUpdate(true);
        // Storing the list again keeps the offline close for the next sync.
        cache.setAddressList(cache.getAddressList());
        // An event row is inserted directly into the local database, so the next pull must send
        // it.
        Database.getDatabase(app()).insert(new DrivinEvent(7, 5001, 104, "2024-01-01T10:00:00", 0, -33.45, -70.65, null, null, null, 7001, null, null, null));
        pull(routes);
        // The pull is complete once the server has the event and the refresh spinner has stopped.
        StandIns.waitFor(() -> standIns.backend.received("event").size() == 1
                && !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertTrue(cache.getAddressList().get(2).getClosed());
        assertFalse(cache.getAddressList().get(2).getShouldUpdate());

        // Hiding closed visits removes the closed one; sorting descending then puts Huérfanos 1160
        // first.
        pick(routes, R.id.action_show_closed);
        assertFalse(names(routes).contains("Santa Rosa 850"));
        pick(routes, R.id.action_sort_descending);
        assertEquals("Huérfanos 1160", names(routes).get(0));
        // Both toggles are applied a second time, which shows the closed visit again at position
        // 2.
        pick(routes, R.id.action_show_closed);
        pick(routes, R.id.action_sort_descending);
        assertEquals("Santa Rosa 850", names(routes).get(2));

        ((SearchView) menu(routes, R.id.action_searchview).getActionView()).setQuery("providencia", false);
        StandIns.waitFor(() -> names(routes).size() == 1);
        assertEquals("Av. Providencia 1650", names(routes).get(0));
        ((SearchView) menu(routes, R.id.action_searchview).getActionView()).setQuery("", false);
        StandIns.waitFor(() -> names(routes).size() == 6);

        // a trip starts collapsed; its header expands it
        DragListView list = routes.findViewById(R.id.drag_list_view);
        assertTrue(visits(routes).get(1).isCollapsed());
        idle();
        // Tapping the show-more text in the header row expands the trip that follows it.
        list.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mTextView_show_more).performClick();
        assertFalse(visits(routes).get(1).isCollapsed());
    }
}

/*
 * Robolectric tests drive the plans list screen from login through loading its plans, tapping a
 * row and following each screen it starts: the messages screen, the location permission request,
 * the GPS and missing-account dialogs, the plan summary and the route screen. Each test begins
 * with plansScreen, which builds the activity from the login intent and waits until the list has
 * rows. tapPlan then idles the main looper and clicks a view in a freshly bound row, and started
 * drains the started-activity queue until an intent for the wanted class turns up. Results are
 * read back through SessionCache, and the standIns rule supplies the backend that one test stops
 * so that sends fail.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.fragments.RoutesFragment;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScenariosActivityTest {

    /**
     * JUnit only applies rules held in public fields; the offline test reaches this rule's backend
     * to stop it.
     */
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void refreshesThePlansFromTheServerWithTheMenusTheSettingsAllowAlsoOnAPush() throws Exception {
        // This must run before plansScreen so the new screen registers its receiver with a fresh
        // LocalBroadcastManager, letting the broadcast below reach only this screen.
        forgetEarlierReceivers();
        ScenariosActivity plans = plansScreen("chofer@evnetra.cl");
        ListView list = plans.findViewById(android.R.id.list);
        // the menu is there (a frame later): the refresh button loads the plans and sets it up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plans.findViewById(R.id.mButton_refresh).performClick();
        // Right after the click the adapter is emptied and the button disabled; the button coming
        // back enabled is what marks the end of the load.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(plans.findViewById(R.id.mButton_refresh).isEnabled());
        StandIns.waitFor(() -> plans.findViewById(R.id.mButton_refresh).isEnabled());
        // The three descriptions are joined in adapter order, so this also checks the order of the
        // plans.
        assertEquals("Ruta Santiago Centro (ayer)|Ruta Santiago Centro|Same Day Santiago Centro", descriptions(list));
        assertEquals(View.GONE, plans.findViewById(R.id.mTextView).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.buttonSetAvailability).getVisibility());
        Menu menu = ((Toolbar) plans.findViewById(R.id.toolbar)).getMenu();
        for (int item : new int[]{R.id.action_receive, R.id.action_assign_route, R.id.action_be_available, R.id.action_assign_order, R.id.action_show_pending_images}) {
            assertTrue(menu.findItem(item).isVisible());
        }
        Intent service;
        // getNextStartedService pops services in start order, so other services are skipped; if
        // the queue runs out first, service is null and the loop condition throws, failing the
        // test.
        do {
            service = shadowOf(plans).getNextStartedService();
        } while (!TrackingService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals("action_start_lite", service.getAction());

        // a push from the server ("sync", "scenario") is shown and the plans are loaded again
        SessionCache.getCache(plans).setAppSettings(new AppSettings());
        // The extra uses the action string as its key; its text is what the dialog tagged
        // "message" shows.
        LocalBroadcastManager.getInstance(plans).sendBroadcast(new Intent("action.refresh").putExtra("action.refresh", "Nueva ruta asignada"));
        // Local broadcasts are delivered through the main looper, so it must run before the dialog
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nueva ruta asignada", dialogMessage(plans, "message"));
        StandIns.waitFor(() -> SessionCache.getCache(plans).getAppSettings().ismAssignRoute() && list.getAdapter().getCount() == 3);
    }

    @Test
    public void openingAPlanShowsItsMessagesFirstThenAsksForLocationAndOpensTheRouteScreen() throws Exception {
        ScenariosActivity plans = plansScreen("chofer@evnetra.cl");
        // Row 1 has messages, so the tap starts the messages screen for a result instead of the
        // route screen.
        tapPlan(plans, 1, R.id.card_view);
        ShadowActivity.IntentForResult forResult = shadowOf(plans).getNextStartedActivityForResult();
        // Robolectric records the intent but does not launch the screen, so it is built here from
        // that same intent.
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, forResult.intent).setup().get();
        assertEquals(2, ((RecyclerView) messages.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        messages.findViewById(R.id.buttonAccept).performClick();
        // Forwarding the messages screen's result is what lets the plans screen move on to the
        // permission check.
        shadowOf(plans).receiveResult(forResult.intent, shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());

        // no location permission yet: the plan opens once it is granted
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(plans).getLastRequestedPermission().requestedPermissions[0]);
        // The grant comes first and the callback is called by hand, because Robolectric never
        // answers the permission request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        plans.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent route = started(plans, RoutesActivity.class);
        // Row 1 holds scenario 901; opening it also fills SessionCache with its routes and the
        // active vehicle.
        assertEquals(901, ((Scenario) route.getParcelableExtra(RoutesFragment.KEY_SCENARIO)).getId());
        assertEquals(5001, SessionCache.getCache(plans).getRouteList().get(0).getId());
        assertEquals("CAM-01", SessionCache.getCache(plans).getActiveVehicle().getLicensePlate());
    }

    @Test
    public void theInfoIconShowsThePlanSummaryThatGoesOnToTheRouteScreen() throws Exception {
        ScenariosActivity plans = plansScreen("chofer@evnetra.cl");
        // Granting up front keeps a permission request from stopping the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The info icon on row 0 leads straight to the summary, with no messages screen in
        // between.
        tapPlan(plans, 0, R.id.mImageButton_info);
        Activity detail = Robolectric.buildActivity(DetailScenarioActivity.class, started(plans, DetailScenarioActivity.class)).setup().get();
        assertEquals("Ruta Santiago Centro (ayer)", ((TextView) detail.findViewById(R.id.text_plan_name)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.text_locations)).getText().toString());
        // The accept and reject buttons stay hidden for this plan, unlike the chofer2 plan below
        // that has not been accepted yet.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_buttons).getVisibility());
        detail.findViewById(R.id.layout_continue_button).performClick();
        // Continuing from the summary starts the route screen for scenario 900, the plan on row 0.
        assertEquals(900, ((Scenario) started(detail, RoutesActivity.class).getParcelableExtra(RoutesFragment.KEY_SCENARIO)).getId());
    }

    @Test
    public void aPlanOpensOnlyWithTheGpsOnWhenTheSettingsCheckItAndWithItsAccountOnTheDevice() throws Exception {
        ScenariosActivity plans = plansScreen("chofer@evnetra.cl");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) plans.getSystemService(Context.LOCATION_SERVICE));
        // The GPS dialog needs both the provider off and the settings' check on.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SessionCache.getCache(plans).getAppSettings().setAllow_check_gps(true);
        tapPlan(plans, 0, R.id.card_view);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(plans.getString(R.string.dialog_alert_gps_not_enabled_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button sends the driver to the location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(plans).getNextStartedActivity().getAction());

        // the GPS on, but the account removed from the device's settings
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The active session is the Account the screen looks for on the device; once it is
        // removed, opening a plan must stop at the dialog.
        AccountManager.get(plans).removeAccountExplicitly(SessionCache.getCache(plans).getActiveSession());
        tapPlan(plans, 0, R.id.card_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(plans.getString(R.string.dialog_alert_missing_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No screen follows the missing-account dialog; the settings intent was already taken off
        // the queue above.
        assertNull(shadowOf(plans).getNextStartedActivity());
    }

    @Test
    public void aPlanRejectedOnItsSummaryLeavesTheList() throws Exception {
        // chofer2's plan on row 0 has not been accepted yet, so opening it leads to its summary.
        ScenariosActivity plans = plansScreen("chofer2@evnetra.cl");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapPlan(plans, 0, R.id.card_view);
        ShadowActivity.IntentForResult messages = shadowOf(plans).getNextStartedActivityForResult();
        // The messages result is faked with RESULT_OK without building that screen.
        shadowOf(plans).receiveResult(messages.intent, Activity.RESULT_OK, null);
        // the route is not accepted yet: its summary asks to accept or reject it
        Intent summary = started(plans, DetailScenarioActivity.class);
        DetailScenarioActivity detail = Robolectric.buildActivity(DetailScenarioActivity.class, summary).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_buttons).getVisibility());
        detail.findViewById(R.id.mButtonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the rejection in the dialog opened by the cancel button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rejection finishes asynchronously, so the test waits for the summary to close before
        // forwarding its result.
        StandIns.waitFor(detail::isFinishing);
        shadowOf(plans).receiveResult(summary, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ListView list = plans.findViewById(android.R.id.list);
        // mTextView becomes visible once the list is empty, the reverse of the first test, where
        // it is GONE while plans show.
        StandIns.waitFor(() -> plans.findViewById(R.id.mTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void visitsClosedOfflineAreSentBeforeThePlanOpensAndAFailedSendKeepsItClosed() throws Exception {
        ScenariosActivity plans = plansScreen("chofer@evnetra.cl");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The first opening loads the plan's routes into the cache, which the lines below edit.
        openPlan(plans, 1);
        SessionCache cache = SessionCache.getCache(plans);
        // The second visit of the first route comes back from the server still open.
        Address visit = cache.getRouteList().get(0).getAddresses().get(1);
        assertFalse(visit.getClosed());
        visit.setClosed(true);
        visit.setShouldUpdate(true);
        // A visit that is closed, flagged to update and put in the address list stands for a visit
        // closed while offline, waiting to be sent.
        cache.setAddressList(new ArrayList<>(Collections.singletonList(visit)));

        // Opening again sends the waiting visit before loading the route, so the reloaded visit
        // shows as closed.
        openPlan(plans, 1);
        assertTrue(cache.getRouteList().get(0).getAddresses().get(1).getClosed());

        // With the backend stopped, the send done before opening the plan fails.
        standIns.backend.stop();
        // Clearing earlier toasts makes the wait below pass only on a toast raised by this
        // attempt.
        ShadowToast.reset();
        tapPlan(plans, 1, R.id.card_view);
        // The result is passed with the intent taken from the plain started-activity queue.
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(plans.getString(R.string.offline_pod_error), ShadowToast.getTextOfLatestToast());
        // The failed send keeps the route screen from starting.
        assertNull(shadowOf(plans).getNextStartedActivity());
    }

    /** Logs in and shows the plans screen once its plans are loaded. */
    static ScenariosActivity plansScreen(String email) throws Exception {
        // StandIns.logIn returns the intent the screen is built from, carrying the logged-in
        // email.
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn(email, "clave123")).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        // Returning only once rows exist lets every test tap rows straight away.
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        return plans;
    }

    /** Opens a plan, reading its messages when they come first. */
    private static Intent openPlan(ScenariosActivity plans, int position) throws Exception {
        tapPlan(plans, position, R.id.card_view);
        ShadowActivity.IntentForResult messages = shadowOf(plans).getNextStartedActivityForResult();
        // Without a messages screen, getNextStartedActivityForResult is null and the route screen
        // is awaited directly.
        if (messages != null) shadowOf(plans).receiveResult(messages.intent, Activity.RESULT_OK, null);
        return started(plans, RoutesActivity.class);
    }

    /**
     * Descriptions are joined with "|" and no leading separator, so an empty list gives an empty
     * string.
     */
    private static String descriptions(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i == 0 ? "" : "|").append(((Scenario) list.getAdapter().getItem(i)).getDescription());
        }
        return text.toString();
    }

    /** Taps the card or the info icon of a plan's row (a second after the last tap, as the list asks). */
    private static void tapPlan(ScenariosActivity plans, int position, int view) {
        // Two seconds of main-looper time pass before each tap, so back-to-back taps in one test
        // are both accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = plans.findViewById(android.R.id.list);
        // getView with a null convertView binds a new, unattached row; clicking it fires the
        // listeners the adapter sets on that row.
        list.getAdapter().getView(position, null, list).findViewById(view).performClick();
    }

    static String dialogMessage(AppCompatActivity activity, String tag) {
        // The cast and the chained calls throw if no dialog fragment carries the tag or its dialog
        // has no such text view.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(R.id.textViewMessage)).getText().toString();
    }

    /** Waits until the activity starts one of the given class, skipping the others it starts. */
    static Intent started(Activity from, Class<?> screen) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> {
            // Each call removes the intent it returns, so intents skipped here, including ones
            // with no component such as the settings action, are gone for later checks.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Screens that earlier tests left open stay registered with the one LocalBroadcastManager of the process: start a new one. */
    private static void forgetEarlierReceivers() throws Exception {
        // mInstance is the private static field holding the single instance; setting it to null
        // makes the next getInstance create a new manager.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

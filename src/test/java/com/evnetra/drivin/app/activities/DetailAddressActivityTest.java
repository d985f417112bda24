package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DetailAddressActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void detailShowsTheVisitAndHandsOnToNavigatorsAndContactApps() throws Exception {
        Activity detail = open(openRoute().get(), "Av. Libertador Bernardo O'Higgins 1302");
        assertEquals("Farmacia San Pablo", text(detail, R.id.textViewAddressName));
        assertEquals("08:04", text(detail, R.id.lblETA));
        assertEquals("14", text(detail, R.id.lblVolume));
        assertEquals("09:00 - 12:00", text(detail, R.id.lblTW));
        assertEquals("10", text(detail, R.id.lblST));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_continue_button).getVisibility());

        detail.findViewById(R.id.layout_select_gps_navigator).performClick();
        inDialog(R.id.layout_navigate_with_google).performClick();
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-33.4446,-70.6566&travelmode=driving&dir_action=navigate",
                shadowOf(detail).getNextStartedActivity().getDataString());
        inDialog(R.id.layout_navigate_with_waze).performClick();
        assertEquals("waze://?ll=-33.444599,-70.656601&navigate=yes", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.layout_select_contact_method).performClick();
        View contacts = inDialog(R.id.layout_contact_phone).getRootView();
        contacts.findViewById(R.id.layout_contact_phone).performClick();
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
        // the masked number the server gives for this visit
        assertEquals(Intent.ACTION_DIAL, next[0].getAction());
        assertEquals("tel", next[0].getScheme());
        assertEquals("+56229400000", next[0].getData().getSchemeSpecificPart());
        contacts.findViewById(R.id.layout_contact_with_SMS).performClick();
        assertEquals("+56 2 2671 4400", shadowOf(detail).getNextStartedActivity().getData().getSchemeSpecificPart());
        contacts.findViewById(R.id.layout_contact_whatsapp).performClick();
        assertEquals("https://wa.me/+56 2 2671 4400", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void orderDocumentOpensTheServersPdf() throws Exception {
        Activity detail = open(openRoute().get(), "Av. Providencia 1650");
        detail.findViewById(R.id.textViewShowOrderDocument).performClick();
        pickOrder("OC-80003");
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals("http://127.0.0.1:8089/documents/OC-80003.pdf", next[0].getDataString());

        detail.findViewById(R.id.textViewShowOrderDocument).performClick();
        pickOrder("CCU-80006");
        StandIns.waitFor(() -> "La orden no tiene documento".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void georeferencingMovesTheVisitToTheDevicePosition() throws Exception {
        ActivityController<RoutesActivity> routesScreen = openRoute();
        Activity routes = routesScreen.get();
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> find(routes.getWindow().getDecorView(), "Finalizar ruta") != null);
        View row = find(routes.getWindow().getDecorView(), "Santa Rosa 850");
        while (row.findViewById(R.id.mImageButton_info) == null) row = (View) row.getParent();
        row.findViewById(R.id.mImageButton_info).performClick();
        Activity detail = Robolectric.buildActivity(DetailAddressActivity.class, handedOver(next(routes))).setup().get();

        shadowOf(detail).clickMenuItem(R.id.action_georef_address);
        Activity georef = Robolectric.buildActivity(GeorefActivity.class, handedOver(next(detail))).setup().get();
        StandIns.waitFor(() -> georef.findViewById(R.id.layout_georef_address).isShown());
        ((EditText) georef.findViewById(R.id.txt_detail_address)).setText("Santa Rosa 852");
        georef.findViewById(R.id.layout_georef_address).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(georef::isFinishing);
        // back on the route screen, the reload sends the visit first
        routesScreen.pause().resume();
        JsonNode[] sent = new JsonNode[1];
        StandIns.waitFor(() -> !standIns.backend.received("pod").isEmpty() && (sent[0] = standIns.backend.received("pod").get(0).path("data")) != null);
        assertEquals(60002, sent[0].path("address_scenario_id").asInt());
        assertTrue(sent[0].path("should_update_address").asBoolean());
        assertEquals("Santa Rosa 852", sent[0].path("address_1").asText());
        assertEquals(-33.4446, sent[0].path("lat").asDouble(), 1e-5);
        assertEquals(-70.6566, sent[0].path("lng").asDouble(), 1e-5);
    }

    private static View inDialog(int id) throws Exception {
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void pickOrder(String code) throws Exception {
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), code) != null);
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), code));
    }

    // ---------------------------------------------------------------------------------- the way in

    /** Logs in as the driver, with a GPS fix at the first visit, and opens today's plan: the route screen. */
    private static ActivityController<RoutesActivity> openRoute() throws Exception {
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
        ActivityController<RoutesActivity> routes = Robolectric.buildActivity(RoutesActivity.class, handedOver(next(plans))).setup();
        StandIns.waitFor(() -> find(routes.get().getWindow().getDecorView(), "Av. Matta 1200, Santiago") != null);
        return routes;
    }

    /** Taps the visit with this address on the route screen (route not started): its detail. */
    private static Activity open(Activity routes, String address) throws Exception {
        StandIns.waitFor(() -> find(routes.getWindow().getDecorView(), address) != null);
        click(find(routes.getWindow().getDecorView(), address));
        Intent intent = next(routes);
        return Robolectric.buildActivity(DetailAddressActivity.class, handedOver(intent)).setup().get();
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

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}

/*
 * Checks the visit detail screen reached from the route screen: its labels, the hand-offs to
 * navigator, phone, SMS and chat apps, the order document dialog, and the georeferencing flow
 * whose result is sent on the next route reload. Each test opens the route through VisitSteps
 * helpers, taps a visit and builds the detail activity from the intent the route screen started,
 * passed through handedOver. The 2000dp height qualifier gives a tall screen, so more list rows
 * are laid out at once and rows further down can be found and clicked.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
        // Before the route is started, the continue button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_continue_button).getVisibility());

        detail.findViewById(R.id.layout_select_gps_navigator).performClick();
        // Each navigator choice starts a view intent for the same point; the first link carries
        // four decimals, the second six.
        inDialog(R.id.layout_navigate_with_google).performClick();
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-33.4446,-70.6566&travelmode=driving&dir_action=navigate",
                shadowOf(detail).getNextStartedActivity().getDataString());
        inDialog(R.id.layout_navigate_with_waze).performClick();
        assertEquals("waze://?ll=-33.444599,-70.656601&navigate=yes", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.layout_select_contact_method).performClick();
        // The contact dialog's root view is kept so that its other rows can still be clicked after
        // the first choice has started an activity.
        View contacts = inDialog(R.id.layout_contact_phone).getRootView();
        contacts.findViewById(R.id.layout_contact_phone).performClick();
        Intent dial = next(detail);
        // the masked number the server gives for this visit
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        // Dialing uses the masked number, while SMS and chat below use the visit's own phone
        // exactly as listed, spaces included.
        assertEquals("+56229400000", dial.getData().getSchemeSpecificPart());
        contacts.findViewById(R.id.layout_contact_with_SMS).performClick();
        assertEquals("+56 2 2671 4400", shadowOf(detail).getNextStartedActivity().getData().getSchemeSpecificPart());
        contacts.findViewById(R.id.layout_contact_whatsapp).performClick();
        assertEquals("https://wa.me/+56 2 2671 4400", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void orderDocumentOpensTheServersPdf() throws Exception {
        Activity detail = open(openRoute().get(), "Av. Providencia 1650");
        detail.findViewById(R.id.textViewShowOrderDocument).performClick();
        // An order with a document opens the server's PDF link; an order without one only shows a
        // toast, which is polled for because it appears asynchronously.
        click(inDialogText("OC-80003"));
        Intent view = next(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8089/documents/OC-80003.pdf", view.getDataString());

        detail.findViewById(R.id.textViewShowOrderDocument).performClick();
        click(inDialogText("CCU-80006"));
        StandIns.waitFor(() -> "La orden no tiene documento".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void georeferencingMovesTheVisitToTheDevicePosition() throws Exception {
        ActivityController<RoutesActivity> routesScreen = openRoute();
        Activity routes = routesScreen.get();
        // Once the route is started, the detail is reached through the row's info button, not by a
        // tap on the row as in open.
        routes.findViewById(R.id.mActionButton).performClick();
        shown(routes, "Finalizar ruta");
        inRow(routes, "Santa Rosa 850", R.id.mImageButton_info).performClick();
        Activity detail = Robolectric.buildActivity(DetailAddressActivity.class, handedOver(next(routes))).setup().get();

        shadowOf(detail).clickMenuItem(R.id.action_georef_address);
        Activity georef = Robolectric.buildActivity(GeorefActivity.class, handedOver(next(detail))).setup().get();
        // The confirm button is polled until visible before the address is typed over.
        StandIns.waitFor(() -> georef.findViewById(R.id.layout_georef_address).isShown());
        ((EditText) georef.findViewById(R.id.txt_detail_address)).setText("Santa Rosa 852");
        georef.findViewById(R.id.layout_georef_address).performClick();
        // Accepting the confirmation dialog is what lets the georef screen finish, awaited next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(georef::isFinishing);
        // back on the route screen, the reload sends the visit first
        routesScreen.pause().resume();
        // A one-slot array lets the polling lambda hand the sent data out, because a lambda cannot
        // assign a local variable.
        JsonNode[] sent = new JsonNode[1];
        // Jackson's path returns a missing node rather than null, so the assignment never fails
        // the check, and the poll ends as soon as one pod request has arrived.
        StandIns.waitFor(() -> !standIns.backend.received("pod").isEmpty() && (sent[0] = standIns.backend.received("pod").get(0).path("data")) != null);
        assertEquals(60002, sent[0].path("address_scenario_id").asInt());
        assertTrue(sent[0].path("should_update_address").asBoolean());
        assertEquals("Santa Rosa 852", sent[0].path("address_1").asText());
        // The sent coordinates must match the device position within 1e-5 degrees, even though a
        // new street line was typed.
        assertEquals(-33.4446, sent[0].path("lat").asDouble(), 1e-5);
        assertEquals(-70.6566, sent[0].path("lng").asDouble(), 1e-5);
    }

    /** Taps the visit with this address on the route screen (route not started): its detail. */
    private static Activity open(Activity routes, String address) throws Exception {
        // The row is found by its shown address, and handedOver passes the intent the tap started
        // on to the detail screen.
        click(shown(routes, address));
        return Robolectric.buildActivity(DetailAddressActivity.class, handedOver(next(routes))).setup().get();
    }
}

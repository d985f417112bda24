/*
 * Works the pickups of one order in PickupActivity. From the visit at Santa Rosa 850, OC-80002
 * opens the pickup screen, where a listed code is counted and unlisted codes are added after one
 * confirmation. Accepting with a reason returns to the visit. The pickup screen's result is handed
 * back to the visit by hand, and the route screen's JSON for address scenario 60002 is checked for
 * the order's status, its reason and its three pickups.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PickupActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void pickupsAreFoundByCodeAddedWhenNewAndSavedWithAReason() throws Exception {
        ActivityController<RoutesActivity> routes = openRoute();
        ActivityController<OrdenesActivity> visitScreen = visit(routes.get(), "Santa Rosa 850");
        Activity visit = visitScreen.get();
        click(inDialogText("Cancelar"));
        click(shown(visit, "OC-80002\nBebidas y retiro de envases"));
        Intent pickupsIntent = next(visit);
        Activity pickups = Robolectric.buildActivity(PickupActivity.class, handedOver(pickupsIntent)).setup().get();
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("ENV-90001");
        pickups.findViewById(R.id.mButton_add).performClick();
        // ENV-90001 is listed on the order, so it is counted at once: 1 of 1.
        shown(pickups, "Total: 1/1");
        // a code the order doesn't list is added once confirmed, and from then on without asking
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("CAJA-7");
        pickups.findViewById(R.id.mButton_add).performClick();
        ((CheckBox) inDialog(R.id.checkBox)).setChecked(true);
        inDialog(R.id.buttonAccept).performClick();
        ((EditText) pickups.findViewById(R.id.editTextCode)).setText("CAJA-8");
        pickups.findViewById(R.id.mButton_add).performClick();
        // With CAJA-7 and CAJA-8 added, the total is 3 of 3.
        shown(pickups, "Total: 3/3");

        pickups.findViewById(R.id.buttonAccept).performClick();
        click(inDialogText("Recibe el titular"));
        StandIns.waitFor(pickups::isFinishing);
        // The pickup screen was built on its own, so its result code and intent are passed to the
        // visit by hand; pause and resume then show Retiros: 3/3.
        shadowOf(visit).receiveResult(pickupsIntent, shadowOf(pickups).getResultCode(), shadowOf(pickups).getResultIntent());
        visitScreen.pause().resume();
        shown(visit, "Retiros: 3/3");

        // leaving the visit open, the route screen sends it
        visit.onBackPressed();
        click(inDialogText("Cancelar"));
        JsonNode sent = sent(standIns, routes, 60002).path("results").get(0).path("order");
        assertEquals(2, sent.path("order_status_id").asInt());
        assertEquals(21, sent.path("reason_id").asInt());
        // Entry 1 is CAJA-7, the first code added: it is stored in lowercase, with no id since it
        // was not on the order, and with pickup status 2.
        JsonNode added = sent.path("drivin_pickups").get(1);
        assertEquals(3, sent.path("drivin_pickups").size());
        assertEquals("caja-7", added.path("code").asText());
        assertFalse(added.hasNonNull("id"));
        assertEquals(2, added.path("pickup_status_id").asInt());
        // the load time goes as edited_timestamp
        assertFalse(added.path("edited_timestamp").asText("").isEmpty());
    }
}

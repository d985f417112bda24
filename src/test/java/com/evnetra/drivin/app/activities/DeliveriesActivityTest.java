/*
 * Drives an unplanned delivery from start to finish under Robolectric. A driver opens a plan on
 * the route screen and opens the deliveries screen from its menu. The driver fills an address form
 * and adds the delivery, and the tracker's next sync must then carry it to the backend. Helpers
 * imported from RoutesActivityTest open the plan, pick menu items, type text and move the
 * position, and the StandIns rule supplies the backend whose received requests are checked.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.RoutesActivityTest.drive;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.openPlan;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.pick;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.tap;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.track;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeliveriesActivityTest {

    @Rule
    public StandIns standIns = RoutesActivityTest.settledStandIns();

    @Test
    public void unplannedDeliveryIsRegisteredAndSent() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        pick(routes, R.id.action_deliveries);
        // The deliveries screen is built from the intent the route screen started, so it gets the
        // extras that screen put there.
        DeliveriesActivity deliveries = Robolectric.buildActivity(DeliveriesActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().get();
        deliveries.findViewById(R.id.layout_add_delivery).performClick();
        type(R.id.txt_address_name, "Ferretería Central");
        type(R.id.txt_address_1, "San Pablo 1450");
        type(R.id.txt_description, "Dos cajas");
        tap(R.id.layout_add_delivery);
        ListView list = deliveries.findViewById(R.id.list_deliveries);
        // The list shows only the street line of the new delivery, not its name or description.
        assertEquals("San Pablo 1450", list.getAdapter().getItem(0));

        // the tracker sends it with its next sync
        track();
        // Advancing the main looper by a minute lets the tracker's scheduled work come due, and a
        // position is reported before the backend is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        drive(-33.45, -70.66);
        // waitFor polls until exactly one delivery request has arrived; the fields checked below
        // come from its data object.
        StandIns.waitFor(() -> standIns.backend.received("delivery").size() == 1);
        JsonNode sent = standIns.backend.received("delivery").get(0).path("data");
        assertEquals("Ferretería Central", sent.path("address_name").asText());
        assertEquals("Dos cajas", sent.path("description").asText());
    }
}

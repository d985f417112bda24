/*
 * Tests confirming a trip's load before service starts, once by order and once by item. Each test
 * turns on backend settings for the driver and opens the plan. open() presses the route screen's
 * action button, accepts its dialog, builds the load screen from the started intent and waits
 * until the first tab lists rows. Rows are clicked in place, quantities are set in a number picker
 * dialog, and the request the backend receives is checked for each order's status and loaded
 * units.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.RoutesActivityTest.answer;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.idle;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.openPlan;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class LoadConfirmationActivityTest {

    @Rule
    public StandIns standIns = RoutesActivityTest.settledStandIns();

    /** From the route screen's button, the load confirmation of the first trip. */
    LoadConfirmationActivity open(RoutesActivity routes) throws Exception {
        routes.findViewById(R.id.mActionButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        LoadConfirmationActivity load = Robolectric.buildActivity(LoadConfirmationActivity.class,
                shadowOf(routes).getNextStartedActivity()).setup().get();
        // The adapter is set and filled asynchronously, so both its presence and a non-zero count
        // are polled; each poll idles through rows().
        StandIns.waitFor(() -> rows(load).getAdapter() != null && rows(load).getAdapter().getCount() > 0);
        return load;
    }

    /** The list of the tab shown first, the loads not yet confirmed. */
    static ListView rows(Activity load) {
        // Idling the main looper first lets pending list updates apply before the view is looked
        // up.
        idle();
        // The search runs inside the view pager, so the list found is the first one in its view
        // tree.
        return load.findViewById(R.id.viewPager).findViewById(R.id.listView);
    }

    @Test
    public void loadIsConfirmedByOrderWithQuantitiesAndPhotos() throws Exception {
        // Each setting is enabled for the driver before the plan opens; with the picture setting
        // on, the first save asks for a photo.
        for (String key : new String[]{"load_confirmation", "load_confirmation_item", "load_confirmation_picture"}) {
            standIns.backend.setting("chofer@evnetra.cl", key, true);
        }
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        LoadConfirmationActivity load = open(routes);
        ListView rows = rows(load);
        // The first order is checked and the second rejected; they are expected back as status 6
        // and status 7.
        rows.getChildAt(0).findViewById(R.id.load_check).performClick();
        rows.getChildAt(1).findViewById(R.id.load_reject).performClick();
        // 20 of the 24 units of the first item were loaded
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle();
        NumberPicker units = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.mNumberPicker);
        units.setValue(20);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand with old value 24 and new value 20.
        shadowOf(units).getOnValueChangeListener().onValueChange(units, 24, 20);
        tap(R.id.buttonSave);

        // a photo of the load is asked for first
        load.findViewById(R.id.layout_save_load_confirmation).performClick();
        // Accepting this dialog starts the photo screen; its result is fed back to the load screen
        // before the second save, which finishes the screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent photos = shadowOf(load).getNextStartedActivity();
        TakeRoutePhotoActivity camera = Robolectric.buildActivity(TakeRoutePhotoActivity.class, photos).setup().get();
        RoutesActivityTest.camera();
        camera.findViewById(R.id.mFloatingActionButton).performClick();
        RoutesActivityTest.photo(camera);
        // Going back sets the photo screen's result, which is then delivered to the load screen.
        camera.findViewById(R.id.mButton_back).performClick();
        shadowOf(load).receiveResult(photos, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        load.findViewById(R.id.layout_save_load_confirmation).performClick();
        StandIns.waitFor(() -> load.isFinishing());

        JsonNode sent = standIns.backend.received("load_confirmation").get(0).path("data");
        assertEquals(1, sent.path("count_images").asInt());
        assertEquals(6, sent.path("load").get(0).path("status_id").asInt());
        assertEquals(20, sent.path("load").get(0).path("items").get(0).path("loaded_units").asInt());
        assertEquals(7, sent.path("load").get(1).path("status_id").asInt());
        RoutesActivityTest.sync(routes);
        // The route screen reflects the confirmation only after a sync, when its action button
        // shows the begin service text.
        assertEquals(routes.getString(R.string.begin_service), ((Button) routes.findViewById(R.id.mActionButton)).getText());
    }
    @Test
    public void loadIsConfirmedByItem() throws Exception {
        standIns.backend.setting("chofer@evnetra.cl", "load_confirmation", true);
        standIns.backend.setting("chofer@evnetra.cl", "load_confirmation_list_item", true);
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        LoadConfirmationActivity load = open(routes);
        // everything missing, then one item scanned as loaded, 20 of its 24 units
        load.findViewById(R.id.mButton_reject).performClick();
        // The barcode arrives as the broadcast the screen receives, with the scanned code in the
        // data extra.
        load.sendBroadcast(new Intent("action.drivin.BARCODE_DATA").putExtra("data", "7801000000011"));
        ListView rows = rows(load);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(20);
        tap(R.id.buttonSave);
        load.findViewById(R.id.layout_save_load_confirmation).performClick();
        StandIns.waitFor(() -> load.isFinishing());

        JsonNode sent = standIns.backend.received("load_confirmation").get(0).path("data").path("load");
        assertEquals(6, sent.get(0).path("status_id").asInt());
        assertEquals(20, sent.get(0).path("items").get(0).path("loaded_units").asInt());
        // The unscanned second item stays at zero units, and the second order is sent with status
        // 7.
        assertEquals(0, sent.get(0).path("items").get(1).path("loaded_units").asInt());
        assertEquals(7, sent.get(1).path("status_id").asInt());
    }
}

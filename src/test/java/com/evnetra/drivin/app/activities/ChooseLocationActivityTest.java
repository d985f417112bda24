/*
 * Opens the Santiago Centro plan with helpers from RoutesActivityTest, starts the route, and goes
 * from the second visit's info button through the detail, georeference and map screens. The marker
 * dragged on the map becomes the result ChooseLocationActivity returns to the georef screen. After
 * a sync, the cached second address must hold the new coordinates.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.RoutesActivityTest.map;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.next;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.openPlan;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.pick;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.row;
import static com.evnetra.drivin.app.activities.RoutesActivityTest.sync;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocationActivityTest {

    @Rule
    public StandIns standIns = RoutesActivityTest.settledStandIns();

    @Test
    public void visitPointIsPickedOnTheMap() throws Exception {
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        routes.findViewById(R.id.mActionButton).performClick();
        // The wait ends once the first cached route reports started, which the action button's
        // background work sets.
        StandIns.waitFor(() -> SessionCache.getCache(RuntimeEnvironment.getApplication()).getRouteList().get(0).getIsStarted());
        row(routes, 1).findViewById(R.id.mImageButton_info).performClick();
        DetailAddressActivity detail = Robolectric.buildActivity(DetailAddressActivity.class, next(routes, DetailAddressActivity.class)).setup().get();
        pick(detail, R.id.action_georef_address);
        GeorefActivity georef = Robolectric.buildActivity(GeorefActivity.class, next(detail, GeorefActivity.class)).setup().get();
        // Menu.FIRST selects the georef screen's menu item that has that id.
        pick(georef, Menu.FIRST);
        ChooseLocationActivity choose = Robolectric.buildActivity(ChooseLocationActivity.class, next(georef, ChooseLocationActivity.class)).setup().get();
        GoogleMap map = map(choose);
        map.dragMarker(map.getMarkers().get(0), new LatLng(-33.4452, -70.6571));
        choose.findViewById(R.id.buttonAccept).performClick();
        // Robolectric does not pass results between activities built separately, so the choose
        // screen's result is handed back by hand to the intent georef started.
        shadowOf(georef).receiveResult(shadowOf(georef).getNextStartedActivityForResult().intent,
                shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // the new point goes to the server with the next sync
        sync(routes);
        Address moved = SessionCache.getCache(RuntimeEnvironment.getApplication()).getAddressList().get(1);
        // A tolerance of 1e-4 degrees, about 11 m of latitude, allows for rounding between the
        // dragged position and the stored value.
        assertEquals(-33.4452, moved.getLat(), 1e-4);
        assertEquals(-70.6571, moved.getLng(), 1e-4);
    }
}

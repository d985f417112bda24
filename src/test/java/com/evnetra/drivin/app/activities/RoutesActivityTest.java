package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.session.SessionCache;
import com.woxthebox.draglistview.DragListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in with a GPS fix, opens the named plan on the plans screen (reading its messages first) and shows the
     * route screen once its first sync is done.
     */
    static RoutesActivity openPlan(String email, String plan) throws Exception {
        Intent next = StandIns.logIn(email, "clave123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ScenariosActivity scenarios = Robolectric.buildActivity(ScenariosActivity.class, next).setup().get();
        ListView list = scenarios.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.txt_scenario)).getText().toString().equals(plan)) {
                row.findViewById(R.id.card_view).performClick();
            }
        }
        shadowOf(scenarios).receiveResult(shadowOf(scenarios).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent[] routes = new Intent[1];
        StandIns.waitFor(() -> (routes[0] = shadowOf(scenarios).getNextStartedActivity()) != null
                && routes[0].getComponent().getClassName().equals(RoutesActivity.class.getName()));
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class, routes[0]).setup().get();
        StandIns.waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return activity;
    }

    /** The rows the visits list shows. */
    static List<Address> visits(Activity routes) {
        return ((DragListView) routes.findViewById(R.id.drag_list_view)).getAdapter().getItemList();
    }

    static List<String> names(Activity routes) {
        List<String> names = new ArrayList<>();
        for (Address a : visits(routes)) names.add(a.getAddress_1());
        return names;
    }

    static MenuItem menu(Activity activity, int id) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        return item;
    }

    static void pick(Activity activity, int id) {
        activity.onOptionsItemSelected(menu(activity, id));
    }

    /** Pulls the list down to refresh. */
    static void pull(Activity routes) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(routes.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void visitsAreListedFilteredSortedAndSynced() throws Exception {
        standIns.backend.setting("chofer@evnetra.cl", "collapse", true);
        RoutesActivity routes = openPlan("chofer@evnetra.cl", "Ruta Santiago Centro");
        assertEquals("Av. Matta 1200, Santiago", names(routes).get(0));
        assertEquals(6, visits(routes).size());

        // a visit closed and an event stored while offline go up with the next pull
        SessionCache cache = SessionCache.getCache(app());
        Address closed = cache.getAddressList().get(2);
        closed.setClosed(true);
        closed.setShouldUpdate(true);
        cache.setAddressList(cache.getAddressList());
        Database.getDatabase(app()).insert(new DrivinEvent(7, 5001, 104, "2024-01-01T10:00:00", 0, -33.45, -70.65, null, null, null, 7001, null, null, null));
        pull(routes);
        StandIns.waitFor(() -> standIns.backend.received("event").size() == 1
                && !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertTrue(cache.getAddressList().get(2).getClosed());
        assertFalse(cache.getAddressList().get(2).getShouldUpdate());

        pick(routes, R.id.action_show_closed);
        assertFalse(names(routes).contains("Santa Rosa 850"));
        pick(routes, R.id.action_sort_descending);
        assertEquals("Huérfanos 1160", names(routes).get(0));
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mTextView_show_more).performClick();
        assertFalse(visits(routes).get(1).isCollapsed());
    }
}

package com.evnetra.drivin.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.services.TrackingServiceTest;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrivinSyncAdapterTest {

    @Rule
    public StandIns standIns = TrackingServiceTest.freshStandIns();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Closes the cursor after reading its count, so the waitFor condition can poll many times
     * without leaving cursors open.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts one event, one delivery and one stop for the given route, so each table ends up with
     * two rows once both routes are stored.
     */
    private void store(Database db, int routeId) {
        db.insert(new DrivinEvent(7, routeId, 101, "2024-05-02T10:00:00", 0, -33.45, -70.65, null, null, null, null, null, null, null));
        db.insert(new DrivinDelivery(7, routeId, "Av. Matta 123", "Cliente", "Entrega", "2024-05-02T10:00:00", -33.45, -70.65));
        db.insert(new DrivinStop(7, routeId, routeId, -33.45, -70.65, 3, 1714644000, new ArrayList<>(), new ArrayList<>(), false, new ArrayList<>(), false, 0, false, DrivinStop.UNKNOWN_STOP));
    }

    @Test
    public void syncFromTheSystemSendsTheStoredRowsAndDeletesOnlyWhatWasAccepted() throws Exception {
        StandIns.logIn("chofer@evnetra.cl", "clave123");
        Account account = SessionCache.getCache(app).getActiveSession();
        String authority = app.getString(R.string.drivin_content_authority);
        // Logging in is expected to have turned on automatic sync and registered exactly one
        // periodic sync for the account and the content authority.
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, authority).size());

        Database db = Database.getDatabase(app);
        store(db, 5003); // a route the server refuses, stored first
        store(db, 5001);
        // A single location row for route 5001; after the sync the locations table must be empty
        // and the tracking endpoint must have received one request.
        db.insert(new DrivinLocation(app, 7, 31, 5001, -33.45, -70.65, 10, 0, 0, 0, System.currentTimeMillis(), true, true, null, "80", "", "scn-901-8f3a"));

        // as Android runs a sync: binds the service the manifest declares for sync adapters and
        // starts a sync through its binder
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        // Takes the first service that answers the sync adapter intent; get(0) throws if the
        // manifest declares none.
        Class<? extends Service> name = Class.forName(app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name).asSubclass(Service.class);
        // Robolectric creates the service, and its binder is wrapped as ISyncAdapter, so the sync
        // starts through the same interface the system uses.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(name).create().get().onBind(bind));
        // A one-element array lets the anonymous callback hand its result back to the test thread.
        SyncResult[] result = new SyncResult[1];
        // Makes the binder call look as if it comes from the system process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, authority, account, new Bundle());
        // The sync finishes asynchronously, so this polls until the callback has fired and stops,
        // deliveries and events-to-update are each down from two rows to one.
        StandIns.waitFor(() -> result[0] != null && count(db.getStops()) == 1 && count(db.getDeliveries()) == 1
                && count(db.getEventsToUpdate()) == 1);

        assertEquals(1, standIns.backend.received("event").size());
        assertEquals(1, standIns.backend.received("delivery").size());
        assertEquals(1, standIns.backend.received("stop").size());
        assertEquals(1, standIns.backend.received("tracking").size());
        assertEquals(0, count(db.getLocations()));
        // Reads back the one remaining stop to check that it belongs to route 5003, the first
        // route stored.
        Cursor kept = db.getStops();
        kept.moveToFirst();
        assertEquals(5003, DrivinStop.getInstanceFromCursor(app, kept).getRouteId().intValue());
        kept.close();
    }
}

/*
 * Checks the app's Database on its own. Historical cleanup should keep only rows stamped with
 * today's date, and clearing a route's uploaded events should leave other routes and later ids
 * waiting to upload. Before each test the static sDatabase field is cleared, so getDatabase builds
 * a new instance.
 */
package com.evnetra.drivin.app.model.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Database db;

    @Before
    public void freshDatabase() {
        // the app keeps one Database for the process; each test starts with its own
        ReflectionHelpers.setStaticField(Database.class, "sDatabase", null);
        db = Database.getDatabase(app);
    }

    /**
     * Reads the named column of every remaining row as text and closes the cursor, so it can be
     * used only once per cursor.
     */
    private List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    @Test
    public void historicalCleanupKeepsOnlyTodaysTrack() {
        // Same yyyy_MM_dd form as the stored timestamps, so this row counts as today's.
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        db.insert(new DrivinHistoricalData(901, -33.45, -70.65, "2024_05_01"));
        db.insert(new DrivinHistoricalData(901, -33.46, -70.66, today));
        db.deleteOldHistorical();
        assertEquals(List.of(today), column(db.getHistoricalRoute(901), "timestamp"));
    }

    @Test
    public void uploadedEventsAreDeletedAndMarkedOnlyUpToTheirIdInTheirRoute() {
        // By the expected result, inserts get ids 1 to 4 here. Ids 2 and 3 belong to route 5001
        // and are at or below 3, so only id 1 (route 5003) and id 4 (above 3) stay to update.
        for (int route : new int[]{5003, 5001, 5001, 5001}) {
            db.insert(new DrivinEvent(7, route, 101, "2024-05-02T10:00:00", 0, -33.45, -70.65, null, null, null, null, null, null, null));
        }
        // route 5001's events up to id 3 were accepted (PostEventsTask's success handling)
        db.deleteEvents(3, 5001);
        db.updateEventsMarkAsSent(3, 5001);
        assertEquals(List.of("1", "4"), column(db.getEventsToUpdate(), "_id"));
    }
}

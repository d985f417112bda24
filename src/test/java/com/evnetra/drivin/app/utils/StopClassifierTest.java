package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopClassifierTest {

    private final StopClassifier classifier = new StopClassifier(RuntimeEnvironment.getApplication(), 100);

    /** The visits of route 5001 in the backend stand-in's data: deposit 60000, then 60001 to 60005. */
    private static ArrayList<Address> visits() throws Exception {
        ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Reads scenarios[1].routes[0] from stubs/backend-data.json relative to the working
        // directory, so the test depends on that file's layout.
        JsonNode route = json.readTree(new File("stubs/backend-data.json")).path("scenarios").get(1).path("routes").get(0);
        ArrayList<Address> visits = new ArrayList<>();
        for (JsonNode address : route.path("addresses")) visits.add(json.treeToValue(address, Address.class));
        for (Address visit : visits) visit.setTimeWindowEndHuman("24:00"); // no time window violated
        return visits;
    }

    /**
     * A stop at the visit's coordinates with the given duration in minutes and no type set.
     */
    private static DrivinStop stopAt(Address place, double minutes) {
        return new DrivinStop(7, 5001, 1, place.getLat(), place.getLng(), minutes, 0, new ArrayList<>(), new ArrayList<>(),
                false, new ArrayList<>(), false, 0, false, null);
    }

    private List<String> events() {
        List<String> types = new ArrayList<>();
        // Renders each event as "type duration" so whole lists can be compared as strings.
        for (DrivinStop.EventsTime event : classifier.getmEventsTimeArrayList()) types.add(event.getType() + " " + event.getDuration());
        return types;
    }

    @Test
    public void stopsAreClassifiedAgainstTheVisitsNearThem() throws Exception {
        ArrayList<Address> visits = visits();
        // A stop at the deposit returns false and is typed as a warehouse stop.
        assertFalse(classifier.computeKnownStops(stopAt(visits.get(0), 5), visits));
        assertEquals(DrivinStop.WAREHOUSE_STOP, classifier.getType_stop());

        DrivinStop farAway = stopAt(visits.get(0), 5);
        // -33.3 is 0.15° north of the route, about 16.7 km, so no visit is near and the stop is
        // unknown.
        farAway.setLatitude(-33.3);
        assertFalse(classifier.computeKnownStops(farAway, visits));
        assertEquals(DrivinStop.UNKNOWN_STOP, classifier.getType_stop());

        // Only a stop at a delivery visit returns true; its scenario id is recorded, and a
        // 5-minute stop inside the window gives no events.
        assertTrue(classifier.computeKnownStops(stopAt(visits.get(1), 5), visits));
        assertEquals(DrivinStop.PLANNED_STOP, classifier.getType_stop());
        assertEquals(List.of(60001), classifier.getAddressScenariosIds());
        assertEquals(List.of(), events());
    }

    @Test
    public void aPlannedStopCarriesRevisitLateArrivalLongServiceAndCheckInEvents() throws Exception {
        ArrayList<Address> visits = visits();
        Address visit = visits.get(1); // its order's service time is 10 minutes
        visit.setRevisit(true);
        // Together with the revisit flag, a window ending at 00:00 forces both a revisit event and
        // a late-arrival event.
        visit.setTimeWindowEndHuman("00:00");
        DrivinStop stop = stopAt(visit, 25);
        DrivinStop.EventsTime checkIn = new DrivinStop.EventsTime();
        checkIn.setId_addressScenario(60001);
        checkIn.setType(DrivinStop.EventsTime.CHECKIN);
        // A check-in already attached to the stop for visit 60001 is expected to be kept after the
        // new events.
        stop.getmEventsTimeArrayList().add(checkIn);

        assertTrue(classifier.computeKnownStops(stop, visits));
        List<String> events = events();
        assertEquals("RV 25.0", events.get(0));
        // Only the late-arrival type is checked, because its duration is not pinned by the test.
        assertTrue(events.get(1).startsWith("TWV "));
        // The extra-service event is 25 minutes stopped minus the 10-minute service time, which
        // gives 15.
        assertEquals(List.of("EST 15.0", "CHECKIN 0.0"), events.subList(2, 4));
    }
}

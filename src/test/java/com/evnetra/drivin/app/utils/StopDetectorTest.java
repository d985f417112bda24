/*
 * Feeds StopDetector synthetic fixes moving due north and collects every stop it returns. The
 * tests check the 2-minute minimum, the pair of messages sent for each stop (ongoing, then final
 * with the same id), and that a new stop within 300 m soon after is merged into the previous one.
 */
package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** With the route's stop settings: a stop must last 2 minutes, and stops within 300 m merge. */
@RunWith(RobolectricTestRunner.class)
public class StopDetectorTest {

    private final StopDetector detector = detector();
    private final List<DrivinStop> sent = new ArrayList<>();
    private double metresNorth;
    /**
     * Fix time in milliseconds; it only grows, by millisEach per fix.
     */
    private long millis = 1_714_644_000_000L;

    /**
     * The stop time and stop area are written to the session cache before the detector is
     * constructed.
     */
    private static StopDetector detector() {
        SessionCache cache = SessionCache.getCache(RuntimeEnvironment.getApplication());
        cache.setStopTime(2);
        cache.setStopArea(300);
        return new StopDetector(RuntimeEnvironment.getApplication());
    }

    /** Fixes every 10 s, moving the given metres each time. */
    private void move(int fixes, double metresEach) {
        move(fixes, metresEach, 10_000);
    }

    /**
     * Each fix advances position and time together; a null from detectNextStop means nothing to
     * send, and everything returned is collected in sent.
     */
    private void move(int fixes, double metresEach, long millisEach) {
        for (int i = 0; i < fixes; i++) {
            metresNorth += metresEach;
            millis += millisEach;
            Location location = new Location("gps");
            location.setLatitude(-33.45 + metresNorth / 111195.0);
            location.setLongitude(-70.65);
            ArrayList<DrivinStop> stops = detector.detectNextStop(location, (double) millis, new ArrayList<>());
            if (stops != null) sent.addAll(stops);
        }
    }

    @Test
    public void aStopIsSentWhileItLastsAndWhenItEndsButNotWhenTooShort() {
        // Six still fixes 10 s apart last only 60 s, under the 2-minute minimum, so nothing is
        // sent.
        move(6, 150);
        move(6, 0);
        move(6, 150);
        assertEquals(List.of(), sent);

        // Twenty still fixes last 200 s, enough to send the stop once while it is still ongoing.
        move(20, 0);
        assertEquals(1, sent.size());
        assertFalse(sent.get(0).getIsFinalStop());
        // Moving off again sends the final version of the same stop.
        move(6, 150);
        assertEquals(2, sent.size());
        DrivinStop ended = sent.get(1);
        assertTrue(ended.getIsFinalStop());
        assertEquals(sent.get(0).getStopId(), ended.getStopId());
        assertTrue(ended.getDuration() >= 2);
    }

    @Test
    public void fixesEverySecondThenSlowerOnesStillFindTheStop() {
        // a gap of 1 s is too short to give a speed; the points are kept to 10 all the same
        move(12, 10, 1_000);
        move(6, 150);
        move(20, 0);
        assertEquals(1, sent.size());
    }

    @Test
    public void aStopNearThePreviousOneSoonAfterMergesIntoIt() {
        // Stops once, moves 3 × 100 m = 300 m away, then returns and stops again at the same
        // place.
        move(6, 150);
        move(20, 0);
        move(3, 100);
        // The count is taken after moving away, so the first stop's final message is already
        // included.
        int before = sent.size();
        DrivinStop first = sent.get(before - 1);
        move(3, -100);
        move(20, 0);
        // Exactly one more message: the second stay is sent as the first stop, with its id and
        // start time and no delete flag.
        assertEquals(before + 1, sent.size());
        DrivinStop merged = sent.get(before);
        assertEquals(first.getStopId(), merged.getStopId());
        assertEquals(first.getStartTimestamp(), merged.getStartTimestamp(), 0);
        assertFalse(merged.getDelete());
    }
}

/*
 * Checks OutliersDetector on synthetic GPS fixes. With no previous fix, only accuracy decides.
 * With a previous fix, the implied speed decides, and equal timestamps are treated as a short gap.
 */
package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutliersDetectorTest {

    private final OutliersDetector detector = new OutliersDetector(RuntimeEnvironment.getApplication());

    /** A fix metres north of a fixed point, at a time in milliseconds. */
    private static Location fix(double metresNorth, long millis, float accuracy) {
        Location location = new Location("gps");
        // 111195 m per degree of latitude turns metres north into degrees, so distances between
        // fixes come out in whole metres.
        location.setLatitude(-33.45 + metresNorth / 111195.0);
        location.setLongitude(-70.65);
        location.setTime(millis);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void outliersAreInaccurateFixesOrImpossibleJumps() {
        Location previous = fix(0, 0, 10);
        // Without a previous fix, an accuracy of 96 m passes and 97 m is an outlier, so the limit
        // lies between them.
        assertFalse(detector.isOutlier(null, fix(0, 0, 96)));
        assertTrue(detector.isOutlier(null, fix(0, 0, 97)));
        // 540 m in 10 s is 54 m/s and 560 m is 56 m/s, so the speed limit lies between them.
        assertFalse(detector.isOutlier(previous, fix(540, 10_000, 10)));  // 54 m/s
        assertTrue(detector.isOutlier(previous, fix(560, 10_000, 10)));   // 56 m/s
        // fixes with the same time count as 0.1 s apart
        assertFalse(detector.isOutlier(previous, fix(5, 0, 10)));
        // Taken as 0.1 s apart, 5 m is 50 m/s and 6 m is 60 m/s, which falls on the same side of
        // the limit as above.
        assertTrue(detector.isOutlier(previous, fix(6, 0, 10)));
    }
}

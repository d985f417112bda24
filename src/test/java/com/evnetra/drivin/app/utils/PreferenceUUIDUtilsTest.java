/*
 * Checks that the installation id is created once, as a 36-character string, and then returned
 * unchanged, while every transaction id is a new 32-digit upper-case hex string.
 */
package com.evnetra.drivin.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUUIDUtilsTest {

    @Test
    public void installationIdIsMadeOnceAndKeptWhileTransactionIdsAreFresh() {
        PreferenceUUIDUtils.init(RuntimeEnvironment.getApplication());
        // Resets the stored installation id before the first read, so the read below must create
        // one.
        PreferenceUUIDUtils.setInstallationId("");

        String id = PreferenceUUIDUtils.getInstallationId();
        assertEquals(36, id.length());
        // A second read returns the same id.
        assertEquals(id, PreferenceUUIDUtils.getInstallationId());

        String transaction = PreferenceUUIDUtils.createTransactionID();
        // 32 upper-case hex digits with no hyphens.
        assertTrue(transaction.matches("[0-9A-F]{32}"));
        assertNotEquals(transaction, PreferenceUUIDUtils.createTransactionID());
    }
}

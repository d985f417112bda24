/*
 * Checks the notifications the tracking service posts. On creation without location permission or
 * without a logged-in account, it posts a notice and stops itself. While it tracks, turning the
 * GPS provider off posts notice 203 until the provider is back on. text() reads a notification's
 * big text by id, or gives null when none is posted.
 */
package com.evnetra.drivin.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.services.TrackingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private String text(int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        // Expects a big-text notification; null means no notification with that id is currently
        // posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void trackingWithoutLocationPermissionOrAccountNotifiesAndStops() {
        // Nothing is granted and nobody is logged in, so creation reaches the permissions notice
        // 206 first.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(app.getString(R.string.notification_permissions_revoked), text(206));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the permission granted but still no login, the next creation gets the account
        // notice 204 instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(app.getString(R.string.notification_warning_account_deleted), text(204));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gpsTurnedOffWhileTrackingIsNotifiedUntilItIsBackOn() throws Exception {
        StandIns.logIn("chofer@evnetra.cl", "clave123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // The running service's foreground notification carries the GPS service title.
        assertEquals(app.getString(R.string.notification_gps_service_title),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Polls, since the notice may be posted after the provider change returns.
        StandIns.waitFor(() -> text(203) != null);
        assertEquals(app.getString(R.string.notification_gps_disabled), text(203));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Passes only once notice 203 has been removed.
        StandIns.waitFor(() -> text(203) == null);
    }
}

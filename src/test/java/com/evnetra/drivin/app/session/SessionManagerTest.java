/*
 * Checks logout from the plans screen after a plan has been opened. The login screen should
 * follow, the backend should refuse the old token, and the account and active session should be
 * gone. A second user's login should find no scenario or event types left in the session cache.
 * openFirstPlan(), nextScreen() and plansAnswerFor() hold the screen steps and the backend probe.
 */
package com.evnetra.drivin.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void logOutFromThePlansScreenEndsTheSessionAndTheNextUserGetsNoneOfItsData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionCache cache = SessionCache.getCache(app);
        // logIn returns the intent for the next screen, which is used to build the plans screen.
        ScenariosActivity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        openFirstPlan(plans);
        assertNotNull(cache.getActiveScenario());
        assertNotNull(cache.getAll_event_types());
        // Kept so the backend can be asked about it after logout.
        String token = cache.getmTokenDrivin();

        shadowOf(plans).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(plans).getComponent().getClassName());

        // The backend now answers 401 for the old token.
        assertEquals(401, plansAnswerFor(token));
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.drivin_account_type)).length);
        assertNull(cache.getActiveSession());

        // A different user logs in; session data from the first must not carry over.
        StandIns.logIn("chofer2@evnetra.cl", "clave123");
        assertNull(cache.getActiveScenario());
        assertNull(cache.getAll_event_types());
    }

    /** Taps the first plan (already started) and waits for its routes screen. */
    private static void openFirstPlan(ScenariosActivity plans) throws Exception {
        shadowOf(plans.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListView list = plans.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        // Lets two seconds pass on the main looper before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Taps the card of the first row, built fresh from the adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.card_view).performClick();
        assertEquals(RoutesActivity.class.getName(), nextScreen(plans).getComponent().getClassName());
    }

    private static Intent nextScreen(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // Polls until the activity has started another screen, capturing its intent in the
        // one-slot array.
        StandIns.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static int plansAnswerFor(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/mobile/v2/organizations/7/scenarios.json").openConnection();
        connection.setRequestProperty("Authorization", token);
        connection.setRequestProperty("X-User-Email", "chofer@evnetra.cl");
        // getResponseCode gives the status for error answers such as 401 without throwing.
        return connection.getResponseCode();
    }
}

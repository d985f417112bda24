/*
 * Tests the login screen against the backend. A successful login first requests phone and storage
 * permissions; once they are granted, it opens the plans screen with the vehicle, stores the
 * account, token and password in the account manager and sets the active session. Other tests
 * cover the local empty-field check, wrong credentials and the password reset request. clickLogin
 * fills both fields and advances the clock before each click, and nextScreen polls for the started
 * activity because login completes asynchronously.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String[] PHONE_AND_STORAGE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void logInAsksForPermissionsAddsTheAccountAndOpensThePlansScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The username carries spaces on both sides, while the account name checked later has
        // none, so login trims it.
        clickLogin(login, " chofer@evnetra.cl ", "clave123");
        assertArrayEquals(PHONE_AND_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(PHONE_AND_STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Permissions are granted in the shadow application, then the result callback is called by
        // hand, since no system dialog answers in tests.
        login.onRequestPermissionsResult(1, PHONE_AND_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = nextScreen(login);

        assertEquals(ScenariosActivity.class.getName(), next.getComponent().getClassName());
        Vehicle vehicle = next.getParcelableExtra(ScenariosActivity.KEY_VEHICLE);
        assertEquals(7, vehicle.getOrganizationId());
        assertEquals("chofer@evnetra.cl", vehicle.getEmail());
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(app.getString(R.string.drivin_account_type))[0];
        assertEquals("chofer@evnetra.cl", account.name);
        // The token stored in the account matches the one the session cache holds.
        assertEquals(SessionCache.getCache(app).getmTokenDrivin(), accounts.peekAuthToken(account, "token_default"));
        assertEquals(account, SessionCache.getCache(app).getActiveSession());
        // the password stays in the account, not in plain text in the preferences
        assertEquals("clave123", accounts.getPassword(account));
        assertFalse(app.getSharedPreferences("preferences.pref", 0).getAll().containsValue("clave123"));
    }

    @Test
    public void emptyFieldsAndWrongCredentialsShowTheirMessagesAndStay() throws Exception {
        // Permissions are granted up front, so the clicks go straight to the credential checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE_AND_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // the app's own check: nothing goes to the server (its answer would read "Ingrese su correo...")
        clickLogin(login, "chofer@evnetra.cl", "");
        StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.task_alert_missing_credentials), ShadowToast.getTextOfLatestToast());

        clickLogin(login, "chofer@evnetra.cl", "equivocada");
        // A count of two toasts shows that the server's answer came after the local warning.
        StandIns.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // After wrong credentials, no screen was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetPasswordNeedsAUsernameThenSendsTheRequest() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_reset_password).performClick();
        assertEquals(login.getString(R.string.login_password_reset_no_username), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_username)).setText("chofer2@evnetra.cl ");
        login.findViewById(R.id.txt_reset_password).performClick();
        StandIns.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(login.getString(R.string.login_password_reset_success), ShadowToast.getTextOfLatestToast());
        // The trailing space typed in the username is trimmed before the email is sent.
        assertEquals("chofer2@evnetra.cl", standIns.backend.received("password_reset").get(0).path("data").path("email").asText());
    }

    private static void clickLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // the button ignores clicks within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.findViewById(R.id.layout_login).performClick();
        // Idling runs the main-thread work queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextScreen(LoginActivity login) throws Exception {
        // A one-slot array carries the intent out of the polling lambda, which cannot assign a
        // local variable.
        final Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }
}

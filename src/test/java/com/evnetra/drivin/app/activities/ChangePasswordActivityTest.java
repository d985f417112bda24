/*
 * Logs in with an account that has a temporary password, expects the login screen to start the
 * change-password screen, and checks the field errors for a mismatched pair and a short pair
 * before a matching valid pair is accepted. After the change screen finishes, the login screen is
 * recreated, handed the result, and must then start the plans screen. nextScreen polls the
 * shadow's queue of started activities until an intent appears.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void temporaryPasswordIsChangedBeforeThePlansScreen() throws Exception {
        // With this temporary password, the login screen starts the change screen instead of the
        // plans screen.
        ActivityController<LoginActivity> login = logIn("nuevo@evnetra.cl", "temporal1");
        Intent change = nextScreen(login.get());
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        EditText password = screen.findViewById(R.id.new_password);
        EditText confirm = screen.findViewById(R.id.new_password_confirm);

        // A mismatched confirmation is reported on the confirm field, not on the password field.
        accept(screen, "nuevaclave1", "nuevaclave2");
        assertEquals("Contraseñas no coinciden", confirm.getError().toString());
        // Five characters fails the minimum of eight and is reported on the password field. The
        // null toast then shows that neither invalid attempt got as far as the success message.
        accept(screen, "corta", "corta");
        assertEquals("La contraseña debe ser mayor o igual a 8 digitos", password.getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // the screen closes only on the server's 200 (organization 0 gets a 404)
        accept(screen, "nuevaclave1", "nuevaclave1");
        // The change completes in the background, so the test polls until the screen finishes
        // itself.
        StandIns.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // the login screen was made again meanwhile (a rotation)
        login.recreate();
        // The result goes to the recreated login instance, not the one that started the change
        // screen, so moving on to the plans screen must still work after recreation.
        shadowOf(login.get()).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(ScenariosActivity.class.getName(), nextScreen(login.get()).getComponent().getClassName());
    }

    private static void accept(ChangePasswordActivity screen, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password_confirm)).setText(confirm);
        // The accept control on this screen has the same id, layout_login, as the login screen's
        // button.
        screen.findViewById(R.id.layout_login).performClick();
    }

    private static ActivityController<LoginActivity> logIn(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // Two seconds of looper time pass before the tap, as before the taps in the other screen
        // tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.findViewById(R.id.layout_login).performClick();
        return controller;
    }

    private static Intent nextScreen(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final variables. getNextStartedActivity removes the intent it returns, so
        // each call yields the next one.
        StandIns.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}

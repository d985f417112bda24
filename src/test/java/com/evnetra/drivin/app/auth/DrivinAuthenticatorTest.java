/*
 * Exercises the app's account authenticator the way the system account service would.
 * authenticator() creates the authenticator service, binds it with the authenticator action and
 * wraps the binder as IAccountAuthenticator, and an Answers object collects every Bundle sent
 * back. The first test adds an account, follows the returned intent into the login screen and
 * expects a second answer naming the new account. The second invalidates a stored token and
 * expects getAuthToken to answer with a new one that matches the session cache.
 */
package com.evnetra.drivin.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.services.DrivinAuthenticatorService;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives the authenticator through its service's binder, as Android's account service does. */
@RunWith(RobolectricTestRunner.class)
public class DrivinAuthenticatorTest {

    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * list of answers.
     */
    private final Answers answers = new Answers();

    @Test
    public void addingAnAccountFromSettingsLogsInThroughTheLoginScreenAndAnswersTheSystem() throws Exception {
        String type = app.getString(R.string.drivin_account_type);
        // No required features and empty options; instead of an account, the first answer should
        // be an intent for the login screen.
        authenticator().addAccount(answers, type, "token_default", null, new Bundle());
        Intent intent = answers.results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));

        // The login screen is built from the authenticator's own intent, so it sees the
        // adding-new-account flag checked above.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("chofer@evnetra.cl");
        ((EditText) login.findViewById(R.id.edit_password)).setText("clave123");
        // Runs the main-looper work that falls due within the next two seconds before the login
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.findViewById(R.id.layout_login).performClick();
        // The login answers the system through the same response object, so its result becomes the
        // second entry.
        StandIns.waitFor(() -> answers.results.size() == 2);

        Bundle added = answers.results.get(1);
        assertEquals("chofer@evnetra.cl", added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, added.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals("chofer@evnetra.cl", AccountManager.get(app).getAccountsByType(type)[0].name);
        assertEquals(ScenariosActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTokenForAnAccountWithoutOneLogsInAgainInTheBackground() throws Exception {
        StandIns.logIn("chofer@evnetra.cl", "clave123");
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(app.getString(R.string.drivin_account_type))[0];
        String old = accounts.peekAuthToken(account, "token_default");
        accounts.invalidateAuthToken(account.type, old);

        IAccountAuthenticator authenticator = authenticator();
        // getAuthToken runs on a thread of its own, and the test waits for its answer through
        // Answers rather than for the call to return.
        new Thread(() -> {
            try {
                authenticator.getAuthToken(answers, account, "token_default", new Bundle());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a remote failure is rethrown
                // unchecked on that thread.
                throw new RuntimeException(e);
            }
        }).start();
        StandIns.waitFor(() -> !answers.results.isEmpty());

        String token = answers.results.get(0).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(old, token);
        assertEquals(SessionCache.getCache(app).getmTokenDrivin(), token);
    }

    private IAccountAuthenticator authenticator() {
        // the account service holds this permission when it calls the authenticator
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrivinAuthenticatorService service = Robolectric.buildService(DrivinAuthenticatorService.class).create().get();
        // asInterface finds the local stub behind the binder, so calls reach the authenticator
        // directly in this process, on the calling thread.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /** The account service's side of the conversation: what the authenticator answers. */
    private static class Answers extends IAccountAuthenticatorResponse.Stub {
        /**
         * Copy-on-write because results may be added from the authenticator's thread while waitFor
         * reads them from the test thread.
         */
        final List<Bundle> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(Bundle result) {
            results.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Any error answer becomes an assertion failure carrying its code and message.
            throw new AssertionError(code + " " + message);
        }
    }
}

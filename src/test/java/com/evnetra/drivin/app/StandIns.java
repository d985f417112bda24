package com.evnetra.drivin.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.backend.BackendStandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import agent.server.AgentStandInServer;

/**
 * Test support: starts the backend and invoicing-agent stand-ins for a test (inside Robolectric's
 * sandbox, as the app sees them), logs in through the app's own login screen, and waits for work
 * that the app does off the main thread.
 */
public class StandIns extends ExternalResource {

    public BackendStandInServer backend;
    public AgentStandInServer agent;

    @Override
    protected void before() throws Throwable {
        // each test is a new process: the session starts again with this test's application
        Field session = SessionCache.class.getDeclaredField("sSessionCache");
        session.setAccessible(true);
        session.set(null, null);
        backend = new BackendStandInServer();
        agent = new AgentStandInServer();
        backend.start();
        agent.start();
    }

    @Override
    protected void after() {
        try {
            agent.stop();
        } catch (InterruptedException ignored) {
        }
        backend.stop();
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Logs in through the login screen (phone and storage permissions granted) and returns the
     * next activity the login screen starts.
     */
    public static Intent logIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // the button ignores clicks within a second of the last one (the clock starts near zero here)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        login.findViewById(R.id.layout_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }
}

/*
 * Checks how MainActivity routes at launch under Robolectric. With the session cleared, it starts
 * LoginActivity, whose version label shows V-1.0. Once StandIns.logIn has run, the same launch
 * starts ScenariosActivity, carrying the driver's Vehicle under KEY_VEHICLE. launch() builds a
 * fresh MainActivity through its full setup each time and returns the first activity it started,
 * so the two launches differ only in the session state between them.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void startOpensTheLoginScreenThenThePlansScreenOnceLoggedIn() throws Exception {
        // the app's session singleton outlives earlier tests in Robolectric's sandbox: start with none
        SessionCache.getCache(RuntimeEnvironment.getApplication()).clear();
        Intent first = launch();
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
        TextView version = Robolectric.buildActivity(LoginActivity.class, first).setup().get().findViewById(R.id.mTextView_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals("V-1.0", version.getText().toString());

        StandIns.logIn("chofer@evnetra.cl", "clave123");
        Intent again = launch();
        assertEquals(ScenariosActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("chofer@evnetra.cl", again.<Vehicle>getParcelableExtra(ScenariosActivity.KEY_VEHICLE).getEmail());
    }

    private static Intent launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the intent MainActivity started while being set up; the assertions then read its
        // target class and its extras.
        return shadowOf(launcher).getNextStartedActivity();
    }
}

/*
 * Drives the route-assignment screen in two ways. One test starts it from the plans menu after the
 * camera permission is granted, feeds a scanned vehicle code back as the scanner's result, then
 * hands the screen's result to the plans screen and checks that no plan is listed twice. The other
 * test builds the screen on its own, types a code and reads the error dialog. Both rely on the
 * StandIns rule for the session and on StandIns.waitFor to poll until background work settles.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AssignRouteActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void aScannedVehicleCodeAssignsItsRouteAndThePlansAreLoadedAgain() throws Exception {
        // The intent from StandIns.logIn carries the login. setup() takes the screen through
        // create, start and resume, which starts the plan load that the next line waits on.
        ActivityController<ScenariosActivity> plansScreen = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup();
        ScenariosActivity plans = plansScreen.get();
        ListView list = plans.findViewById(android.R.id.list);
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        // the camera is asked for first
        shadowOf(plans).clickMenuItem(R.id.action_assign_route);
        assertEquals(Manifest.permission.CAMERA, shadowOf(plans).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by calling the callback directly with request code
        // 500 and PERMISSION_GRANTED. The shadow grant just before keeps any later permission
        // check in line with that answer.
        plans.onRequestPermissionsResult(500, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult assign = shadowOf(plans).getNextStartedActivityForResult();
        // The plans screen is paused while the assign screen is in front. It is resumed only after
        // the result is delivered, and that order lets both a result-triggered load and a
        // resume-triggered load happen.
        plansScreen.pause();
        AssignRouteActivity screen = Robolectric.buildActivity(AssignRouteActivity.class, assign.intent).setup().get();

        screen.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is only taken through its lifecycle and torn down. Its result is injected by
        // hand on the next line, with the order_code extra holding the code.
        Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().pause().stop().destroy();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("order_code", "CAM-03"));
        // Handling the code runs in the background, so the test polls until the screen finishes
        // itself rather than asserting at once.
        StandIns.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // back on the plans screen, the answer and the resume each load the plans: each plan is listed once
        SessionCache.getCache(plans).setAppSettings(new AppSettings());
        // The settings object was replaced just before this line, so the wait below reads the flag
        // from settings stored after this point.
        shadowOf(plans).receiveResult(assign.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        plansScreen.resume();
        // The result and the resume can each start a load. Waiting until the task held in
        // mScenarioTask is FINISHED means the last load has filled the list before it is
        // inspected.
        StandIns.waitFor(() -> SessionCache.getCache(plans).getAppSettings().ismAssignRoute() && lastLoad(plans).getStatus() == AsyncTask.Status.FINISHED);
        // Duplicates shrink the set: three rows with ids 901, 902 and 901 give a set of 2 against
        // a count of 3, and the test fails.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Scenario) list.getAdapter().getItem(i)).getId());
        assertEquals(list.getAdapter().getCount(), ids.size());
    }

    /** The plans load the screen started last; loads run one after another. */
    private static AsyncTask<?, ?, ?> lastLoad(ScenariosActivity plans) throws Exception {
        // If the field is renamed, getDeclaredField throws NoSuchFieldException and the test
        // errors instead of waiting.
        Field task = ScenariosActivity.class.getDeclaredField("mScenarioTask");
        task.setAccessible(true);
        return (AsyncTask<?, ?, ?>) task.get(plans);
    }

    @Test
    public void aTypedCodeTheServerRefusesShowsItsMessage() throws Exception {
        // The returned plans screen is not used. The call runs before the assign screen is built
        // without an intent of its own.
        ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        AssignRouteActivity screen = Robolectric.buildActivity(AssignRouteActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(" CAM-02 ");
        // The code was typed with a space on each side, while the expected message below names
        // CAM-02 without them.
        screen.findViewById(R.id.buttonAccept).performClick();
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("error_novalid") != null);
        // Idling the main looper lets the dialog fragment create its dialog, so getDialog() is not
        // null when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("error_novalid");
        assertEquals("El vehículo CAM-02 ya tiene conductor", ((TextView) dialog.getDialog().findViewById(R.id.textViewMessage)).getText().toString());
        // A refused code must leave the screen open, unlike the scanned code in the first test,
        // which finishes it.
        assertFalse(screen.isFinishing());
    }
}

package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AssignRouteActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void aScannedVehicleCodeAssignsItsRouteAndThePlansAreLoadedAgain() throws Exception {
        ScenariosActivity plans = ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        // the camera is asked for first
        shadowOf(plans).clickMenuItem(R.id.action_assign_route);
        assertEquals(Manifest.permission.CAMERA, shadowOf(plans).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        plans.onRequestPermissionsResult(500, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult assign = shadowOf(plans).getNextStartedActivityForResult();
        AssignRouteActivity screen = Robolectric.buildActivity(AssignRouteActivity.class, assign.intent).setup().get();

        screen.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().pause().stop().destroy();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("order_code", "CAM-03"));
        StandIns.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        SessionCache.getCache(plans).setAppSettings(new AppSettings());
        shadowOf(plans).receiveResult(assign.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandIns.waitFor(() -> SessionCache.getCache(plans).getAppSettings().ismAssignRoute());
    }

    @Test
    public void aTypedCodeTheServerRefusesShowsItsMessage() throws Exception {
        ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        AssignRouteActivity screen = Robolectric.buildActivity(AssignRouteActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(" CAM-02 ");
        screen.findViewById(R.id.buttonAccept).performClick();
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("error_novalid") != null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("error_novalid");
        assertEquals("El vehículo CAM-02 ya tiene conductor", ((TextView) dialog.getDialog().findViewById(R.id.textViewMessage)).getText().toString());
        assertFalse(screen.isFinishing());
    }
}

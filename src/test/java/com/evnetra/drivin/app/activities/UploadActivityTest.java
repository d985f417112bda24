package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.utils.UtilS3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Rule
    public TemporaryFolder s3 = new TemporaryFolder();

    /**
     * The same store the screen lists, so adding or deleting records here changes its rows.
     */
    private TransferUtility transfers;

    /** The S3 stand-in stores in this test's folder; transfers of earlier tests are forgotten. */
    @Before
    public void freshTransfers() {
        // Set first, so the utility built on the next line stores under this test's folder.
        System.setProperty("s3.standin.dir", s3.getRoot().getPath());
        transfers = new UtilS3(RuntimeEnvironment.getApplication()).getTransferUtility();
        for (TransferObserver old : transfers.getTransfersWithType(TransferType.UPLOAD)) transfers.deleteTransferRecord(old.getId());
    }

    @Test
    public void failedPhotoUploadsOfThePlanAreRetriedOrDeletedAndTheServerToldOfThoseUploaded() throws Exception {
        ScenariosActivity plans = ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        RoutesActivity route = openPlan(plans);
        TransferObserver first = failedUpload(60001);
        TransferObserver second = failedUpload(60002);
        shadowOf(route).clickMenuItem(R.id.action_show_pending_images);
        // The menu click only records the started intent; the screen is built from it here, as
        // Robolectric launches no activity by itself.
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, ScenariosActivityTest.started(route, UploadActivity.class)).setup().get();
        ListView rows = screen.findViewById(R.id.imagesListView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(screen.getString(R.string.failed), state(rows, 0));
        // Nothing is picked yet, so Resume starts disabled.
        assertTrue(!screen.findViewById(R.id.buttonResume).isEnabled());

        // a failed upload is not running: it can't be paused, only started again
        rows.performItemClick(null, 0, 0);
        screen.findViewById(R.id.buttonPause).performClick();
        assertEquals(screen.getString(R.string.cant_pause_transfer_msg), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonResume).performClick();
        // Resume runs the transfer again; failedUpload has written the photo since, so it
        // completes and the row's state text follows.
        StandIns.waitFor(() -> first.getState() == TransferState.COMPLETED && state(rows, 0).equals(screen.getString(R.string.completed)));
        assertTrue(new File(s3.getRoot(), "drivin-fotos/" + key(60001)).exists());
        rows.performItemClick(null, 0, 0);
        screen.findViewById(R.id.buttonCancel).performClick();
        assertEquals(screen.getString(R.string.cant_cancel_msg), ShadowToast.getTextOfLatestToast());

        // Deleting the second row removes both the row and its transfer record: each count goes
        // from 2 to 1.
        rows.performItemClick(null, 1, 1);
        screen.findViewById(R.id.buttonDelete).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, transfers.getTransfersWithType(TransferType.UPLOAD).size());

        screen.findViewById(R.id.buttonSave).performClick();
        StandIns.waitFor(screen::isFinishing);
        // Save reports only the completed upload: the id list holds 60001, not the deleted 60002.
        assertEquals("[60001]", standIns.backend.received("check_images").get(0).path("data").path("address_scenario_id").toString());
    }

    @Test
    public void aRowPickedBeforeLeavingIsDroppedWhenTheScreenComesBackWithFewerUploads() throws Exception {
        RoutesActivity route = openPlan(ScenariosActivityTest.plansScreen("chofer@evnetra.cl"));
        failedUpload(60001);
        TransferObserver second = failedUpload(60002);
        shadowOf(route).clickMenuItem(R.id.action_show_pending_images);
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, ScenariosActivityTest.started(route, UploadActivity.class)).setup();
        UploadActivity screen = controller.get();
        ListView rows = screen.findViewById(R.id.imagesListView);
        rows.performItemClick(null, 1, 1);
        // Row 1 is picked, then its record vanishes while the screen is paused; on resume the list
        // reloads to one row and the old pick must not leave Resume enabled.
        controller.pause();
        transfers.deleteTransferRecord(second.getId());
        controller.resume();
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(screen.findViewById(R.id.buttonResume).isEnabled());
        rows.performItemClick(null, 0, 0);
        assertTrue(screen.findViewById(R.id.buttonResume).isEnabled());
    }

    @Test
    public void thePlansMenuOpensThePendingUploadsOfAllPlansOnlyWhenThereAreSome() throws Exception {
        ScenariosActivity plans = ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        shadowOf(plans).clickMenuItem(R.id.action_show_pending_images);
        shadowOf(Looper.getMainLooper()).idle();
        // With no uploads the menu shows this message instead of opening the screen.
        assertEquals(plans.getString(R.string.no_pending_files_upload), ScenariosActivityTest.dialogMessage(plans, "msg"));

        failedUpload(60001);
        shadowOf(plans).clickMenuItem(R.id.action_show_pending_images);
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, ScenariosActivityTest.started(plans, UploadActivity.class)).setup().get();
        assertEquals(1, ((ListView) screen.findViewById(R.id.imagesListView)).getAdapter().getCount());
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(screen.isFinishing());
        // The single upload is still failed, so Save finishes without any check_images request.
        assertTrue(standIns.backend.received("check_images").isEmpty());
    }

    private static String key(int addressScenarioId) {
        // For 60001 this gives "pod/scenarios/901/address_scenarios/60001/picture_60001.jpg", the
        // key tests also look for in the bucket folder.
        return "pod/scenarios/901/address_scenarios/" + addressScenarioId + "/picture_" + addressScenarioId + ".jpg";
    }

    /** A photo of a visit of today's plan, in the photo screen's folder layout, whose upload failed (no file yet when it ran). */
    private TransferObserver failedUpload(int addressScenarioId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The upload is started before the file exists so that it fails; the 2048-byte photo is
        // written only after FAILED is seen, ready for a later retry.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ".drivin/2024-01-01/" + key(addressScenarioId));
        TransferObserver upload = transfers.upload(app.getString(R.string.s3_bucket), key(addressScenarioId), photo);
        StandIns.waitFor(() -> upload.getState() == TransferState.FAILED);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[2048]);
        }
        return upload;
    }

    private static String state(ListView rows, int position) {
        // Builds the row view afresh from the adapter, so it reflects the adapter's current data
        // rather than a view on screen.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.textState)).getText().toString();
    }

    /** Opens today's plan ("Ruta Santiago Centro"), reading its messages first. */
    private static RoutesActivity openPlan(ScenariosActivity plans) throws Exception {
        RoutesActivity route = Robolectric.buildActivity(RoutesActivity.class, DeleteActivityTest.openPlan(plans)).setup().get();
        // Waits for the route's refresh to end before the menu is used.
        StandIns.waitFor(() -> !((SwipeRefreshLayout) route.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return route;
    }
}

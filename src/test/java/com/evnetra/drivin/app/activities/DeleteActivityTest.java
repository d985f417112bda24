/*
 * Tests the photo delete screen, reached from a visit's photo screen, in three cases: a photo the
 * server knows, one it does not know, and one whose upload failed. photo() writes a file where the
 * photo screen keeps its photos and uploads it through UtilS3's TransferUtility into a temporary
 * folder named by the s3.standin.dir property, waiting for the upload's end state. deleteScreen()
 * makes the visit active, opens TakePhotoActivity and follows its delete menu. confirmDelete taps
 * the first row's delete button and confirms the dialog, after which the tests poll for the file
 * to vanish or for a toast.
 */
package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.UtilS3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Rule
    public TemporaryFolder s3 = new TemporaryFolder();

    @Test
    public void anUploadedPhotoIsDeletedOnTheServerAndThenOnTheDevice() throws Exception {
        ScenariosActivity plans = ScenariosActivityTest.plansScreen("chofer@evnetra.cl");
        openPlan(plans);
        File photo = photo(TransferState.COMPLETED);
        // the photo screen records the photo on the visit, and the next opening of the plan sends it
        Address visit = visit();
        visit.setImages(new ArrayList<>(Collections.singletonList(photo.getPath())));
        visit.setHasImage(true);
        // The cached address list is replaced with just this visit marked for update, so the visit
        // carrying the photo is the one sent when the plan opens again.
        visit.setShouldUpdate(true);
        SessionCache.getCache(plans).setAddressList(new ArrayList<>(Collections.singletonList(visit)));
        openPlan(plans);

        ListView images = deleteScreen().findViewById(R.id.imagesListView);
        assertEquals(1, images.getAdapter().getCount());
        confirmDelete(images);
        // The file disappears only after the delete has run, so the test polls before checking the
        // list and the visit's hasImage flag.
        StandIns.waitFor(() -> !photo.exists());
        assertEquals(0, images.getAdapter().getCount());
        assertFalse(SessionCache.getCache(plans).getActiveAddress().getHasImage());
    }

    @Test
    public void aPhotoTheServerDoesNotKnowIsKeptAndTheServersAnswerShown() throws Exception {
        // Here the visit is never sent with the photo, unlike in the first test.
        openPlan(ScenariosActivityTest.plansScreen("chofer@evnetra.cl"));
        File photo = photo(TransferState.COMPLETED);
        ListView images = deleteScreen().findViewById(R.id.imagesListView);
        confirmDelete(images);
        StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message ends with the photo's file name.
        assertEquals("No se encontró la imagen " + photo.getName(), ShadowToast.getTextOfLatestToast());
        // When the server refuses, both the file and its list row are kept.
        assertTrue(photo.exists());
        assertEquals(1, images.getAdapter().getCount());
    }

    @Test
    public void aPhotoWhoseUploadFailedIsDeletedOnTheDeviceOnly() throws Exception {
        openPlan(ScenariosActivityTest.plansScreen("chofer@evnetra.cl"));
        File photo = photo(TransferState.FAILED);
        ListView images = deleteScreen().findViewById(R.id.imagesListView);
        confirmDelete(images);
        StandIns.waitFor(() -> !photo.exists());
        assertEquals(0, images.getAdapter().getCount());
        // The null toast shows that no message appeared while the file was removed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static Address visit() {
        for (Address address : SessionCache.getCache(RuntimeEnvironment.getApplication()).getRouteList().get(0).getAddresses()) {
            // 60001 is the address scenario id that photo() also puts in the upload key. null is
            // returned if the first route has no such visit.
            if (address.getAddressScenarioId() == 60001) return address;
        }
        return null;
    }

    /**
     * A photo of the visit "Farmacia San Pablo", kept where the photo screen does, whose upload ends in this state
     * (FAILED: the upload ran before the file was written).
     */
    private File photo(TransferState uploadState) throws Exception {
        // The property is set to this test's folder before UtilS3 is built a few lines below.
        System.setProperty("s3.standin.dir", s3.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        String key = "pod/scenarios/901/address_scenarios/60001/picture_20240101_120000.jpg";
        // The path follows the photo screen's layout: the pictures directory, .drivin, the active
        // plan's deploy date, then the upload key.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ".drivin/" + SessionCache.getCache(app).getActiveScenario().getDeploy_date() + "/" + key);
        photo.getParentFile().mkdirs();
        // For COMPLETED, the 1024 bytes are written before the upload so that it can succeed. For
        // FAILED, they are written only after the upload ends, so the file exists on the device
        // while its upload failed.
        if (uploadState != TransferState.FAILED) Files.write(photo.toPath(), new byte[1024]);
        TransferObserver upload = new UtilS3(app).getTransferUtility().upload(app.getString(R.string.s3_bucket), key, photo);
        // The observer is polled until it reports exactly the requested state.
        StandIns.waitFor(() -> upload.getState() == uploadState);
        if (uploadState == TransferState.FAILED) Files.write(photo.toPath(), new byte[1024]);
        return photo;
    }

    /** The visit's photo screen (the visit opened, as its orders screen records it) and its delete screen. */
    private static DeleteActivity deleteScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The visit must be active before the photo screen is built.
        SessionCache.getCache(app).setActiveAddress(visit());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TakePhotoActivity photos = Robolectric.buildActivity(TakePhotoActivity.class, TakePhotoActivity.getIntent(app)).setup().get();
        shadowOf(photos).clickMenuItem(R.id.action_delete);
        // The delete screen is built from the intent that the menu click started for a result.
        return Robolectric.buildActivity(DeleteActivity.class, shadowOf(photos).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void confirmDelete(ListView images) {
        // getView with no convertView inflates a new row for position 0, and that row's delete
        // button acts on the first photo.
        images.getAdapter().getView(0, null, images).findViewById(R.id.imageButtonDelete).performClick();
        // Idling lets the confirmation dialog show before the latest alert dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens today's plan ("Ruta Santiago Centro"), reading its messages first, up to the start of the route screen. */
    static Intent openPlan(ScenariosActivity plans) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = plans.findViewById(android.R.id.list);
        // The card at list position 1 is tapped. The screen it starts is answered at once with
        // RESULT_OK, after which the plans screen goes on to the route screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_view).performClick();
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Callers in this file use openPlan for its effect on the cache and ignore the returned
        // intent.
        return ScenariosActivityTest.started(plans, RoutesActivity.class);
    }
}

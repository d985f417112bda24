package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FormActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void checklistIsAnsweredWithConditionalSectionPhotoSignatureAndVideoAndSent() throws Exception {
        Activity routes = openRoute();
        // the trip start's checklist, as the route screen asks for it
        Intent intent = new Intent(routes, FormActivity.class).putExtra("code", "BST").putExtra("vrt_id", 7001);
        Activity form = Robolectric.buildActivity(FormActivity.class, handedOver(intent)).setup().get();
        click(inDialogText("Revisión antes del viaje"));

        inRow(form, "¿Los neumáticos están en buen estado? *", R.id.load_check).performClick();
        click(inRow(form, "Nivel de combustible *", R.id.layoutSelector));
        click(inDialogText("Reserva"));
        // the answer opens the fuel section
        inRow(form, "¿Cargará combustible antes de salir? *", R.id.load_reject).performClick();
        inRow(form, "Kilometraje", R.id.editTextDescription).performClick();
        ((EditText) inDialog(R.id.editText)).setText("125000");
        inDialog(R.id.mButtonAccept).performClick();

        inRow(form, "Observaciones", R.id.pictureButton).performClick();
        Intent capture = next(form);
        takePhoto(capture);
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        inRow(form, "Observaciones", R.id.signatureButton).performClick();
        View pad = inDialog(R.id.drawingView);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        inDialog(R.id.buttonAccept).performClick();
        inRow(form, "Observaciones", R.id.videoButton).performClick();
        Intent videoIntent = next(form);
        assertEquals(VideoChecklistActivity.class.getName(), videoIntent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(VideoChecklistActivity.class, handedOver(videoIntent)).setup().get();
        recordVideo(video);
        video.findViewById(R.id.buttonSave).performClick();
        shadowOf(form).receiveResult(videoIntent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle();
        assertFalse(inRow(form, "Observaciones", R.id.videoButton).isEnabled());

        form.findViewById(R.id.buttonSave).performClick();
        StandIns.waitFor(form::isFinishing);
        JsonNode sent = standIns.backend.received("checklist_result").get(0).path("data");
        assertEquals(2, sent.path("has_criticality").asInt());
        assertEquals(2, sent.path("sections").size());
        JsonNode notes = sent.path("sections").get(0).path("forms").get(3);
        assertEquals(1, notes.path("images").size());
        assertEquals(shadowOf(video).getResultIntent().getStringExtra("video"), notes.path("video").asText());
        assertFalse(notes.path("signature").asText("").isEmpty());
        assertEquals("125000", sent.path("sections").get(0).path("forms").get(2).path("value").path("value_text").asText());
    }

    // ---------------------------------------------------------------------------------- the way in

    /** The camera app records where it is asked to and answers OK, without a result intent. */
    private static void recordVideo(Activity activity) throws Exception {
        activity.findViewById(R.id.mFloatingActionButton).performClick();
        Intent capture = next(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/pictures/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // the compressed video plays once it is ready
        StandIns.waitFor(() -> {
            idle();
            return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath() != null;
        });
    }

    /**
     * Logs in as the driver and opens today's plan: the route screen, which keeps the plan in the
     * session. A camera app is installed.
     */
    private static Activity openRoute() throws Exception {
        // Background tasks of an earlier test wait for answers its main thread never delivers; the
        // app's tasks here run on a thread of their own, one after another as AsyncTask does.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture" + action.length());
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        // The file provider keeps the folders of the first test's app for the process's life.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Activity plans = Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn("chofer@evnetra.cl", "clave123")).setup().get();
        shown(plans, "Ruta Santiago Centro");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(find(plans.getWindow().getDecorView(), "Ruta Santiago Centro"));
        // the day's messages come first
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        Activity routes = Robolectric.buildActivity(RoutesActivity.class, handedOver(next(plans))).setup().get();
        shown(routes, "Av. Matta 1200, Santiago");
        return routes;
    }

    /** The control with this id in the list row that shows this text. */
    private static View inRow(Activity activity, String text, int id) throws Exception {
        View row = shown(activity, text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    /** The camera writes a photo where it is asked to; the app sees OK later. */
    private static void takePhoto(Intent capture) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the app's file provider shares external-files/Pictures as "pictures"
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/pictures/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The intent as the started activity gets it: Android hands it over through a parcel. */
    private static Intent handedOver(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Runs what is due on the main thread, a screen frame included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static View shown(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        StandIns.waitFor(() -> {
            idle();
            return (found[0] = find(activity.getWindow().getDecorView(), text)) != null;
        });
        return found[0];
    }

    private static View inDialog(int id) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static View inDialogText(String text) throws Exception {
        StandIns.waitFor(() -> {
            idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
        });
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view, the nearest parent that listens, or the list row it is in. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        idle();
    }
}

package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.amazonaws.services.s3.AmazonS3Client;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
public class VideoActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void eventVideoIsRecordedEvenAcrossTheScreensRecreationAndUploaded() throws Exception {
        Activity routes = openRoute();
        // as the event dialog asks for the video of a "Carga de combustible" event
        Intent intent = new Intent(routes, VideoActivity.class).putExtra("event_id", 103);
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, handedOver(intent)).setup();
        screen.get().findViewById(R.id.mFloatingActionButton).performClick();
        Intent capture = next(screen.get());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(routes.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/pictures/".length())))) {
            out.write(new byte[4096]);
        }
        // the system destroys the screen while the camera records, and makes it again from its parcelled state
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Activity video = Robolectric.buildActivity(VideoActivity.class, handedOver(intent)).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        // the camera answers OK without handing the video back
        shadowOf(video).callOnActivityResult(VideoActivity.REQUEST_VIDEO_CAPTURE, Activity.RESULT_OK, null);
        StandIns.waitFor(() -> {
            idle();
            return shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath() != null;
        });

        video.findViewById(R.id.buttonSave).performClick();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        String key = "pod/scenarios/901/vehicle_results/5001/event_types/103/" + shadowOf(video).getResultIntent().getStringExtra("video");
        StandIns.waitFor(() -> new AmazonS3Client(null).getObjectFile(video.getString(R.string.s3_bucket), key).exists());
    }

    // ---------------------------------------------------------------------------------- the way in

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

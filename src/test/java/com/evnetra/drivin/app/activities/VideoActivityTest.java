package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VideoActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void eventVideoIsRecordedEvenAcrossTheScreensRecreationAndUploaded() throws Exception {
        RoutesActivityTest.camera();
        Activity routes = openRoute().get();
        // as the event dialog asks for the video of a "Carga de combustible" event
        Intent intent = new Intent(routes, VideoActivity.class).putExtra("event_id", 103);
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, handedOver(intent)).setup();
        screen.get().findViewById(R.id.mFloatingActionButton).performClick();
        record(next(screen.get()));
        // the system destroys the screen while the camera records, and makes it again from its parcelled state
        Activity video = recreated(screen, VideoActivity.class, handedOver(intent));
        // the camera answers OK without handing the video back
        shadowOf(video).callOnActivityResult(VideoActivity.REQUEST_VIDEO_CAPTURE, Activity.RESULT_OK, null);
        played(video);

        video.findViewById(R.id.buttonSave).performClick();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        String key = "pod/scenarios/901/vehicle_results/5001/event_types/103/" + shadowOf(video).getResultIntent().getStringExtra("video");
        StandIns.waitFor(() -> uploaded(key));
    }
}

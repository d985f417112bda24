/*
 * Exercises the checklist form opened for a trip start. One test answers every kind of question,
 * including a photo, a drawn signature and a recorded video, and checks the JSON the backend
 * receives. The other stops the backend and expects the form to close with the network error
 * toast. The form is built from an intent carrying a checklist code and a trip id, and each
 * captured result is fed back with receiveResult to the activity that asked for it.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FormActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void checklistIsAnsweredWithConditionalSectionPhotoSignatureAndVideoAndSent() throws Exception {
        RoutesActivityTest.camera();
        Activity routes = openRoute().get();
        // the trip start's checklist, as the route screen asks for it
        Intent intent = new Intent(routes, FormActivity.class).putExtra("code", "BST").putExtra("vrt_id", 7001);
        Activity form = Robolectric.buildActivity(FormActivity.class, handedOver(intent)).setup().get();
        // The form first asks which checklist to fill, in a dialog, and the one named here is
        // picked.
        click(inDialogText("Revisión antes del viaje"));

        inRow(form, "¿Los neumáticos están en buen estado? *", R.id.load_check).performClick();
        click(inRow(form, "Nivel de combustible *", R.id.layoutSelector));
        click(inDialogText("Reserva"));
        // the answer opens the fuel section
        inRow(form, "¿Cargará combustible antes de salir? *", R.id.load_reject).performClick();
        // The mileage is typed into a dialog and accepted; it is later expected as the text value
        // of the third form, index 2, of the first section.
        inRow(form, "Kilometraje", R.id.editTextDescription).performClick();
        ((EditText) inDialog(R.id.editText)).setText("125000");
        inDialog(R.id.mButtonAccept).performClick();

        inRow(form, "Observaciones", R.id.pictureButton).performClick();
        RoutesActivityTest.photo(form);
        inRow(form, "Observaciones", R.id.signatureButton).performClick();
        View pad = inDialog(R.id.drawingView);
        // A down event followed by an up event 20 ms later at another point draws one stroke, so
        // the signature pad has something to accept and the sent signature is non-empty.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        inDialog(R.id.buttonAccept).performClick();
        inRow(form, "Observaciones", R.id.videoButton).performClick();
        Intent videoIntent = next(form);
        assertEquals(VideoChecklistActivity.class.getName(), videoIntent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(VideoChecklistActivity.class, handedOver(videoIntent)).setup().get();
        // the camera app records where it is asked to and answers OK, without a result intent
        video.findViewById(R.id.mFloatingActionButton).performClick();
        Intent capture = next(video);
        record(capture);
        shadowOf(video).receiveResult(capture, Activity.RESULT_OK, null);
        played(video);
        video.findViewById(R.id.buttonSave).performClick();
        // The video screen's own result code and intent are handed back to the form; after idling,
        // the form's video button for that row is disabled.
        shadowOf(form).receiveResult(videoIntent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle();
        assertFalse(inRow(form, "Observaciones", R.id.videoButton).isEnabled());

        form.findViewById(R.id.buttonSave).performClick();
        StandIns.waitFor(form::isFinishing);
        JsonNode sent = standIns.backend.received("checklist_result").get(0).path("data");
        // Two sections are sent because the fuel answer opened the second one.
        assertEquals(2, sent.path("has_criticality").asInt());
        assertEquals(2, sent.path("sections").size());
        // Observaciones is the fourth form of the first section, index 3, and carries one image,
        // the video name from the video screen's result and a signature.
        JsonNode notes = sent.path("sections").get(0).path("forms").get(3);
        assertEquals(1, notes.path("images").size());
        assertEquals(shadowOf(video).getResultIntent().getStringExtra("video"), notes.path("video").asText());
        assertFalse(notes.path("signature").asText("").isEmpty());
        assertEquals("125000", sent.path("sections").get(0).path("forms").get(2).path("value").path("value_text").asText());
    }

    @Test
    public void aChecklistThatCannotBeLoadedClosesTheForm() throws Exception {
        Activity routes = openRoute().get();
        // The backend is stopped before the form is built, so loading the checklist fails.
        standIns.backend.stop();
        Intent intent = new Intent(routes, FormActivity.class).putExtra("code", "BST").putExtra("vrt_id", 7001);
        Activity form = Robolectric.buildActivity(FormActivity.class, handedOver(intent)).setup().get();
        StandIns.waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}

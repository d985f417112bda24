/*
 * Uses the VisitSteps helpers to open an order's products, mark one product as partial with a
 * reason, and reach the custom fields screen that the reason requires. A text field, a photo and a
 * document are filled in. The screen is recreated between taking the photo and receiving its
 * result, so the photo has to survive recreation. Saving returns the values to the products
 * screen: the cached active address must hold the text, and both files must be uploaded under the
 * visit's key.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CustomFieldsActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void fieldsAReasonAsksForTakeTextAPhotoThatOutlivesTheScreenAndADocument() throws Exception {
        RoutesActivityTest.camera();
        Activity products = order("Av. Libertador Bernardo O'Higgins 1302", "OC-80001\nMedicamentos y artículos de aseo");
        click(shown(products, "Paracetamol 500 mg x 16"));
        View result = inDialog(R.id.radioGroup).getRootView();
        // The partial option, a quantity of 10 and the reason at spinner row 1 are set. idle()
        // lets the spinner selection settle before accept is pressed.
        result.findViewById(R.id.txt_partial).performClick();
        ((EditText) result.findViewById(R.id.mEditText)).setText("10");
        ((Spinner) result.findViewById(R.id.spinner_reasons_single)).setSelection(1);
        idle();
        result.findViewById(R.id.mButtonAccept).performClick();
        Intent fieldsIntent = next(products);
        // handedOver is applied to the same intent again on recreation, so both instances start
        // from the same extras.
        ActivityController<CustomFieldsActivity> screen = Robolectric.buildActivity(CustomFieldsActivity.class, handedOver(fieldsIntent)).setup();
        Activity fields = screen.get();
        assertEquals("Campos obligatorios para: \"Producto dañado\"", text(fields, R.id.textViewTitle));

        fields.findViewById(R.id.textView).performClick();
        ((EditText) inDialog(R.id.editText)).setText("Caja abierta");
        inDialog(R.id.mButtonAccept).performClick();
        fields.findViewById(R.id.pictureButton).performClick();
        RoutesActivityTest.photo(next(fields));
        // The screen is recreated before the photo result arrives. callOnActivityResult then
        // delivers that result to the new instance, which must still know which field the photo
        // belongs to.
        fields = recreated(screen, CustomFieldsActivity.class, handedOver(fieldsIntent));
        shadowOf(fields).callOnActivityResult(CustomFieldsActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        idle();
        // A disabled picture button shows that the photo was stored on its field.
        assertFalse(fields.findViewById(R.id.pictureButton).isEnabled());
        // a moment later, the signed guide: a document field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(shown(fields, "Adjuntar documento"));
        RoutesActivityTest.photo(next(fields));
        // The document field uses the same request code as the photo field.
        shadowOf(fields).callOnActivityResult(CustomFieldsActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        idle();
        fields.findViewById(R.id.buttonSave).performClick();
        assertTrue(fields.isFinishing());

        // The fields result is passed back by hand to the products screen, together with the
        // intent that started the fields screen.
        shadowOf(products).receiveResult(fieldsIntent, Activity.RESULT_OK, shadowOf(fields).getResultIntent());
        shown(products, "Producto dañado");
        Address address = SessionCache.getCache(products).getActiveAddress();
        String photo = null, text = null, document = null;
        // Ids 302, 321 and 303 are matched to the photo, the text and the document. A field that
        // is not found leaves its variable null.
        for (CustomField field : address.getCustomFields()) {
            if (field.getId() == 302) photo = field.getValue();
            if (field.getId() == 321) text = field.getValue();
            if (field.getId() == 303) document = field.getValue();
        }
        assertEquals("Caja abierta", text);
        for (String file : new String[]{photo, document}) {
            // Each file name goes under the custom_fields prefix of scenario 901 and address
            // scenario 60001, and uploaded is polled until every file is there.
            String key = "pod/scenarios/901/address_scenarios/60001/custom_fields/" + file;
            StandIns.waitFor(() -> uploaded(key));
        }
    }
}

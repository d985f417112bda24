package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.amazonaws.services.s3.AmazonS3Client;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
public class CustomFieldsActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void fieldsAReasonAsksForTakeTextAPhotoThatOutlivesTheScreenAndADocument() throws Exception {
        Activity products = order("Av. Libertador Bernardo O'Higgins 1302", "OC-80001\nMedicamentos y artículos de aseo");
        click(shown(products, "Paracetamol 500 mg x 16"));
        View result = inDialog(R.id.radioGroup).getRootView();
        result.findViewById(R.id.txt_partial).performClick();
        ((EditText) result.findViewById(R.id.mEditText)).setText("10");
        ((Spinner) result.findViewById(R.id.spinner_reasons_single)).setSelection(1);
        idle();
        result.findViewById(R.id.mButtonAccept).performClick();
        Intent fieldsIntent = next(products);
        ActivityController<CustomFieldsActivity> screen = Robolectric.buildActivity(CustomFieldsActivity.class, handedOver(fieldsIntent)).setup();
        Activity fields = screen.get();
        assertEquals("Campos obligatorios para: \"Producto dañado\"", ((TextView) fields.findViewById(R.id.textViewTitle)).getText().toString());

        fields.findViewById(R.id.textView).performClick();
        ((EditText) inDialog(R.id.editText)).setText("Caja abierta");
        inDialog(R.id.mButtonAccept).performClick();
        fields.findViewById(R.id.pictureButton).performClick();
        takePhoto(next(fields));
        fields = recreated(screen, CustomFieldsActivity.class, handedOver(fieldsIntent));
        shadowOf(fields).callOnActivityResult(CustomFieldsActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        idle();
        assertFalse(fields.findViewById(R.id.pictureButton).isEnabled());
        // a moment later, the signed guide: a document field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(shown(fields, "Adjuntar documento"));
        takePhoto(next(fields));
        shadowOf(fields).callOnActivityResult(CustomFieldsActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
        idle();
        fields.findViewById(R.id.buttonSave).performClick();
        assertTrue(fields.isFinishing());

        shadowOf(products).receiveResult(fieldsIntent, Activity.RESULT_OK, shadowOf(fields).getResultIntent());
        shown(products, "Producto dañado");
        Address address = SessionCache.getCache(products).getActiveAddress();
        String photo = null, text = null, document = null;
        for (CustomField field : address.getCustomFields()) {
            if (field.getId() == 302) photo = field.getValue();
            if (field.getId() == 321) text = field.getValue();
            if (field.getId() == 303) document = field.getValue();
        }
        assertEquals("Caja abierta", text);
        for (String file : new String[]{photo, document}) {
            String key = "pod/scenarios/901/address_scenarios/60001/custom_fields/" + file;
            StandIns.waitFor(() -> new AmazonS3Client(null).getObjectFile(products.getString(R.string.s3_bucket), key).exists());
        }
    }

    // ---------------------------------------------------------------------------------- the way in

    /**
     * Logs in as the driver (GPS fix at the first visit), opens today's plan, starts the route (the
     * system then runs the tracking service it starts), opens the visit at this address and taps the
     * order: the products screen.
     */
    private static Activity order(String address, String order) throws Exception {
        Activity plans = plans("chofer@evnetra.cl");
        Application app = RuntimeEnvironment.getApplication();
        shown(plans, "Ruta Santiago Centro");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(find(plans.getWindow().getDecorView(), "Ruta Santiago Centro"));
        // the day's messages come first
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        Activity routes = Robolectric.buildActivity(RoutesActivity.class, next(plans)).setup().get();
        shown(routes, "Av. Matta 1200, Santiago");
        routes.findViewById(R.id.mActionButton).performClick();
        StandIns.waitFor(() -> SessionCache.getCache(app).getRouteList().get(0).getIsStarted());
        Intent tracking;
        while (!"action_start".equals((tracking = shadowOf(app).getNextStartedService()).getAction())) ;
        TrackingService service = Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(TrackingService.getBindingIntent(app)));
        click(shown(routes, address));
        Activity visit = Robolectric.buildActivity(OrdenesActivity.class, next(routes)).setup().get();
        // the delivery code can wait
        click(inDialogText("Cancelar"));
        click(shown(visit, order));
        return Robolectric.buildActivity(ProductsActivity.class, handedOver(next(visit))).setup().get();
    }

    /** Logs in (GPS fix at the route's first visit): the plans screen. */
    private static Activity plans(String driver) throws Exception {
        // Background tasks of an earlier test wait for answers its main thread never delivers; the
        // app's tasks here run on a thread of their own, one after another as AsyncTask does.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // a camera app is installed
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The file provider keeps the folders of the first test's app for the process's life.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4446);
        here.setLongitude(-70.6566);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        return Robolectric.buildActivity(ScenariosActivity.class, StandIns.logIn(driver, "clave123")).setup().get();
    }

    private static Intent next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        StandIns.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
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

    /** The system destroys the screen (the camera is in front) and makes it again from its parcelled state. */
    private static <T extends Activity> T recreated(ActivityController<T> screen, Class<T> type, Intent intent) {
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, intent).setup(restored).get();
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

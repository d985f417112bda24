package com.evnetra.drivin.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProductsActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void productsGetTheirResultsOneByOneAndByCode() throws Exception {
        Activity products = order("Av. Libertador Bernardo O'Higgins 1302", "OC-80001\nMedicamentos y artículos de aseo");
        click(shown(products, "Paracetamol 500 mg x 16"));
        View result = inDialog(R.id.radioGroup).getRootView();
        result.findViewById(R.id.txt_partial).performClick();
        ((EditText) result.findViewById(R.id.mEditText)).setText("10");
        ((Spinner) result.findViewById(R.id.spinner_reasons_single)).setSelection(2);
        idle();
        result.findViewById(R.id.mButtonAccept).performClick();
        shown(products, "Cliente rechaza parte del pedido");

        ((EditText) products.findViewById(R.id.editTextScanCode)).setText("7801000000028");
        products.findViewById(R.id.imageButtonAdd).performClick();
        click(inDialogText("Recibe conserje o portería"));
        shown(products, "12/12");

        // the order is now partial; the accepted product shows its own reason again
        click(shown(products, "Jabón líquido 1 L"));
        Spinner reasons = inDialog(R.id.spinner_reasons_single).getRootView().findViewById(R.id.spinner_reasons_single);
        assertEquals("Recibe conserje o portería", reasons.getSelectedItem());
        inDialog(R.id.mButtonCancel).performClick();

        products.findViewById(R.id.layout_save_product).performClick();
        StandIns.waitFor(products::isFinishing);
        Orden order = SessionCache.getCache(products).getActiveAddress().getOrders().get(0);
        assertEquals(3, order.getOrder_status_id());
        Product first = order.getProductos().get(0), second = order.getProductos().get(1);
        assertEquals(Arrays.asList(3, 10.0, 14), Arrays.asList(first.getStatus_id(), first.getDelivered_units(), first.getReasonId()));
        assertEquals(Arrays.asList(2, 12.0, 22), Arrays.asList(second.getStatus_id(), second.getDelivered_units(), second.getReasonId()));
    }

    @Test
    public void documentInvoiceSwitchesToCashAndIsPricedOnAcceptance() throws Exception {
        Activity products = order("Av. Providencia 1650", "CCU-80006\nBebidas CCU (factura con documento)");
        assertEquals("Documento", ((TextView) products.findViewById(R.id.mTextView_total_text)).getText().toString());
        products.findViewById(R.id.layout_products_view_price).performClick();
        click(inDialogText("Contado"));
        shown(products, "Efectivo");

        products.findViewById(R.id.products_button_accept).performClick();
        ((Spinner) products.findViewById(R.id.planets_spinner)).setSelection(1);
        StandIns.waitFor(products::isFinishing);
        Orden order = SessionCache.getCache(products).getActiveOrden();
        assertEquals("11", order.getCustom_2());
        assertEquals("129900.0", order.getCustom_4());
        assertEquals(Integer.valueOf(21), order.getProductos().get(0).getReasonId());
    }

    @Test
    public void gasTankReadingsAndMeterLitresGoToThePrinterAndComeBackBilled() throws Exception {
        // the gas driver's plan, opened (it waits for acceptance); the order of the first customer
        Activity plans = plans("chofer2@evnetra.cl");
        shown(plans, "Distribución gas Maipú");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(find(plans.getWindow().getDecorView(), "Distribución gas Maipú"));
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivity(), Activity.RESULT_OK, null);
        next(plans);
        SessionCache cache = SessionCache.getCache(plans);
        Address address = cache.getRouteList().get(0).getAddresses().get(1);
        Orden gas = address.getOrders().get(0);
        // as the visit screen does when the order is tapped
        cache.setActiveAddress(address);
        cache.setOrdenList(address.getOrders());
        cache.setActiveOrden(gas);
        Activity products = Robolectric.buildActivity(ProductsActivity.class,
                handedOver(ProductsActivity.getIntent(plans, gas, cache.getActiveVehicle()))).setup().get();

        click(shown(products, "0%"));
        ((EditText) inDialog(R.id.mEditTextVol1)).setText("20");
        ((EditText) inDialog(R.id.mEditTextVol2)).setText("80");
        inDialog(R.id.mButtonAccept).performClick();
        shown(products, "80%");
        products.findViewById(R.id.mButton_print).performClick();
        // three meter readings, all taken: 298 + 181 + 120 litres against a 180-litre fill
        assertEquals("Total litros: 599", ((TextView) inDialog(R.id.textViewLiter)).getText().toString());
        inDialog(R.id.mButtonAccept).performClick();
        click(inDialogText("Aceptar"));
        inDialog(R.id.radio_accepted).performClick();
        inDialog(R.id.buttonAccept).performClick();
        Intent print = next(products);
        assertEquals(PrinterActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(599, print.getIntExtra("volume", 0));
        assertEquals(2, print.getIntExtra("order_status_id", 0));
        assertEquals(Arrays.asList(1, 2, 3), print.getIntegerArrayListExtra("sitrack"));

        shadowOf(products).receiveResult(print, Activity.RESULT_OK, new Intent().putExtra("litrosinyectados", "599")
                .putExtra("montoneto", "494538").putExtra("montoiva", "93962").putExtra("montotal", "588500")
                .putExtra("folio", "1001").putExtra("paymentmethod", "1"));
        StandIns.waitFor(products::isFinishing);
        Orden billed = cache.getActiveAddress().getOrders().get(0);
        assertEquals(true, billed.getBilling_information().isBilled());
        assertEquals("1001", billed.getBilling_information().getFolio());
        assertEquals(Arrays.asList(1, 2, 3), billed.getBilling_information().getLiter_quantity());
        assertEquals(599.0, billed.getProductos().get(0).getDelivered_units(), 0);
        assertEquals(2, billed.getOrder_status_id());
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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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

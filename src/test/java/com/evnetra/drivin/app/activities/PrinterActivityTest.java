/*
 * Exercises PrinterActivity, the screen that issues, voids and prints a gas invoice. The first
 * test goes the whole way from plans to route, visit, products and printer, with location set and
 * the agent in standIns running. The other tests build one order and one visit in SessionCache
 * through printer(), then read the totals the screen computes or the message it gives when issuing
 * lacks something. start() and the find, click, dialog and positive helpers idle the main looper,
 * so posted work has run before each check.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.next;
import static com.evnetra.drivin.app.activities.VisitSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    /**
     * The Robolectric application; SessionCache, permissions, location and the printer output file
     * are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void issuesCancelsPrintsAndReprintsTheInvoiceOfAGasDelivery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is granted, and the GPS provider reports a fixed point stamped with the
        // current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4256);
        here.setLongitude(-70.6006);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // the tracking service the plans screen starts doesn't run here: the visit screen can't bind to it
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackingService.class));

        // logIn gives the intent that starts ScenariosActivity for this driver; the plan row is
        // found by its text once it has loaded.
        Activity scenarios = start(ScenariosActivity.class, StandIns.logIn("chofer3@evnetra.cl", "clave123")).get();
        StandIns.waitFor(() -> find(scenarios, "Gas granel Providencia") != null);
        // Two seconds of main looper time let delayed work posted by the plans screen run before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(scenarios.getWindow().getDecorView(), "Gas granel Providencia");
        // The plan tap starts an activity for result; answering it with RESULT_OK makes the plans
        // screen start RoutesActivity, whose intent next() then takes.
        shadowOf(scenarios).receiveResult(shadowOf(scenarios).getNextStartedActivity(), Activity.RESULT_OK, null);
        Activity routes = start(RoutesActivity.class, next(scenarios)).get();

        // begin the route: the trip's guide, then the odometer
        StandIns.waitFor(() -> find(routes, "Av. Los Leones 1200, Providencia") != null);
        routes.findViewById(R.id.mActionButton).performClick();
        // The guide dialog is an AlertDialog listing GD-552400; the wait holds until that dialog
        // is the latest one, then its positive button confirms it.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && find(dialog(), "GD-552400") != null);
        positive();
        ((EditText) dialog().findViewById(R.id.mEditText_odometer)).setText("120500");
        dialog().findViewById(R.id.mButton_accept).performClick();
        // Finalizar ruta appears once the route has begun.
        StandIns.waitFor(() -> find(routes, "Finalizar ruta") != null);

        click(routes.getWindow().getDecorView(), "Av. Los Leones 1200, Providencia");
        // Kept as a controller so the visit can be paused and resumed after billing.
        ActivityController<OrdenesActivity> visit = start(OrdenesActivity.class, next(routes));
        click(visit.get().getWindow().getDecorView(), "GLP-80051");
        Activity products = start(ProductsActivity.class, next(visit.get())).get();

        // the tank went from 10 % to 50 % of its 1000 l; the meter read 412 l
        ListView tanks = products.findViewById(R.id.list);
        // The first tank row opens a volume dialog; 10 and 50 are the start and end percentages,
        // so 40 % of 1000 l, 400 l, went in.
        tanks.getAdapter().getView(0, null, tanks).performClick();
        ((EditText) dialog().findViewById(R.id.mEditTextVol1)).setText("10");
        ((EditText) dialog().findViewById(R.id.mEditTextVol2)).setText("50");
        dialog().findViewById(R.id.mButtonAccept).performClick();
        products.findViewById(R.id.mButton_print).performClick();
        // Print first shows the listViewSitrack dialog; its Accept leads to the accepted or
        // rejected choice, and Accept there starts PrinterActivity for result.
        StandIns.waitFor(() -> dialog().findViewById(R.id.listViewSitrack) != null);
        dialog().findViewById(R.id.mButtonAccept).performClick();
        ((RadioButton) dialog().findViewById(R.id.radio_accepted)).setChecked(true);
        dialog().findViewById(R.id.buttonAccept).performClick();
        Intent toPrinter = shadowOf(products).getNextStartedActivityForResult().intent;
        ActivityController<PrinterActivity> printing = start(PrinterActivity.class, toPrinter);
        PrinterActivity printer = printing.get();
        assertEquals("Factura electrónica", text(printer, R.id.textViewDocType));
        assertEquals("412", text(printer, R.id.editText_litros));
        // The amounts follow the meter's 412 l: the total 403760 divided by 1.19 rounds to the net
        // 339294, which leaves 64466 of IVA.
        assertEquals("339294 64466 403760", text(printer, R.id.textViewValue3) + " " + text(printer, R.id.textViewValue4) + " " + text(printer, R.id.textViewValue5));

        ((Spinner) printer.findViewById(R.id.spinnerPaymentMethod)).setSelection(1);
        printer.findViewById(R.id.layout_signature).performClick();
        Activity drawing = start(DrawingActivity.class, next(printer)).get();
        View pad = drawing.findViewById(R.id.drawingView);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        drawing.findViewById(R.id.buttonSave).performClick();
        // Pause and resume after the drawing screen, so the printer screen has the signature
        // before issuing.
        printing.pause().resume();

        // issued, then voided at the agent, then issued again
        printer.findViewById(R.id.buttonCreate).performClick();
        StandIns.waitFor(() -> printer.findViewById(R.id.buttonCancel).isEnabled());
        printer.findViewById(R.id.buttonCancel).performClick();
        // Voiding is confirmed by a toast ending in Anulado; the price is recalculated before the
        // second issue.
        StandIns.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("Anulado"));
        printer.findViewById(R.id.button_calcular).performClick();
        printer.findViewById(R.id.buttonCreate).performClick();
        StandIns.waitFor(() -> printer.findViewById(R.id.buttonPrint).isEnabled());
        printer.findViewById(R.id.buttonPrint).performClick();
        StandIns.waitFor(printer::isFinishing);
        Intent result = shadowOf(printer).getResultIntent();
        // The result carries folio 2 of the reissued invoice, the 412 l and the 403760 total.
        assertEquals("2 412 403760", result.getStringExtra("folio") + " " + result.getStringExtra("litrosinyectados") + " " + result.getStringExtra("montotal"));
        String printed = printed();
        // printer-output.txt holds the printed text with its font tags: the document with its
        // folio, both copies, and the total in words.
        assertTrue(printed.contains("Factura electrónica\n[font  24]2\n[font  20]Copia Ejemplo"));
        assertTrue(printed.contains("Copia Cliente"));
        assertTrue(printed.contains("SON: cuatrocientos tres mil setecientos sesenta pesos."));

        // Handing the result back to the products screen stores folio 2 on the active order's
        // billing information.
        shadowOf(products).receiveResult(toPrinter, Activity.RESULT_OK, result);
        assertEquals("2", SessionCache.getCache(app).getActiveOrden().getBilling_information().getFolio());

        // the billed order offers a copy, printed from the stored PDF417 without the agent
        visit.pause().resume();
        // Tapping the billed order now shows a dialog whose positive button opens PrinterActivity
        // for the copy; Print finishes at once and appends the same text again.
        click(visit.get().getWindow().getDecorView(), "GLP-80051");
        positive();
        PrinterActivity copy = start(PrinterActivity.class, next(visit.get())).get();
        copy.findViewById(R.id.buttonPrint).performClick();
        assertTrue(copy.isFinishing());
        assertEquals(printed + printed, printed());
    }

    @Test
    public void totalsAndTaxesFollowTheSalesChannel() throws Exception {
        // 100 l at 1190 the litre, IVA included, 19 %
        assertTotals("100000 19000 119000", "", 100, "\"number_1\": 1190");
        // a 5 % discount (custom_9 in tenths of a percent)
        assertTotals("95000 18050 113050", "", 100, "\"number_1\": 1190, \"custom_9\": \"-50\"");
        // vehicles (a UTM value): the fuel tax, 0.14 % of the UTM per litre, on top of net and IVA
        assertEquals("8400 127400", totals(printer("", 100, "\"number_1\": 1190, \"custom_8\": \"60000\""), R.id.textViewValue5, R.id.textViewValue6));
        // public purchases (channel 4): the price is net
        assertTotals("100000 19000 119000", "", 100, "\"number_1\": 1000, \"custom_1\": \"4\"");
        // above 100000 net, a 2 % volume discount
        assertTotals("196000 37240 233240", "", 200, "\"number_1\": 1000, \"custom_1\": \"4\"");
        // billed in kilograms: the litres times the visit's density
        assertTotals("54000 10260 64260", ", \"custom_1\": \"\"", 100, "\"number_1\": 1190");
    }

    @Test
    public void aChargeOrAnAdvanceOnTheDeliveryDayCountsItsGrossAmountInEveryPriceFormula() throws Exception {
        // number_1 in billing, 2380 gross, adds 2000 net: 102000, 19380 IVA, 121380, alike for the
        // gross price and the net channel 4 price.
        assertTotals("102000 19380 121380", ", \"number_1\": 2380", 100, "\"number_1\": 1190");
        assertTotals("102000 19380 121380", ", \"number_1\": 2380", 100, "\"number_1\": 1000, \"custom_1\": \"4\"");
        // number_2, 2380 gross, takes 2000 net off: 98000, 18620 IVA, 116620, again for both
        // prices.
        assertTotals("98000 18620 116620", ", \"number_2\": 2380", 100, "\"number_1\": 1190");
        assertTotals("98000 18620 116620", ", \"number_2\": 2380", 100, "\"number_1\": 1000, \"custom_1\": \"4\"");
    }

    @Test
    public void issuingNeedsASignatureAPriceAPaymentConditionAndTheAgent() throws Exception {
        // has_signature is false, so issuing stops at the signature check.
        PrinterActivity printer = printer("", 0, "\"number_1\": 1190", false);
        printer.findViewById(R.id.buttonCreate).performClick();
        assertEquals("Debe registrar una firma.", ShadowToast.getTextOfLatestToast());

        printer = printer("", 0, "\"number_1\": 1190");
        printer.findViewById(R.id.buttonCreate).performClick();
        assertEquals("Debe calcular un precio antes de crear un documento.", ShadowToast.getTextOfLatestToast());

        ((EditText) printer.findViewById(R.id.editText_litros)).setText("100");
        printer.findViewById(R.id.button_calcular).performClick();
        printer.findViewById(R.id.buttonCreate).performClick();
        assertEquals("Seleccione un metodo de pago.", ShadowToast.getTextOfLatestToast());

        // With the agent stopped and a payment method chosen, issuing fails with a connection
        // message and printing stays disabled.
        standIns.agent.stop();
        ((Spinner) printer.findViewById(R.id.spinnerPaymentMethod)).setSelection(1);
        // Lets the spinner's selection reach its listener before issuing.
        shadowOf(Looper.getMainLooper()).idle();
        printer.findViewById(R.id.buttonCreate).performClick();
        StandIns.waitFor(() -> find(dialog(), "No es posible conectar con GoSocket") != null);
        assertFalse(printer.findViewById(R.id.buttonPrint).isEnabled());
    }

    private void assertTotals(String netTaxTotal, String billing, int litres, String order) throws Exception {
        assertEquals(netTaxTotal, totals(printer(billing, litres, order), R.id.textViewValue3, R.id.textViewValue4, R.id.textViewValue5));
    }

    /**
     * PrinterActivity for a gas order of the visit (client type 10, density 0.54), started with the litres
     * measured, as the products screen starts it.
     */
    private PrinterActivity printer(String billing, int litres, String order) throws Exception {
        return printer(billing, litres, order, true);
    }

    private PrinterActivity printer(String billing, int litres, String order, boolean signed) throws Exception {
        // Unknown properties are ignored, so JSON keys the models lack don't fail the read.
        ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // delivery_date is today; each case's order fields follow number_2 and its billing fields
        // follow payment_option, so the two strings add or override keys.
        Orden orden = json.readValue("{\"code\": \"GLP-1\", \"delivery_date\": \"" + LocalDate.now() + "\", \"custom_1\": \"1\", \"number_2\": 19, " + order
                + ", \"billing_information\": {\"payment_option\": \"\"" + billing + "}}", Orden.class);
        Address visit = json.readValue("{\"address_1\": \"Av. Los Leones 1200\", \"client_type\": \"10\", \"trip_custom_1\": \"0.54\", \"has_signature\": " + signed + "}", Address.class);
        Route route = new Route();
        route.setAddresses(new ArrayList<>(Collections.singletonList(visit)));
        // The visit becomes the only address of the only route and the active address in
        // SessionCache, replaced on each call.
        SessionCache.getCache(app).setRouteList(new ArrayList<>(Collections.singletonList(route)));
        SessionCache.getCache(app).setActiveAddress(visit);
        // The Orden and the Vehicle go in as Parcelable extras, and volume holds the litres.
        Intent intent = new Intent(app, PrinterActivity.class).putExtra("orden", (Parcelable) orden)
                .putExtra("vehicle", (Parcelable) new Vehicle()).putExtra("volume", litres);
        return start(PrinterActivity.class, intent).get();
    }

    private static String totals(Activity activity, int... ids) {
        // Joins the views' texts with single spaces, e.g. 100000 19000 119000 for three ids.
        StringBuilder values = new StringBuilder();
        for (int id : ids) {
            values.append(values.length() == 0 ? "" : " ").append(text(activity, id));
        }
        return values.toString();
    }

    private String printed() throws Exception {
        // Reads the whole of printer-output.txt from the files dir as UTF-8; each print adds to
        // it, so a read after the copy holds both texts.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "printer-output.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the activity as Android does, its extras parcelled on the way. */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, VisitSteps.handedOver(intent)).setup();
        // Runs posted main looper work so the screen is filled before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown text view whose text holds the given text. */
    private static View find(View view, String text) {
        // A hidden view is skipped with its whole subtree; the search is depth first and stops at
        // the first TextView whose text contains the given text.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the text's nearest view that listens to clicks. */
    private static void click(View root, String text) {
        View view = find(root, text);
        // Climbs from the matching text to the first ancestor with a click listener, e.g. a list
        // row around its label, then idles so the click's work runs.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        // Idles first so a dialog that was just posted is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void positive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives ProductsActivity in Robolectric through its product dialogs, scan field, payment chooser
 * and print flow, and checks what the activity leaves behind once it finishes. Each test opens the
 * screen through VisitSteps helpers or builds it directly from the intent the previous screen
 * started. It then acts only through views and dialogs and waits for the activity to finish.
 * Afterwards it reads the saved Orden back from SessionCache, or the intent handed to the printer
 * screen. The StandIns rule is set up again for each test, and all tests run on a 2000dp-tall
 * screen configuration.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.session.SessionCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProductsActivityTest {

    /**
     * JUnit applies this rule around every test method, so each test starts from the setup the
     * StandIns rule makes rather than from state left by an earlier test.
     */
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void productsGetTheirResultsOneByOneAndByCode() throws Exception {
        // The helper returns the products activity for the order whose row shows this text, at the
        // visit with this address.
        Activity products = order("Av. Libertador Bernardo O'Higgins 1302", "OC-80001\nMedicamentos y artículos de aseo");
        click(shown(products, "Paracetamol 500 mg x 16"));
        // getRootView climbs from the found view to the dialog window's root, so the lookups below
        // search the whole dialog and not only the radio group.
        View result = inDialog(R.id.radioGroup).getRootView();
        result.findViewById(R.id.txt_partial).performClick();
        ((EditText) result.findViewById(R.id.mEditText)).setText("10");
        ((Spinner) result.findViewById(R.id.spinner_reasons_single)).setSelection(2);
        // Spinner selection callbacks go through the main looper, so idling here lets the new
        // reason reach the dialog before Accept reads it.
        idle();
        result.findViewById(R.id.mButtonAccept).performClick();
        // The product's row now shows the reason picked at index 2 in the spinner.
        shown(products, "Cliente rechaza parte del pedido");

        ((EditText) products.findViewById(R.id.editTextScanCode)).setText("7801000000028");
        // Adding a typed code opens a reason dialog for the product that code matches; the row
        // then reads 12/12, delivered against ordered.
        products.findViewById(R.id.imageButtonAdd).performClick();
        click(inDialogText("Recibe conserje o portería"));
        shown(products, "12/12");

        // the order is now partial; the accepted product shows its own reason again
        click(shown(products, "Jabón líquido 1 L"));
        Spinner reasons = inDialog(R.id.spinner_reasons_single).getRootView().findViewById(R.id.spinner_reasons_single);
        assertEquals("Recibe conserje o portería", reasons.getSelectedItem());
        // Cancelling leaves the product as the earlier steps set it, so the saved values checked
        // below come only from the partial and scanned deliveries.
        inDialog(R.id.mButtonCancel).performClick();

        products.findViewById(R.id.layout_save_product).performClick();
        // Saving closes the screen asynchronously; waitFor polls until the activity reports it is
        // finishing.
        StandIns.waitFor(products::isFinishing);
        // The saved order is read from the active address's order list in the session cache, where
        // the activity wrote it back.
        Orden order = SessionCache.getCache(products).getActiveAddress().getOrders().get(0);
        assertEquals(3, order.getOrder_status_id());
        Product first = order.getProductos().get(0), second = order.getProductos().get(1);
        // The expected list mixes Integer and Double because asList boxes each getter's result;
        // 10.0 must be written as a double, since Integer 10 would not equal Double 10.0.
        assertEquals(Arrays.asList(3, 10.0, 14), Arrays.asList(first.getStatus_id(), first.getDelivered_units(), first.getReasonId()));
        assertEquals(Arrays.asList(2, 12.0, 22), Arrays.asList(second.getStatus_id(), second.getDelivered_units(), second.getReasonId()));
    }

    @Test
    public void aProductDialogOpenWhenTheAppIsRestoredClosesAndOpensAgain() throws Exception {
        // Opens the visit screen at this address on the route from openRoute; the Cancelar tap
        // then dismisses the dialog that screen opens first.
        Activity visit = visit(openRoute().get(), "Av. Libertador Bernardo O'Higgins 1302").get();
        click(inDialogText("Cancelar"));
        click(shown(visit, "OC-80001\nMedicamentos y artículos de aseo"));
        // The products activity is built from the intent the visit screen started, so both
        // instances below share the same extras.
        Intent intent = handedOver(next(visit));
        ActivityController<ProductsActivity> products = Robolectric.buildActivity(ProductsActivity.class, intent).setup();
        click(shown(products.get(), "Paracetamol 500 mg x 16"));
        inDialog(R.id.radioGroup);
        // the process is stopped behind the dialog, then the screen is restored
        Bundle state = new Bundle();
        // Pausing, saving into a Bundle and stopping imitates the system keeping only saved state;
        // the second activity is then set up from that same state.
        products.pause().saveInstanceState(state).stop();
        ProductsActivity restored = Robolectric.buildActivity(ProductsActivity.class, intent).setup(state).get();
        click(shown(restored, "Paracetamol 500 mg x 16"));
        // The dialog found after the second tap must be titled with the tapped product, which
        // shows it belongs to the restored screen.
        assertEquals("Paracetamol 500 mg x 16", ((TextView) inDialog(R.id.mTextView_title)).getText().toString());
    }

    @Test
    public void documentInvoiceSwitchesToCashAndIsPricedOnAcceptance() throws Exception {
        Activity products = order("Av. Providencia 1650", "CCU-80006\nBebidas CCU (factura con documento)");
        // The total's label shows the document invoice type before the payment method is changed.
        assertEquals("Documento", text(products, R.id.mTextView_total_text));
        products.findViewById(R.id.layout_products_view_price).performClick();
        click(inDialogText("Contado"));
        shown(products, "Efectivo");

        products.findViewById(R.id.products_button_accept).performClick();
        ((Spinner) products.findViewById(R.id.planets_spinner)).setSelection(1);
        StandIns.waitFor(products::isFinishing);
        Orden order = SessionCache.getCache(products).getActiveOrden();
        assertEquals("11", order.getCustom_2());
        assertEquals("129900.0", order.getCustom_4());
        // Integer.valueOf picks assertEquals(Object, Object); a bare 21 against an Integer would
        // make the call ambiguous between the long and Object overloads.
        assertEquals(Integer.valueOf(21), order.getProductos().get(0).getReasonId());
    }

    @Test
    public void gasTankReadingsAndMeterLitresGoToThePrinterAndComeBackBilled() throws Exception {
        // the gas driver's plan, opened (it waits for acceptance); the order of the first customer
        Activity plans = plans("chofer2@evnetra.cl");
        // Opens the named plan for this driver; the plan still waits for acceptance, so nothing
        // here has started the route.
        plan(plans, "Distribución gas Maipú");
        SessionCache cache = SessionCache.getCache(plans);
        Address address = cache.getRouteList().get(0).getAddresses().get(1);
        Orden gas = address.getOrders().get(0);
        // as the visit screen does when the order is tapped
        cache.setActiveAddress(address);
        cache.setOrdenList(address.getOrders());
        cache.setActiveOrden(gas);
        Activity products = Robolectric.buildActivity(ProductsActivity.class,
                handedOver(ProductsActivity.getIntent(plans, gas, cache.getActiveVehicle()))).setup().get();

        // The tank reading row starts at 0%; the two volume fields typed in its dialog make the
        // row read 80% after Accept.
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
        // The last confirmation starts the printer screen; its extras carry the litre total, the
        // order status and the meter reading list.
        Intent print = next(products);
        assertEquals(PrinterActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(599, print.getIntExtra("volume", 0));
        assertEquals(2, print.getIntExtra("order_status_id", 0));
        assertEquals(Arrays.asList(1, 2, 3), print.getIntegerArrayListExtra("sitrack"));

        // receiveResult answers the printer intent as the printer screen would, with the billed
        // amounts, folio and litres as string extras.
        shadowOf(products).receiveResult(print, Activity.RESULT_OK, new Intent().putExtra("litrosinyectados", "599")
                .putExtra("montoneto", "494538").putExtra("montoiva", "93962").putExtra("montotal", "588500")
                .putExtra("folio", "1001").putExtra("paymentmethod", "1"));
        StandIns.waitFor(products::isFinishing);
        Orden billed = cache.getActiveAddress().getOrders().get(0);
        // Billing information is read from the active address's first order, the same order the
        // test took from the cache before opening the screen.
        assertEquals(true, billed.getBilling_information().isBilled());
        assertEquals("1001", billed.getBilling_information().getFolio());
        assertEquals(Arrays.asList(1, 2, 3), billed.getBilling_information().getLiter_quantity());
        // The delivered units equal the 599 litres sent back by the printer; a zero delta demands
        // the exact value.
        assertEquals(599.0, billed.getProductos().get(0).getDelivered_units(), 0);
        assertEquals(2, billed.getOrder_status_id());
    }
}

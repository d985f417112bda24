/*
 * Drives OrdenesActivity, the visit screen, through whole visits. Each test opens a route with a
 * camera app present and taps a visit by its address. It then works the visit's orders by tapping,
 * typing or scanning codes, gathers comment, signature, document and photos, and closes or leaves
 * the visit. Outcomes are read back from SessionCache, Realm, the S3 transfer list and the JSON
 * that VisitSteps.sent gives for the route screen held in routes. visit() must run first in each
 * test, since it sets routes and visitScreen, which later steps pause, resume or pass to sent.
 */
package com.evnetra.drivin.app.activities;

import static com.evnetra.drivin.app.activities.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;


import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.RealmDatabase.AddressRealm;
import com.evnetra.drivin.app.RealmDatabase.RouteRealm;
import com.evnetra.drivin.app.StandIns;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.UtilS3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrdenesActivityTest {

    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Set by visit(); sent() is given this controller to read what was sent for a visit, after the
     * visit screen has finished.
     */
    private ActivityController<RoutesActivity> routes;
    /**
     * Set by visit(); tests pause and resume it so the screen goes through onPause and onResume
     * before its proof marks are checked.
     */
    private ActivityController<OrdenesActivity> visitScreen;

    @Test
    public void ordersAreWorkedOneByOneByCodeAndAllAtOnce() throws Exception {
        Activity visit = visit("José Miguel de la Barra 412, depto 1203");
        // the delivery code is asked for at once; it can wait
        click(inDialogText("Cancelar"));

        // an order without products gets its status in a dialog
        click(shown(visit, "OC-80007\nDocumentos en sobre"));
        // getRootView from a view inside the status dialog gives the dialog's whole window, so the
        // rejected option, the reason spinner and the Accept button can all be found in it.
        View status = inDialog(R.id.radioGroup).getRootView();
        status.findViewById(R.id.txt_rejected).performClick();
        ((Spinner) status.findViewById(R.id.spinner_reasons_single)).setSelection(1);
        // Lets the spinner's selection of position 1 reach its listener before Accept reads the
        // chosen reason; the row then shows Cliente ausente.
        idle();
        status.findViewById(R.id.btn_accept_change).performClick();
        shown(visit, "Cliente ausente");

        // a product code typed in approves its order, with the reason picked
        ((EditText) visit.findViewById(R.id.editTextScanCode)).setText("7804000000019");
        // The add button matches the typed code against the visit's products, then asks for the
        // approval reason, picked here by its text.
        visit.findViewById(R.id.imageButtonAdd).performClick();
        click(inDialogText("Recibe conserje o portería"));
        shown(visit, "Entregado");

        shadowOf(visit).clickMenuItem(R.id.action_show_counters);
        // After these steps one of the two orders counts as accepted (OC-80004, approved by its
        // product code) and one as rejected (OC-80007).
        assertEquals("1/2", text(visit, R.id.countAccepted));
        assertEquals("1/2", text(visit, R.id.countRejected));
        // Hiding accepted orders takes OC-80004's row out of view, so find returns null for it;
        // the second click on the same menu item shows it again before accepting all.
        shadowOf(visit).clickMenuItem(R.id.action_hide_accepted);
        idle();
        assertNull(find(visit.getWindow().getDecorView(), "OC-80004\nPedido web (entrega con código)"));
        shadowOf(visit).clickMenuItem(R.id.action_hide_accepted);

        // Accept all asks once for a reason for the orders; the visit then shows 2/2.
        visit.findViewById(R.id.ordenes_button_accept).performClick();
        click(inDialogText("Recibe el titular"));
        shown(visit, "2/2");

        // leaving without closing keeps the work, and the route screen sends it
        visit.onBackPressed();
        click(inDialogText("Cancelar"));
        // The screen finishes only after Cancel in the back dialog; waitFor holds the test until
        // then, so the route screen has the visit's results to send.
        StandIns.waitFor(visit::isFinishing);
        // results holds one entry per order; entry 1 is the visit's second order, and its order
        // node carries the status and reason ids checked below.
        JsonNode sent = sent(standIns, routes, 60004).path("results").get(1).path("order");
        assertEquals(2, sent.path("order_status_id").asInt());
        assertEquals(21, sent.path("reason_id").asInt());
    }

    @Test
    public void contactlessQrShowsTheVisitAndItsOrders() throws Exception {
        Activity visit = visit("José Miguel de la Barra 412, depto 1203");
        click(inDialogText("Cancelar"));
        assertTrue(((Toolbar) visit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_show_qr).isVisible());
        shadowOf(visit).clickMenuItem(R.id.action_show_qr);
        // The dialog's ImageView holds the QR as a BitmapDrawable; its ARGB pixels are copied out
        // for ZXing's RGBLuminanceSource, binarized and decoded back to text.
        Bitmap qr = ((BitmapDrawable) ((ImageView) inDialog(R.id.imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text is JSON: customer and organization fields, plus order_list with one
        // code and status_id per order, in the same order as the active address's orders in the
        // session.
        JsonNode json = new ObjectMapper().readTree(text);
        assertEquals("Juan Carrasco", json.path("custom_field_1").asText());
        assertEquals("Evnetra Logística SpA", json.path("organization_name").asText());
        List<Orden> orders = SessionCache.getCache(visit).getActiveAddress().getOrders();
        assertEquals(orders.size(), json.path("order_list").size());
        for (int i = 0; i < orders.size(); i++) {
            assertEquals(orders.get(i).getCode(), json.path("order_list").get(i).path("code").asText());
            assertEquals(orders.get(i).getOrder_status_id(), json.path("order_list").get(i).path("status_id").asInt());
        }
    }

    @Test
    public void deliveryCodeCheckedByTheServerDeliversAndClosesTheVisit() throws Exception {
        Activity visit = visit("José Miguel de la Barra 412, depto 1203");
        ((EditText) inDialog(R.id.editText)).setText("1111");
        inDialog(R.id.mButtonAccept).performClick();
        inDialogText("El código ingresado no es válido");
        // A wrong code, 1111, gets the invalid-code message; its Accept dismisses the message and
        // the visit stays open.
        inDialog(R.id.buttonAccept).performClick();

        // buttonRegisterOTP asks for the code again; 4321 is accepted, and after Aceptar the visit
        // finishes with RESULT_OK.
        visit.findViewById(R.id.buttonRegisterOTP).performClick();
        ((EditText) inDialog(R.id.editText)).setText("4321");
        inDialog(R.id.mButtonAccept).performClick();
        click(inDialogText("Aceptar"));
        StandIns.waitFor(visit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(visit).getResultCode());

        JsonNode sent = sent(standIns, routes, 60004);
        // The closed visit's JSON is marked closed, and every one of its orders has status 2 with
        // reason 51.
        assertTrue(sent.path("closed").asBoolean());
        for (JsonNode result : sent.path("results")) {
            assertEquals(2, result.path("order").path("order_status_id").asInt());
            assertEquals(51, result.path("order").path("reason_id").asInt());
        }
    }

    @Test
    public void containerOrderIsAddedToACcuVisitAndScannersApproveOrOpenOrders() throws Exception {
        Activity visit = visit("Av. Providencia 1650");
        click(inDialogText("Cancelar"));
        shadowOf(visit).clickMenuItem(R.id.action_add_order);
        // getRootView gives the add-order dialog, where type position 1 and value 5000 are set
        // before accepting.
        View dialog = inDialog(R.id.mSpinner).getRootView();
        ((Spinner) dialog.findViewById(R.id.mSpinner)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.mEditText_value)).setText("5000");
        dialog.findViewById(R.id.mButton_accept).performClick();
        shown(visit, "envaseCL-1003");
        // The new order, envaseCL-1003, is the third of the visit's orders; it keeps the typed
        // value in custom_3 and starts with status 2.
        Orden container = SessionCache.getCache(visit).getActiveAddress().getOrders().get(2);
        assertEquals("5000", container.getCustom_3());
        assertEquals(2, container.getOrder_status_id());

        // the camera scanner approves a product of an order
        visit.findViewById(R.id.imageButtonCam).performClick();
        // The camera button starts a scan intent; its result is handed back with the code in the
        // SCAN_RESULT extra, and the reason is then picked by its text.
        Intent scan = next(visit);
        shadowOf(visit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7806000000013"));
        click(inDialogText("Recibe el titular"));
        // The scanned code belongs to the first product of the visit's second order, which then
        // has status 2.
        assertEquals(2, SessionCache.getCache(visit).getActiveAddress().getOrders().get(1).getProductos().get(0).getStatus_id());

        // the hand scanner's code opens its order
        visit.sendBroadcast(new Intent("action.drivin.BARCODE_DATA").putExtra("data", "oc-80003"));
        Intent products = next(visit);
        assertEquals(ProductsActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("OC-80003", SessionCache.getCache(visit).getActiveOrden().getCode());
    }

    @Test
    @Config(shadows = PdfWriter.class)
    public void proofsOfTheVisitAreTakenAndSentWithIt() throws Exception {
        Activity visit = visit("Av. Libertador Bernardo O'Higgins 1302");
        click(inDialogText("Cancelar"));
        visit.findViewById(R.id.layout_comment).performClick();
        ((EditText) inDialog(R.id.txt_comment)).setText("Entregar por bodega");
        inDialog(R.id.layout_accept).performClick();

        sign(visit);

        // a one-page document from the camera, kept as a PDF
        visit.findViewById(R.id.layout_document).performClick();
        // handedOver(next(visit)) takes the intent the visit screen just started and builds
        // DocumentActivity from it, so the document screen runs with the extras the visit gave it.
        Activity document = Robolectric.buildActivity(DocumentActivity.class, handedOver(next(visit))).setup().get();
        document.findViewById(R.id.buttonTakePage).performClick();
        // Taking one page and its photo makes the document screen finish; PdfWriter writes its
        // PDF.
        RoutesActivityTest.photo(document);
        assertTrue(document.isFinishing());

        Activity photos = photograph(visit, "OC-80001");
        // and one picked from the gallery
        photos.findViewById(R.id.mFloatingActionButtonGallery).performClick();
        click(inDialogText("OC-80001"));
        Intent pick = next(photos);
        // The gallery result is a content URI whose stream is registered with the shadow content
        // resolver as a 90 by 60 JPEG, so the photo screen can read the picked image.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(photos.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ArrayList<String> images = SessionCache.getCache(visit).getActiveAddress().getOrders().get(0).getImages();
        assertEquals(2, images.size());
        // photo holds the first stored path; it must be both uploaded and sent as the order's
        // first image.
        String photo = images.get(0);

        // Pause and resume so the four proof marks are checked after onResume has run.
        visitScreen.pause().resume();
        for (int check : new int[]{R.id.img_check_comment, R.id.img_check_signature, R.id.img_check_picture, R.id.img_check_document}) {
            assertEquals(View.VISIBLE, visit.findViewById(check).getVisibility());
        }
        // Uploads for this visit go under scenario 901 and address scenario 60001; an order photo
        // adds orders/80001/ and the file's name.
        String folder = "pod/scenarios/901/address_scenarios/60001/";
        StandIns.waitFor(() -> uploaded(folder + "orders/80001/" + new File(photo).getName()));
        // the upload screen lists the PDF: an upload whose file is there
        TransferObserver pdf = null;
        // Among all UPLOAD transfers, the last one whose key ends in .pdf is taken; its file must
        // exist on disk, and its key is the folder plus the file's name, with no orders part.
        for (TransferObserver upload : new UtilS3(visit).getTransferUtility().getTransfersWithType(TransferType.UPLOAD)) {
            if (upload.getKey().endsWith(".pdf")) pdf = upload;
        }
        assertTrue(new File(pdf.getAbsoluteFilePath()).exists());
        String key = pdf.getKey();
        assertEquals(folder + new File(pdf.getAbsoluteFilePath()).getName(), key);
        StandIns.waitFor(() -> uploaded(key));
        visit.onBackPressed();
        // After back, the JSON for 60001 carries the comment, both proof flags and the photo path
        // exactly as stored.
        JsonNode sent = sent(standIns, routes, 60001);
        assertEquals("Entregar por bodega", sent.path("comment").asText());
        assertTrue(sent.path("has_signature").asBoolean());
        assertTrue(sent.path("has_document").asBoolean());
        assertEquals(photo, sent.path("results").get(0).path("order").path("images").get(0).asText());
    }

    @Test
    public void closingChecksTheProofsPostponesTheNoticeAndKeepsTheVisitForThePlansFinish() throws Exception {
        // a visit without order types
        Activity visit = visit("Huérfanos 1160");
        click(inDialogText("Cancelar"));
        visit.findViewById(R.id.ordenes_button_accept).performClick();
        shown(visit, "Entregado");
        visit.findViewById(R.id.mButtonCloseAddress).performClick();
        // Closing without proofs lists what is missing in one message, signature and order photo;
        // after its Accept the visit stays open.
        inDialogText("Debe registrar una firma\n\nDebe registrar una foto para la orden");
        inDialog(R.id.buttonAccept).performClick();

        sign(visit);
        photograph(visit, "OC-80005");
        visitScreen.pause().resume();
        // in an organization that notifies the next customers
        SessionCache.getCache(visit).getAppSettings().setAllow_prepod_event(true);
        // With prepod events allowed, closing asks for confirmation (Sí) and then for a notice
        // delay; the preset option1 sets notificate_next_delay to 10.
        visit.findViewById(R.id.mButtonCloseAddress).performClick();
        click(inDialogText("Sí"));
        View preset = inDialog(R.id.option1);
        preset.performClick();
        idle();
        // Once idle() has run, the preset dialog is no longer shown.
        assertFalse(preset.isShown());
        StandIns.waitFor(visit::isFinishing);
        assertEquals(Integer.valueOf(10), SessionCache.getCache(visit).getActiveAddress().getNotificate_next_delay());
        assertEquals(Activity.RESULT_OK, shadowOf(visit).getResultCode());
        int id = SessionCache.getCache(visit).getActiveAddress().getAddressScenarioId();
        // Counts the closed Realm addresses of route 5001 with this address scenario id: exactly
        // one must be kept, neither none nor a duplicate.
        int kept = 0;
        for (AddressRealm address : Realm.getDefaultInstance().where(RouteRealm.class).equalTo("route_id", 5001).findFirst().getAddressRealmList()) {
            kept += address.getAddress_scenario_id() == id && address.closed ? 1 : 0;
        }
        assertEquals(1, kept);

        // The JSON sent for this visit is marked closed and not marked for a revisit.
        JsonNode sent = sent(standIns, routes, id);
        assertTrue(sent.path("closed").asBoolean());
        assertFalse(sent.path("revisit").asBoolean());
    }

    @Test
    public void rejectingAllWithoutReasonsAsksForTheRejectionFieldsThenRejects() throws Exception {
        // the supplier of this visit's order has no reasons; the visit asks for a detail on rejection
        Activity visit = visit("Huérfanos 1160");
        click(inDialogText("Cancelar"));
        visit.findViewById(R.id.ordenes_button_reject).performClick();
        // Reject all starts CustomFieldsActivity with order_status_id 4 in its intent instead of a
        // reason dialog.
        Intent fieldsIntent = next(visit);
        assertEquals(4, fieldsIntent.getIntExtra("order_status_id", 0));
        Activity fields = Robolectric.buildActivity(CustomFieldsActivity.class, handedOver(fieldsIntent)).setup().get();
        // Tapping the field row opens a text dialog; its value is saved with buttonSave, which
        // sets the fields screen's result.
        fields.findViewById(R.id.textView).performClick();
        ((EditText) inDialog(R.id.editText)).setText("Local cerrado");
        inDialog(R.id.mButtonAccept).performClick();
        fields.findViewById(R.id.buttonSave).performClick();
        // with the location off the orders keep their status until a position can be stored
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fields screen's result is delivered by hand after location is denied, so the visit
        // screen handles it without a position.
        shadowOf(visit).receiveResult(fieldsIntent, shadowOf(fields).getResultCode(), shadowOf(fields).getResultIntent());
        idle();
        Address address = SessionCache.getCache(visit).getActiveAddress();
        // The custom field's value is stored on the address, while the order's status stays 1.
        assertEquals("Local cerrado", address.getCustomFields().get(0).getValue());
        assertEquals(1, address.getOrders().get(0).getOrder_status_id());
    }

    /**
     * Stands in for the platform's native PDF writer, which Robolectric doesn't run: each page is
     * drawn on a bitmap of its size and written as a JPEG image filling a PDF page.
     */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        /**
         * One bitmap per started page, in start order; writeTo turns each into one page of the
         * file.
         */
        private final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            // The bitmap takes the page's width and height as pixels, so whatever is drawn on the
            // page canvas lands on it one to one.
            pages.add(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Page's constructor is not public; reflection builds one around a canvas on the new
            // bitmap, so the app's drawing goes into that bitmap.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new Canvas(pages.get(pages.size() - 1)), info);
        }

        /**
         * Empty: the page's drawing is already in its bitmap, so nothing has to be flushed.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // object() numbers objects by call order: 1 is the catalog, 2 the page tree, and page
            // i takes 3+3i for the page, 4+3i for its content and 5+3i for its image. Kids lists
            // the page objects, e.g. 3 0 R 6 0 R for two pages.
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            pdf.write("%PDF-1.4\n".getBytes());
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (int i = 0; i < pages.size(); i++) {
                int w = pages.get(i).getWidth(), h = pages.get(i).getHeight();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                pages.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // The content stream scales the image's unit square to w by h and paints it, so
                // the image fills the MediaBox; e.g. q 595 0 0 842 0 0 cm /Im Do Q.
                byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes();
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
                        + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
                object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
                // The JPEG bytes go in unchanged under DCTDecode, the PDF filter for JPEG data,
                // with /Length equal to their byte count.
                object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB"
                        + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
            }
            // The xref has one entry per object plus the free entry 0 with generation 65535; one
            // page gives 0 6 and six entries, each a ten-digit byte offset.
            StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) xref.append(String.format("%010d 00000 n \n", offset));
            // startxref is pdf.size() before the table is written, which is the byte offset where
            // xref begins.
            xref.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(pdf.size()).append("\n%%EOF\n");
            pdf.write(xref.toString().getBytes());
            pdf.writeTo(out);
        }

        /**
         * Records where the object starts, then writes it as n 0 obj, where n is the count of
         * offsets so far, so objects are numbered 1, 2, 3 in call order. A stream's bytes go
         * between stream and endstream and must match the /Length the caller put in the
         * dictionary.
         */
        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
            offsets.add(pdf.size());
            pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes());
            if (stream != null) {
                pdf.write("stream\n".getBytes());
                pdf.write(stream);
                pdf.write("\nendstream\n".getBytes());
            }
            pdf.write("endobj\n".getBytes());
        }
    }

    // ---------------------------------------------------------------------------------- the way in

    private void sign(Activity visit) throws Exception {
        visit.findViewById(R.id.layout_signature).performClick();
        Activity drawing = Robolectric.buildActivity(DrawingActivity.class, handedOver(next(visit))).setup().get();
        View pad = drawing.findViewById(R.id.drawingView);
        // One stroke from (10,10) to (60,40): down, move and up events 10 ms apart; the drawing is
        // then saved, and the test waits for the drawing screen to finish.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        drawing.findViewById(R.id.buttonSave).performClick();
        StandIns.waitFor(drawing::isFinishing);
    }

    private Activity photograph(Activity visit, String order) throws Exception {
        // Opens the photo screen from the visit, taps the camera button, picks the order by its
        // code in the dialog, and lets RoutesActivityTest.photo take the picture. The photo screen
        // is returned so the gallery can be used on it too.
        visit.findViewById(R.id.layout_take_picture).performClick();
        Activity photos = Robolectric.buildActivity(TakePhotoActivity.class, handedOver(next(visit))).setup().get();
        photos.findViewById(R.id.mFloatingActionButton).performClick();
        click(inDialogText(order));
        RoutesActivityTest.photo(photos);
        return photos;
    }

    /** With a camera app installed, opens the route as the driver, starts it and taps the visit with this address. */
    private Activity visit(String address) throws Exception {
        RoutesActivityTest.camera();
        routes = openRoute();
        visitScreen = VisitSteps.visit(routes.get(), address);
        return visitScreen.get();
    }
}

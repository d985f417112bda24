/*
 * Builds a QR code that describes the outcome at the active address and shows it as an image.
 * onCreateView collects up to six orders as code and status pairs and summarizes them with
 * getGeneralStatus. It wraps these, together with the given name and the first route's
 * organization name, in a QRObject. Gson turns that object into JSON, and the string is encoded
 * into a 350 by 350 QR matrix that is copied pixel by pixel into a bitmap. The field names of
 * QRObject, OrdenQR and GeneralStatus become the JSON keys, so renaming a field changes the
 * payload.
 */
package com.evnetra.drivin.app.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ShowQRContaclessDialog extends DialogFragment {

    private String name;

    public static ShowQRContaclessDialog newInstance(String name) {
        ShowQRContaclessDialog f = new ShowQRContaclessDialog();
        f.name = name;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is held only in a field, so keeping this instance alive across activity
        // recreation is what preserves it.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_show_qr_contactless, container, false);
        ImageView imageView = v.findViewById(R.id.imageView);

        SessionCache cache = SessionCache.getCache(getActivity());
        Address activeAddress = cache.getActiveAddress();

        ArrayList<OrdenQR> listCodes = new ArrayList<>();
        int i = 0;
        for (Orden orden : activeAddress.getOrders()) {
            // The check runs before each add, so indices 0 through 5 are taken and at most six
            // orders enter the code. getGeneralStatus applies the same limit.
            if (i > 5) break;
            listCodes.add(new OrdenQR(orden.getCode(), orden.getOrder_status_id()));
            i++;
        }
        GeneralStatus generalStatus = getGeneralStatus(activeAddress.getOrders(), cache.getAll_reasons());
        // The name goes out under the key custom_field_1. The organization name is taken from the
        // first entry of the route list.
        QRObject qrObject = new QRObject(name, cache.getRouteList().get(0).getOrganization_name(), listCodes, generalStatus);

        QRCodeWriter writer = new QRCodeWriter();
        Gson gson = new Gson();

        String json = gson.toJson(qrObject);
        Log.i("TAG", "onCreateView: " + json);


        BitMatrix bitMatrix = null;
        try {
            // The writer returns a matrix of at least the requested 350 by 350, and that matrix
            // sets the bitmap size below.
            bitMatrix = writer.encode(json, BarcodeFormat.QR_CODE, 350, 350);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // RGB_565 has no alpha channel, which is enough for a two-colour image: each set matrix
        // cell becomes black and each clear one becomes white.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int i1 = 0; i1 < width; i1++) {
            for (int j = 0; j < height; j++) {
                bmp.setPixel(i1, j, bitMatrix.get(i1, j) ? Color.BLACK : Color.WHITE);
            }
        }
        if (bmp != null)
            imageView.setImageBitmap(bmp);
        else
            Log.e("Print Photo error", "the file isn't exists");


        return v;
    }

    /**
     * Returns the status shared by the examined orders, or 3 when they differ: statuses 2, 2, 2
     * give 2, while 2, 4, 2 give 3. An order contributes a reason only when it has a reason id,
     * going to the approved list when its status is 2 and to the rejected list otherwise. Expects
     * at least one order, since the first status is read before the loop.
     */
    private GeneralStatus getGeneralStatus(ArrayList<Orden> orders, ArrayList<Reason> reasons) {
        int status_id;
        int firstStatus;

        firstStatus = orders.get(0).getOrder_status_id();
        status_id = firstStatus;

        ArrayList<String> approved = new ArrayList<>();
        ArrayList<String> rejected = new ArrayList<>();
        int index = 0;
        for (Orden orden : orders) {

            if (orden.getOrder_status_id() != firstStatus)
                status_id = 3;

            // only the first reason matching the order's reason id is taken
            if (orden.getOrder_status_id() == 2 && orden.getReason_id() != null)
                for (Reason reason : reasons) {
                    if (reason.getId() == orden.getReason_id()) {
                        approved.add(reason.getDescription());
                        break;
                    }
                }

            if (orden.getOrder_status_id() != 2 && orden.getReason_id() != null)
                for (Reason reason : reasons) {
                    if (reason.getId() == orden.getReason_id()) {
                        rejected.add(reason.getDescription());
                        break;
                    }
                }
            // Breaks after handling index 5, so, as with the code list, only the first six orders
            // are examined.
            if (index == 5) break;
            index++;
        }

        // Empty lists become null. Since Gson skips null fields by default, the approved_reasons
        // or rejected_reasons key is then left out of the JSON.
        if (approved.size() == 0) approved = null;
        if (rejected.size() == 0) rejected = null;


        return new GeneralStatus(status_id, approved, rejected);

    }

    /**
     * Each order in order_list is written as an object with code and status_id keys.
     */
    private class OrdenQR {
        String code;
        int status_id;

        public OrdenQR(String code, int status_id) {
            this.code = code;
            this.status_id = status_id;
        }
    }

    /**
     * The top-level JSON object of the QR payload.
     */
    public class QRObject {
        String custom_field_1, organization_name;
        ArrayList<OrdenQR> order_list;
        GeneralStatus general_status;

        public QRObject(String custom_field_1, String organization_name, ArrayList<OrdenQR> order_list, GeneralStatus general_status) {
            this.custom_field_1 = custom_field_1;
            this.organization_name = organization_name;
            this.order_list = order_list;
            this.general_status = general_status;
        }
    }

    private class GeneralStatus {
        int status_id;
        ArrayList<String> approved_reasons;
        ArrayList<String> rejected_reasons;

        public GeneralStatus(int status_id, ArrayList<String> approved_reasons, ArrayList<String> rejected_reasons) {
            this.status_id = status_id;
            this.approved_reasons = approved_reasons;
            this.rejected_reasons = rejected_reasons;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

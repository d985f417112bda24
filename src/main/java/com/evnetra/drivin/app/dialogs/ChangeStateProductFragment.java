/*
 * Shows a non-cancelable dialog in which the user sets one product of an order to pending,
 * accepted, partial or rejected, with an optional reason and a delivered quantity. newInstance
 * stores the order, product and listener in fields. Checking a radio button runs processClick,
 * which sets statusSelected, reloads the reasons for that status and the order's supplier and
 * type, and enables or disables Accept. Accept may first open CustomFieldsActivity so that missing
 * custom fields get filled in, and onActivityResult then continues. checkLocation requires a
 * location permission and a last known location before saveProduct validates the quantity.
 * saveProductChanges then writes the product into the order, the session cache, the active address
 * and RemoteProductDao.
 */
package com.evnetra.drivin.app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.CustomFieldsActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.InvoiceHelper;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.ReasonsHelper;
import com.evnetra.drivin.app.utils.RouteUtils;

import java.util.ArrayList;

public class ChangeStateProductFragment extends DialogFragment {

    public static final int KEY_PRODUCTO_PENDIND = 1;
    private Button mButtonAccept, mButtonCancel;
    private EditText mEditText;
    private Spinner mSpinner;
    private TextView mTextView_title,mTextView_total;
    private RadioButton mRadioAccept, mRadioPartial, mRadioPending, mRadioReject;
    private TextView mAcceptTxt, mPartialTxt, mPendingTxt, mRejectTxt;
    private ImageView mImgAccept, mImgPartial, mImgPending, mImgReject;

    /**
     * Reasons for the current status, filtered by the order's supplier and order type. The list is
     * replaced on every status change, and spinner position p maps to index p - 1.
     */
    private ArrayList<Reason> mReasons = new ArrayList<>();
    /**
     * Id of the chosen reason. It is null while the placeholder is selected or when the status has
     * no reasons, and saveProduct copies it to the product.
     */
    private Integer reasonSelected;

    private Orden mOrden;
    private Product mProduct;
    /**
     * Status chosen in the radio group: 1 pending, 2 accepted, 3 partial, 4 rejected. As an int
     * field it starts at 0 until processClick sets it.
     */
    private int statusSelected;
    private onAccept mListener;

    /**
     * Request code for CustomFieldsActivity; onActivityResult only continues the save for this
     * code.
     */
    private int requesCodeCustomFields = 500;

    /**
     * Created in onCreate and passed to LastLocationHelper by checkLocation.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * The order, product and listener are kept only in fields, not in an arguments bundle. A
     * recreated instance therefore has them null, which onCreateDialog checks.
     */
    public static ChangeStateProductFragment newInstance(Orden orden, Product product, onAccept listener) {
        ChangeStateProductFragment fragment = new ChangeStateProductFragment();
        // Not cancelable, so only Cancel or a successful save closes the dialog.
        fragment.setCancelable(false);
        fragment.mOrden = orden;
        fragment.mProduct = product;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // A retained instance keeps the fields set by newInstance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built again after the process was restored, without the order, product and listener
        // that only newInstance sets: the dialog closes instead.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_change_product_status, null);

        mButtonAccept = view.findViewById(R.id.mButtonAccept);
        mButtonCancel = view.findViewById(R.id.mButtonCancel);
        mEditText = view.findViewById(R.id.mEditText);
        mTextView_title = view.findViewById(R.id.mTextView_title);
        mTextView_total = view.findViewById(R.id.mTextView_total);
        // Whole quantities lose their decimal part: 5.0 becomes "5", while 2.5 stays "2.5".
        String inserta = mProduct.getUnits() % 1 == 0 ? String.valueOf((int)mProduct.getUnits()) : String.valueOf(mProduct.getUnits());

        mTextView_total.setText("/"+ inserta );
        mTextView_title.setText(mProduct.getDescription());

        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mButtonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a reason chosen, each custom field of that reason is looked up by id among
                // the active address's custom fields. Any such field with a null value opens
                // CustomFieldsActivity with the reason and the ids of all its fields, and the save
                // stops until onActivityResult. If none is missing, the loop falls through to
                // checkLocation.
                if(reasonSelected != null){

                    for (int i = 0; i<mReasons.size(); i++){
                        Reason reason = mReasons.get(i);
                        if(reason.getId() == reasonSelected && reason.getCustom_fields().size() > 0){

                            for (CustomField customField : reason.getCustom_fields()){

                                int fieldId = customField.getId();

                                Address address = SessionCache.getCache(getActivity()).getActiveAddress();
                                for (CustomField customField1 : address.getCustomFields()){
                                    if(customField1.getId() == fieldId && customField1.getValue() == null){
                                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                                        ArrayList<Integer> ids = new ArrayList<>();
                                        for(CustomField customField2: reason.getCustom_fields()){
                                            ids.add(customField2.getId()) ;
                                        }
                                        intent.putExtra("reason", (Parcelable) reason);
                                        intent.putIntegerArrayListExtra("list", ids);
                                        startActivityForResult(intent, requesCodeCustomFields);
                                        return;
                                    }
                                }

                            }

                        }
                    }



                }else{
                    // With no reason, RouteUtils supplies the ids of custom fields tied to the
                    // chosen status on the active address. A non-empty list opens
                    // CustomFieldsActivity with the status id instead of a reason.
                    ArrayList<Integer> ids = RouteUtils.findRelatedCustomFieldsByStatus(statusSelected, SessionCache.getCache(getActivity()).getActiveAddress(), true);

                    if(ids.size() > 0){
                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                        intent.putExtra("order_status_id", statusSelected);
                        intent.putIntegerArrayListExtra("list", ids);
                        startActivityForResult(intent, requesCodeCustomFields);
                        return;
                    }
                }
                // Reached only when no custom field has to be filled first.
                checkLocation();
            }
        });

        mAcceptTxt = view.findViewById(R.id.txt_accepted);
        mPartialTxt = view.findViewById(R.id.txt_partial);
        mRejectTxt = view.findViewById(R.id.txt_rejected);
        mPendingTxt = view.findViewById(R.id.txt_pending);
        mImgAccept = view.findViewById(R.id.img_accepted);
        mImgPartial = view.findViewById(R.id.img_partial);
        mImgReject = view.findViewById(R.id.img_rejected);
        mImgPending = view.findViewById(R.id.img_pending);
        mRadioAccept = view.findViewById(R.id.radio_accepted);
        mRadioPartial = view.findViewById(R.id.radio_partial);
        mRadioReject = view.findViewById(R.id.radio_rejected);
        mRadioPending = view.findViewById(R.id.radio_pending);
        // Lets a tap on a status's image or label check its radio button. Any id not matched falls
        // to pending.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.img_accepted || id == R.id.txt_accepted){
                    mRadioAccept.setChecked(true);
                }else if(id == R.id.img_partial || id == R.id.txt_partial){
                    mRadioPartial.setChecked(true);
                }else if(id == R.id.img_rejected || id == R.id.txt_rejected){
                    mRadioReject.setChecked(true);
                }else{
                    mRadioPending.setChecked(true);
                }
            }
        };

        mAcceptTxt.setOnClickListener(listener);
        mPartialTxt.setOnClickListener(listener);
        mRejectTxt.setOnClickListener(listener);
        mPendingTxt.setOnClickListener(listener);
        mImgAccept.setOnClickListener(listener);
        mImgPartial.setOnClickListener(listener);
        mImgReject.setOnClickListener(listener);
        mImgPending.setOnClickListener(listener);

        mSpinner = view.findViewById(R.id.spinner_reasons_single);
        // On a first build statusSelected is still 0 here. setDefaultStatus and processClick
        // replace this list once a radio button is checked.
        mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
        // INVISIBLE hides the spinner but keeps its space in the layout.
        if(mReasons.size() == 0)
            mSpinner.setVisibility(View.INVISIBLE);
        mSpinner.setAdapter(getAdapterForSpinner(mReasons));

        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                processClick(checkedId);
            }
        });

        // Must run after the radio listener is attached: checking a radio button here calls
        // processClick, which sets statusSelected before setDefaultStatus reloads the reasons.
        setDefaultStatus();

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position  != 0){
                    setButtonAcceptEnabled(true);
                    // Position 0 is the "choose reason" placeholder, so position p maps to
                    // mReasons.get(p - 1). Picking the placeholder clears the reason and disables
                    // Accept again, unless the status has no reasons.
                    reasonSelected = mReasons.get(position-1).getId();
                }else{
                    // The placeholder leaves Accept enabled only when the status has no reasons,
                    // so a reason is required whenever any exist.
                    setButtonAcceptEnabled(mReasons.size() == 0);
                    reasonSelected = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSpinner.setVisibility(View.VISIBLE);
            }
        });
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Applies the dialog's background drawable to the window of the dialog just created.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        return dialog;
    }

    /**
     * Changes the button's background along with its enabled state: green when usable, light grey
     * when not.
     */
    private void setButtonAcceptEnabled(boolean isEnabled){
        if(isEnabled){
            mButtonAccept.setEnabled(true);
            mButtonAccept.setBackgroundResource(R.drawable.roundcorner_green);
        }else{
            mButtonAccept.setEnabled(false);
            mButtonAccept.setBackgroundResource(R.color.light_grey);
        }
    }

    /**
     * Preselects the radio button for the product's stored status, which runs processClick. A
     * status outside 1 to 4 checks nothing and leaves statusSelected unchanged. The stored reason
     * is then found in the reloaded list. For example, reasons with ids [7, 9] and stored reason 9
     * give spinner position 2, and no match gives 0, the placeholder.
     */
    private void setDefaultStatus(){
        switch (mProduct.getStatus_id()){
            case 1: //pending
                mRadioPending.setChecked(true);
                break;
            case 2: //accepted
                mRadioAccept.setChecked(true);
                break;
            case 3: //partial
                mRadioPartial.setChecked(true);
                break;
            case 4: //rejected
                mRadioReject.setChecked(true);
                break;
        }

        mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
        int selectedPosition = 0;
        if(mProduct.getReasonId() != null){
            mSpinner.setVisibility(View.VISIBLE);
            for(int x=0; x < mReasons.size(); x++){
                if(mReasons.get(x).getId() == mProduct.getReasonId()){
                    selectedPosition = x + 1; // + 1 el index 0 es para escoger Razon
                }
            }
        }

        // Overwrites the text processClick just set with the product's delivered units, formatted
        // as in the total: 3.0 shows as "3".
        String inserta = mProduct.getDelivered_units() % 1 == 0 ? String.valueOf((int)mProduct.getDelivered_units()) : String.valueOf(mProduct.getDelivered_units());

        mEditText.setText(inserta);
        mSpinner.setSelection(selectedPosition);

    }

    /**
     * Builds a new item list for the order, in which the entry whose id equals mProduct's is
     * replaced by mProduct. Every original entry with status 0 is set to 1 in place. If the order
     * is an invoice, its amount is recalculated from the new list, rounded by the app setting. The
     * order then goes to the session cache, the active address takes the cached order list and is
     * flagged for update, and RemoteProductDao updates the products by order.
     */
    public void saveProductChanges(){
        ArrayList<Product> productos = mOrden.getProductos();
        ArrayList<Product> saveProducts = new ArrayList<>();
        for (int i = 0; i < productos.size(); i++) {

            // status 0 se trata como pendiente
            if(productos.get(i).getStatus_id() == 0 )productos.get(i).setStatus_id(1);


            // Products are matched by id, so mProduct takes the place of its stored copy in the
            // saved list.
            if(productos.get(i).getId() == mProduct.getId()){
                saveProducts.add(mProduct);
            }else{
                saveProducts.add(productos.get(i));
            }

        }

        // En caso de ser factura, reasignamos el valor de la misma
        if(InvoiceHelper.isInvoice(mOrden)){
            int roundUpTo = SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice();
            InvoiceHelper.setAmountValueByProducts(mOrden, saveProducts, roundUpTo);
        }

        mOrden.setItems(saveProducts);
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        sessionCache.setActiveOrden(mOrden);
        sessionCache.updateOrderList(mOrden);

        Address address = sessionCache.getActiveAddress();
        // Replaces the address's orders with the whole cached list, which updateOrderList has just
        // changed to include this order.
        address.setOrders(sessionCache.getOrdenList());
        address.setShouldUpdate(true);

        // actualiza el estado de los productos de la orden
        RemoteProductDao remoteProductDao = new RemoteProductDao(getActivity(), null);
        AppSettings appSettings = SessionCache.getCache(getActivity()).getAppSettings();
        // Passes the setting that allows closing with pending products.
        remoteProductDao.updateByOrder(mOrden, appSettings.ismAllowCloseWithPending());

    }

    /**
     * Saving needs either fine or coarse location permission. Without both, the method returns and
     * nothing is saved, while the dialog stays open.
     */
    private void checkLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The location's value is not read, only whether it is null. A null location shows a GPS
        // warning dialog and saves nothing, while any location continues to saveProduct.
        LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, (Location location) -> {
            if(location != null){
                saveProduct();
            }else{
                MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                        getString(R.string.unable_gps_info), null, true);

                dialogFragment.show(getFragmentManager(), "error_gps");
            }
        });
    }

    /**
     * Reads the quantity field: an empty or unparseable text counts as 0. Accepted stores the
     * number as typed. Rejected and pending store 0. Partial must be above 0 and below the
     * product's units: with 10 units, 4 is stored, while 10 or 0 show a toast and return without
     * saving. Any other status leaves the delivered units unchanged.
     */
    public void saveProduct() {

        double m = 0;
        try {
            m = !mEditText.getText().toString().trim().equals("") ?
                    Double.parseDouble(mEditText.getText().toString().trim()) : 0;
        } catch (Exception e){
            m = 0;
            e.printStackTrace();
        }

        switch (statusSelected) {
            case 2: // accepted
                mProduct.setDelivered_units(m);
                break;
            case 4: // rejected
                m = 0;
                mProduct.setDelivered_units(m);
                break;
            case 3: // partial
                if (m != 0) {
                    // Strictly below, because entering all the units would be a full delivery, not
                    // a partial one.
                    if (m < mProduct.getUnits())
                        mProduct.setDelivered_units(m);
                    else {
                        Toast.makeText(getActivity(), "Debe ingresar una cantidad valida menor al total de unidades disponibles", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(getActivity(), "Debe ingresar una cantidad mayor a 0", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 1: // pending
                m = 0;
                mProduct.setDelivered_units(m);
                break;
        }

        // Status and reason are written only after the quantity check passes. The listener is
        // notified after saveProductChanges has stored the data, and only then does the dialog
        // close.
        mProduct.setStatus_id(statusSelected);
        mProduct.setReasonId(reasonSelected);

        // guarda el cambio de estado en el producto
        saveProductChanges();
        Toast.makeText(getActivity(), getString(R.string.product_save_product), Toast.LENGTH_SHORT).show();
        mListener.acceptDialog();
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface onAccept {
        void acceptDialog();
    }

    /**
     * Each status sets the quantity field differently. Accepted fills in the full units, as
     * String.valueOf gives them (5.0 becomes "5.0"), and the field is editable only if the app
     * setting allows it. Partial clears the field for input. Rejected and pending lock it at "0".
     * When the new status has reasons, the spinner gets a fresh adapter and Accept stays disabled
     * until a reason is picked. When it has none, the reason is cleared, the spinner is hidden and
     * Accept is enabled.
     */
    public void processClick(int id) {
        switch (id) {
            case R.id.radio_accepted:
                statusSelected = 2;
                if(SessionCache.getCache(getActivity()).getAppSettings().ismAllowEditAccepted()){
                    mEditText.setEnabled(true);
                }else{
                    mEditText.setEnabled(false);
                }
                mEditText.setText(String.valueOf(mProduct.getUnits()));
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if(mReasons.size() == 0){
                    reasonSelected = null;
                    setButtonAcceptEnabled(true);
                    mSpinner.setVisibility(View.INVISIBLE);
                }else{
                    setButtonAcceptEnabled(false);
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.radio_rejected:
                statusSelected = 4;
                mEditText.setEnabled(false);
                mEditText.setText("0");
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if(mReasons.size() == 0){
                    setButtonAcceptEnabled(true);
                    reasonSelected = null;
                    mSpinner.setVisibility(View.INVISIBLE);
                }else{
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    setButtonAcceptEnabled(false);
                }
                break;
            case R.id.radio_partial:
                statusSelected = 3;
                mEditText.setEnabled(true);
                mEditText.setText("");
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if(mReasons.size() == 0){
                    setButtonAcceptEnabled(true);
                    reasonSelected = null;
                    mSpinner.setVisibility(View.INVISIBLE);
                }else{
                    setButtonAcceptEnabled(false);
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.radio_pending:
                statusSelected = 1;
                mEditText.setEnabled(false);
                mEditText.setText("0");
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), statusSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if(mReasons.size() == 0){
                    setButtonAcceptEnabled(true);
                    reasonSelected = null;
                    mSpinner.setVisibility(View.INVISIBLE);
                }else{
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    setButtonAcceptEnabled(false);
                }
                break;
        }
    }

    /**
     * Builds the spinner entries: the choose-reason placeholder at index 0, followed by each
     * reason's description from mReasons. A null list is replaced by an empty one first, leaving
     * only the placeholder.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<Reason> reasonsFilters) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.choose_reason));
        if (mReasons == null) mReasons = new ArrayList<>();
        for (int x = 0; x < mReasons.size(); x++) {
            arrayList.add(mReasons.get(x).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_selected_item, arrayList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result continues the save. A cancelled CustomFieldsActivity leaves the
        // dialog open with nothing saved.
        if (requestCode == requesCodeCustomFields && resultCode == Activity.RESULT_OK) {
             checkLocation();
        }
    }
}

/*
 * Shows the products of one order at the active address and lets the driver set their delivery
 * state one at a time, accept or reject them all with an optional reason, approve them by scanned
 * codes, or, for tank orders, run a liter-count and printing flow. The order comes from the
 * fragment arguments and is then kept in SessionCache as the active order; dialogs and helpers
 * write to that cache, and refreshProductList reloads mOrden and the shared mProductList from it.
 * Bulk changes pass a location check, then changeStatusIdProducts and saveOrder, which persists
 * the order and finishes the host activity. Results from scanners, custom-field forms and the
 * printer come back through onActivityResult, matched by request code and by fields such as
 * spinnerPosition, status_id and sitrack_ids that are set before each launch.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.VisitType;
import com.evnetra.drivin.app.activities.CustomFieldsActivity;
import com.evnetra.drivin.app.activities.MassiveScanToApproveActivity;
import com.evnetra.drivin.app.activities.PrinterActivity;
import com.evnetra.drivin.app.adapters.ProductsAdapter;
import com.evnetra.drivin.app.dialogs.ChangeStateProductFragment;
import com.evnetra.drivin.app.dialogs.ChangeStateProductLipigasFragment;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.NewChangeStateOrderFragment;
import com.evnetra.drivin.app.dialogs.SelectReasonDialogFragment;
import com.evnetra.drivin.app.dialogs.SitrackLiterCount;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.InvoiceHelper;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.ReasonsHelper;
import com.evnetra.drivin.app.utils.RouteUtils;
import com.evnetra.drivin.app.utils.ScanToApproveHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also acts as the adapter's row listener, so tapping a product opens either the standard or the
 * tank state dialog, depending on how the adapter calls back.
 */
public class ProductsFragment extends Fragment
        implements
        ProductsAdapter.ProductoSelectedListener {



    /**
     * Used as the log tag.
     */
    public static final String TAG = "fragment_products";
    /**
     * Argument and extra key for the Orden parcelable, read in onCreate and sent again to
     * PrinterActivity.
     */
    public static final String KEY_ORDEN = "orden";
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_ORDER = "order";
    /**
     * Extra key for the liter volume chosen from the liter-count dialog; it holds null when none
     * was chosen.
     */
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_ORDER_STATUS_ID = "order_status_id";
    /**
     * Extra key for the ids of the liter-count records chosen for this order.
     */
    public static final String KEY_SITRACK_IDS ="sitrack" ;

    /* ESTADOS DE LOS PRODUCTOS */

    public static final int KEY_PRODUCTO_PENDIND = 1;
    /**
     * Status ids 1 to 4 are written both to each product and to the order itself in
     * changeStatusIdProducts, and they also select the reason lists and custom fields in
     * ReasonsHelper and RouteUtils.
     */
    public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCTO_FULL_REJECTED = 4;


    /**
     * Ids of the chosen liter-count records. Set when the status dialog is accepted and later
     * stored on the order's billing information when the printer result returns.
     */
    private ArrayList<Integer> sitrack_ids;
    /**
     * Points at the order's product list and backs the adapter. refreshProductList refills it in
     * place, so the adapter keeps seeing the same list object.
     */
    private ArrayList<Product> mProductList;
    /**
     * Reasons shown in the spinner, rebuilt by each accept or reject click. spinnerPosition
     * indexes into this list.
     */
    private ArrayList<Reason> mReasons;
    private TextView mRejectButton, mAcceptButton;
    private ProductsAdapter mAdapterProduct;
    private RelativeLayout layout_products_view_price;
    private TextView mTextView_price, mTextView_total_text;
    private Button mSaveProductLayout,mButton_print;
    private TextView textViewCol1,textViewCol2,textViewCol3,textViewTitle,textViewDescription;
    private ListView mListProductos;
    /**
     * Request codes for the single-code camera scan and for the bulk scan activity. 601 is also
     * used as the camera permission request code.
     */
    private static final int REQUESTCODE_SCAN_TO_APPROVE = 601;
    private static final int REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE = 603;
    /**
     * Records which scan started the zxing scanner, so the scan result is only turned into an
     * approval when it came from the single-code scan.
     */
    private int request_code_scan_for_result;
    /**
     * True when VisitType.isLipigas reports the order. It switches the screen to the tank layout
     * and the liter-count print flow.
     */
    private boolean typeLipigas;
    private CustomProgressDialog customProgressDialog;
    /**
     * Zero-based index into mReasons of the chosen reason, with the spinner's prompt row already
     * removed. Null means no reason.
     */
    private Integer spinnerPosition;
    /**
     * Order status chosen in NewChangeStateOrderFragment. When the printer returns, it is applied
     * to every product.
     */
    private int status_id;
    /**
     * Request codes for the custom-field form opened for a chosen reason (500), for accept-all
     * (501) and for reject-all (502). Each RESULT_OK resumes the matching bulk action.
     */
    private int requesCodeCustomFields = 500;
    private int requesCodeCustomFieldsAcceptAll = 501;
    private int requesCodeCustomFieldsRejectAll = 502;


    protected boolean onCreateViewCalled = false;
    /**
     * True after the accept-all button and false after reject-all. It tells callMassiveAction
     * which bulk action a spinner choice belongs to.
     */
    private boolean mUsingApproved = false;

    private Orden mOrden;
    private Address mAddress;
    private Vehicle mVehicle;
    private View layoutScanToApprove;
    private SearchView searchView;
    private EditText editTextScanCode;
    private ImageButton imageButtonAdd,imageButtonCam;
    /**
     * Price format with two decimals. refreshPrice may replace it with a whole-number format, and
     * the replacement stays for later calls.
     */
    DecimalFormat df = new DecimalFormat("#,###.00");

    private FusedLocationProviderClient mFusedLocationProviderClient;



    public ProductsFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SessionCache mCache = SessionCache.getCache(getActivity());
        customProgressDialog = new CustomProgressDialog();
        mReasons = new ArrayList<>();
        Bundle args = getArguments();
        mOrden = args.getParcelable(KEY_ORDEN);
        mAddress = mCache.getActiveAddress();
        mVehicle = args.getParcelable(KEY_VEHICLE);
        // The list held here is the same object the adapter is built with in onCreateView.
        mProductList = mOrden.getProductos();
        Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        if(VisitType.isLipigas(mOrden))
            typeLipigas = true;

        // Writes the address just read back to the cache as the active address.
        SessionCache.getCache(getActivity()).setActiveAddress(mAddress);

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        onCreateViewCalled = true;
        View root = inflater.inflate(R.layout.fragment_products, container, false);





        TextView mTextView_title_address = root.findViewById(R.id.ordernes_text_title_address);
        TextView txt_license_plate = root.findViewById(R.id.txt_license_plate);
        mTextView_title_address.setText(mAddress.getAddress_1());
        txt_license_plate.setText(mVehicle.getLicensePlate());

        searchView = root.findViewById(R.id.searchView);

        mSaveProductLayout =  root.findViewById(R.id.layout_save_product);
        mTextView_price = root.findViewById(R.id.mTextView_price);
        mTextView_total_text = root.findViewById(R.id.mTextView_total_text);


        textViewCol1 = root.findViewById(R.id.textViewCol1);
        textViewCol2 = root.findViewById(R.id.textViewCol2);
        textViewCol3 = root.findViewById(R.id.textViewCol3);
        textViewTitle = root.findViewById(R.id.textViewTitle);
        textViewDescription= root.findViewById(R.id.textViewDescription);


        layout_products_view_price = root.findViewById(R.id.layout_products_view_price);
        mButton_print = root.findViewById(R.id.mButton_print);

        layoutScanToApprove = root.findViewById(R.id.layoutScanToApprove);
        editTextScanCode = root.findViewById(R.id.editTextScanCode);
        imageButtonAdd = root.findViewById(R.id.imageButtonAdd);
        imageButtonCam = root.findViewById(R.id.imageButtonCam);

        // The price area opens the payment picker only when the order's payment condition is
        // exactly "Documento". Any other value shows a warning toast.
        layout_products_view_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String paymentCondition = InvoiceHelper.findPaymentCondition(mOrden);
                if (paymentCondition.equals("Documento"))
                    openPopUpWindow(view);
                else
                    Toast.makeText(getActivity(), R.string.payment_condition_warning, Toast.LENGTH_LONG).show();

            }
        });


        mListProductos = root.findViewById(R.id.list);

        // The adapter receives every cached reason, not only the filtered mReasons list.
        ArrayList<Reason> mReasonsRemotes = SessionCache.getCache(getActivity()).getAll_reasons();

        mAdapterProduct = new ProductsAdapter(getActivity(), mProductList,typeLipigas,mReasonsRemotes);
        mAdapterProduct.setListener(this);
        mListProductos.setAdapter(mAdapterProduct);
        mRejectButton = root.findViewById(R.id.products_button_reject);
        mAcceptButton = root.findViewById(R.id.products_button_accept);
        final Spinner spinner = root.findViewById(R.id.planets_spinner);
        // The spinner is the step where a reason is chosen after an accept-all or reject-all click
        // that found reasons; mUsingApproved tells which of the two it belongs to.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 is the "choose reason" prompt added by getAdapterForReasons, which the
                // spinner also reports when a new adapter is set, so it is ignored.
                if (position == 0)
                    return;


                    // Converts the spinner row into an mReasons index. Example: row 3 selects
                    // mReasons.get(2).
                    int position_clean = position - 1;
                    Reason reason_seleccionada = mReasons.get(position_clean);

                    // A custom-field form is needed only when one of the reason's fields also
                    // exists on the active address with a null value. Fields the address lacks, or
                    // ones it already has a value for, do not trigger it.
                    if (reason_seleccionada.getCustom_fields().size() > 0) {

                        for (CustomField mCustomField_reason : reason_seleccionada.getCustom_fields()) {

                            int id_custom_field = mCustomField_reason.getId();

                            for (CustomField mCustomField_address : SessionCache.getCache(getActivity()).getActiveAddress().getCustomFields()) {
                                if (mCustomField_address.getId() == id_custom_field) {
                                    if (mCustomField_address.getValue() == null) {

                                        // The form receives the ids of all the reason's custom
                                        // fields, not only the empty one that triggered it.
                                        ArrayList<Integer> custom_fields_ids = new ArrayList<>();
                                        for (CustomField mCustomField_ : reason_seleccionada.getCustom_fields()) {
                                            custom_fields_ids.add(mCustomField_.getId());
                                        }

                                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                                        intent.putExtra("reason", (Parcelable) reason_seleccionada);
                                        intent.putIntegerArrayListExtra("list", custom_fields_ids);
                                        startActivityForResult(intent, requesCodeCustomFields);

                                        // Saved so that onActivityResult for
                                        // requesCodeCustomFields can finish the same bulk action
                                        // with this reason once the form returns RESULT_OK. The
                                        // return stops the action from running before the form is
                                        // filled.
                                        spinnerPosition = position_clean;

                                        return;
                                    }

                                }
                            }
                        }


                    }
                    // Reached when the reason has no custom fields, or when none of them are still
                    // empty on the address.
                    callMassiveAction(position_clean);




            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spinner.setAdapter(getAdapterForReasons(mReasons));

        mRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsingApproved = false;

                // Reasons for full rejection that match this order's supplier and order type. When
                // there are any, the choice goes through the spinner; otherwise related custom
                // fields are checked, and if there are none the products are rejected with no
                // reason.
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCTO_FULL_REJECTED,mOrden.getSupplier_id(),mOrden.getOrderTypeId());



                if (mReasons.size() != 0) {
                    spinner.setAdapter(getAdapterForReasons(mReasons));
                    // Opening the spinner programmatically lets the reason pick lead into
                    // onItemSelected.
                    spinner.performClick();
                } else {
                    ArrayList<Integer> custom_fields_reason_ids_found = RouteUtils.findRelatedCustomFieldsByStatus(KEY_PRODUCTO_FULL_REJECTED, SessionCache.getCache(getActivity()).getActiveAddress(),true);
                    if (custom_fields_reason_ids_found.size() > 0) {
                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);

                        intent.putExtra(KEY_ORDER_STATUS_ID, KEY_PRODUCTO_FULL_REJECTED);
                        intent.putIntegerArrayListExtra("list", custom_fields_reason_ids_found);
                        startActivityForResult(intent, requesCodeCustomFieldsRejectAll);

                    } else {

                        // -1 makes rejectAllProducts clear spinnerPosition, so no reason id is
                        // written.
                        rejectAllProducts(-1);
                    }

                }
            }
        });



        // Mirrors the reject flow, but with full-acceptance reasons, the accept-all request code
        // and acceptAllProducts.
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsingApproved = true;
                // order_type_ids is built here but not passed on; the reason lookup uses the
                // single order type id.
                ArrayList<Integer>  order_type_ids = new ArrayList<>();
                order_type_ids.add(mOrden.getOrderTypeId());
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCTO_FULL_ACCEPTED,mOrden.getSupplier_id(),mOrden.getOrderTypeId());
                if (mReasons.size() != 0) {
                    spinner.setAdapter(getAdapterForReasons(mReasons));
                    spinner.performClick();
                } else {

                    ArrayList<Integer> custom_fields_reason_ids_found = RouteUtils.findRelatedCustomFieldsByStatus(KEY_PRODUCTO_FULL_ACCEPTED, SessionCache.getCache(getActivity()).getActiveAddress(),true);
                    if (custom_fields_reason_ids_found.size() > 0) {
                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);

                        intent.putExtra(KEY_ORDER_STATUS_ID, KEY_PRODUCTO_FULL_ACCEPTED);
                        intent.putIntegerArrayListExtra("list", custom_fields_reason_ids_found);
                        startActivityForResult(intent, requesCodeCustomFieldsAcceptAll);

                    } else {

                        acceptAllProducts(-1);
                    }
                }
            }
        });

        mSaveProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save path checks location first; saveOrder then persists the products as
                // they stand and closes the screen.
                checkLocation();
            }
        });
        // Runs after the list view is found, because it changes the list's layout params.
        setListSize();

        mButton_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Printing needs either location permission and a last known location. If neither
                // permission is granted, the click does nothing.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, result -> {
                        if (result != null) {
                            // A non-null last location starts the liter-count lookup, which leads
                            // to the printer.
                            obtainSitrackInfo();
                        } else {

                            MessageDialogFragment warningDialog = MessageDialogFragment
                                    .newInstance(getString(R.string.dialog_title_warning),
                                            getString(R.string.unable_gps_info), null, true);
                            warningDialog.show(getFragmentManager(), "error_gps");

                        }

                    });


                }

            }
        });


        // Tank orders get their own headers and the print button, while the accept and save
        // controls are hidden.
        if (typeLipigas)
            setViewForLipigas();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to the SearchView's default behavior;
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filtering goes through the adapter's Filter, so it runs on each keystroke,
                // including when the text is cleared.
                filterProductList(newText);

                return true;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field on a click anywhere on the view, not just on its icon.
                searchView.setIconified(false);
            }
        });

        setListenersForLayoutScanToApprove();

        return root;
    }

    private void setListenersForLayoutScanToApprove() {
        // The scan bar is shown only when the app setting allow_scan_order is 1; any other value
        // hides it.
        int allow_scan_order = SessionCache.getCache(getActivity()).getAppSettings().getAllow_scan_order();

        if (allow_scan_order == 1)
            layoutScanToApprove.setVisibility(View.VISIBLE);
        else
            layoutScanToApprove.setVisibility(View.GONE);

        editTextScanCode.setOnKeyListener(new View.OnKeyListener() {
                                              @Override
                                              public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                  // Only the ENTER key-down event is handled; the
                                                  // matching key-up still returns false.
                                                  if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                                          (keyCode == KeyEvent.KEYCODE_ENTER)) {

                                                      // The Enter path sends the lowercased text
                                                      // untrimmed, while the add button sends it trimmed
                                                      // with its case unchanged.
                                                      if (!editTextScanCode.getText().toString().trim().isEmpty())
                                                          validateExistingCodeToApprove(editTextScanCode.getText().toString().toLowerCase());
                                                      return true;
                                                  }
                                                  return false;
                                              }
                                          }
        );


        imageButtonCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without camera permission this only asks for it and returns, so the user has to
                // tap again once it is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUESTCODE_SCAN_TO_APPROVE);
                    return;
                }

                // Reasons are looked up with supplier 0 and order types 1 and 2. Only when both
                // lists are empty does the bulk scan activity open; otherwise a single code is
                // scanned so a reason can be chosen for it.
                ArrayList<Reason> reasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCTO_FULL_ACCEPTED, 0, 1);
                ArrayList<Reason> reasons2 = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCTO_FULL_ACCEPTED, 0, 2);

                if (reasons.size() == 0 && reasons2.size() == 0) {

                    Intent intent = new Intent(getActivity(), MassiveScanToApproveActivity.class);
                    intent.putExtra("inside_order",true);

                    // The bulk scan activity reads the order from the session cache, so the order
                    // is stored there before the launch.
                    SessionCache.getCache(getActivity()).setActiveOrden(mOrden);

                    startActivityForResult(intent, REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE);

                    return;
                }
                // Must be set before initiateScan, because onActivityResult checks it to decide
                // whether to approve the scanned code.
                request_code_scan_for_result = REQUESTCODE_SCAN_TO_APPROVE;

                IntentIntegrator.forSupportFragment(ProductsFragment.this).initiateScan();

            }
        });

        imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (editTextScanCode.getText().toString().trim().isEmpty())
                    return;

                validateExistingCodeToApprove(editTextScanCode.getText().toString().trim());
            }
        });

    }

    /**
     * Looks up a code among the order's items through ScanToApproveHelper. A null found means the
     * code is not in the order, false means it was already saved, and true means it can be
     * approved now.
     */
    private void validateExistingCodeToApprove(final String code) {

        ScanToApproveHelper.findBycodeInsideOrder(code, getActivity(),mOrden, new ScanToApproveHelper.OnScanHelperListener() {
            @Override
            public void onFound(Boolean found,Orden orden) {

                if (found != null)
                    if (found) {

                        editTextScanCode.setText("");

                        Toast.makeText(getActivity(), getString(R.string.found), Toast.LENGTH_SHORT).show();

                        // Reasons are chosen with the supplier and order type of the order
                        // returned by the lookup. This local list shadows the mReasons field, so
                        // the spinner state is left alone.
                        ArrayList<Reason> mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCTO_FULL_ACCEPTED,orden.getSupplier_id(),orden.getOrderTypeId());

                        if (mReasons.size() > 0) {
                            SelectReasonDialogFragment.newInstance(mReasons, new SelectReasonDialogFragment.OnReasonDialogListener() {
                                @Override
                                public void onReason(Reason reason) {
                                    // The approval is written against mOrden with the chosen
                                    // reason id; onResume then reloads the order from the cache
                                    // and redraws the list and price.
                                    ScanToApproveHelper.findAndUpdateBycodeInsideOrder(code, getActivity(),mOrden, reason.getId());

                                    onResume();
                                }
                            }).show(getFragmentManager(), "reasons_dialog");
                        } else {
                            // With no reasons configured, the item is approved with a null reason.
                            ScanToApproveHelper.findAndUpdateBycodeInsideOrder(code, getActivity(),mOrden, null);

                            onResume();
                        }

                    } else {
                        Toast.makeText(getActivity(), code + " " + getString(R.string.code_already_saved), Toast.LENGTH_SHORT).show();
                    } else
                    Toast.makeText(getActivity(), code + " " + getString(R.string.not_found), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * position is an mReasons index, stored as spinnerPosition by the accept or reject method it
     * calls.
     */
    private void callMassiveAction(int position) {
        if (!mUsingApproved)
            rejectAllProducts(position);
        else
            acceptAllProducts(position);
    }

    private void filterProductList(String string){
        mAdapterProduct.getFilter().filter(string);
    }

    /**
     * Tank layout: accept and save are hidden so tank orders finish through the print flow, and
     * the header and three columns are relabeled for tank, start percentage and end percentage,
     * with the order description shown.
     */
    private void setViewForLipigas() {
        mAcceptButton.setVisibility(View.INVISIBLE);
        mSaveProductLayout.setVisibility(View.GONE);
        mButton_print.setVisibility(View.VISIBLE);
        textViewDescription.setVisibility(View.VISIBLE);

        textViewTitle.setText("Estanques");
        textViewCol1.setText("Estanque");
        textViewCol2.setText("% Inicial");
        textViewCol3.setText("% Final");

        textViewDescription.setText(mOrden.getDescription());

    }

    /**
     * Opens a dialog with one option, cash. Choosing it switches the order's payment condition
     * through InvoiceHelper and recomputes the price shown.
     */
    private void openPopUpWindow(View container) {

        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.cash));

        final Context context = getActivity();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.select_payment_condition);


        ListView listView = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final TextView tv = (TextView) super.getView(position, convertView, parent);
                // Each row is restyled as it is drawn: black, centered text with 5-pixel margins.
                tv.setTextColor(getResources().getColor(R.color.black_color));

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 5, 5, 5);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(param);

                // The gray selector background is set only on recycled row views.
                if (convertView != null) {
                    convertView.setBackgroundResource(R.drawable.box_gray_selector);
                }

                return tv;

            }


        };
        listView.setAdapter(adapter);
        builder.setView(listView);
        builder.setNegativeButton(R.string.cancel, null);

        final android.app.AlertDialog dialog = builder.create();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is not used, because the list has only one option.
                InvoiceHelper.changePaymentCondition(mOrden);
                Toast.makeText(context, getString(R.string.cash), Toast.LENGTH_LONG).show();
                refreshPrice(mOrden.getProductos());
                dialog.dismiss();

            }
        });

        dialog.show();

    }




    @Override
    public void onResume() {
        super.onResume();
        // The field is replaced with the cached active order whenever it is already set;
        // refreshProductList then reads the cache again anyway.
        if(mOrden != null){
            mOrden = SessionCache.getCache(getActivity()).getActiveOrden();
        }
        refreshProductList();


    }

    /**
     * On screens 800 pixels tall or less, the product list is fixed at 130 pixels high. Example: a
     * 1920-pixel-tall screen keeps the layout's height.
     */
    private void setListSize() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        if (height <= 800) {
            mListProductos.getLayoutParams().height = 130;
        }
    }


    /**
     * Builds the spinner rows as the prompt followed by each reason's description. Row n maps to
     * reason n-1, the offset undone in onItemSelected. The rows come from the mReasons field.
     */
    public ArrayAdapter<String> getAdapterForReasons(final ArrayList<Reason> reasons) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.add(getString(R.string.choose_reason));
        for (int i = 0; i < mReasons.size(); i++) {
            stringArrayList.add(mReasons.get(i).getDescription());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, stringArrayList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return adapter;
    }








    /**
     * Shows the price area only for invoice orders. The total comes from InvoiceHelper through a
     * callback.
     */
    public void refreshPrice(ArrayList<Product> productos) {

        if (InvoiceHelper.isInvoice(mOrden)) {

            int round_invoice = SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice();

            // A round_invoice setting of 0 switches to whole numbers. Example: 1234.56 shows as
            // "$1,234.56" with two decimals or "$1,235" once rounded.
            if(round_invoice == 0)
                df = new DecimalFormat("#,###");

            layout_products_view_price.setVisibility(View.VISIBLE);
            InvoiceHelper.getAmountsByProductList(mOrden, productos, new InvoiceHelper.OnInvoiceHelperForProductsListener() {
                @Override
                public void onAmounts(double monto, String text) {
                    // A zero amount shows "-" instead of "$.00".
                    String total = monto == 0 ? "-" : "" + "$" + df.format(monto);
                    mTextView_price.setText(total);
                    mTextView_total_text.setText(text);
                }
            });

        } else {
            layout_products_view_price.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProductoSelected(Product mProduct) {
        ChangeStateProductFragment mFragment = ChangeStateProductFragment.newInstance(mOrden, mProduct, new ChangeStateProductFragment.onAccept() {
            @Override
            public void acceptDialog() {
                refreshProductList();
            }
        });
        mFragment.show(getFragmentManager(),"change_state_product");

    }

    @Override
    public void onProductoSelectedLipigas(Product mProduct) {
        ChangeStateProductLipigasFragment mFragment = ChangeStateProductLipigasFragment.newInstance(mOrden, mProduct, new ChangeStateProductLipigasFragment.OnAccept() {
            @Override
            public void acceptDialog() {
                refreshProductList();
            }
        });
        mFragment.show(getFragmentManager(),"change_state_product");
    }



    /**
     * Reloads the active order from the cache and refills mProductList in place, so the adapter
     * keeps the list it was built with, then recomputes the price from the new products.
     */
    private void refreshProductList() {
        mOrden = SessionCache.getCache(getActivity()).getActiveOrden();
        mProductList.clear();
        mProductList.addAll(mOrden.getProductos());
        mAdapterProduct.notifyDataSetChanged();
        refreshPrice(mOrden.getProductos());
    }






    /**
     * Saves only when a location permission is granted and a last location is available. Otherwise
     * it shows a GPS warning, or does nothing when neither permission is granted.
     */
    private void checkLocation() {

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, result -> {
                if (result != null) {
                    saveOrder();
                } else {

                    MessageDialogFragment warningDialog = MessageDialogFragment
                            .newInstance(getString(R.string.dialog_title_warning),
                                    getString(R.string.unable_gps_info), null, true);
                    warningDialog.show(getFragmentManager(), "error_gps");

                }

            });


        }
    }


    /**
     * Applies one status to every product in the order and the order itself, stores the result in
     * the session cache, and saves, which also finishes the host activity.
     */
    private void changeStatusIdProducts(int status_id) {
        ArrayList<Product> productos = mOrden.getProductos();
        for (int i = 0; i < productos.size(); i++) {
            Product product = productos.get(i);
            product.setStatus_id(status_id);
            // Full rejection sets delivered units to 0. The reason comes from mReasons at
            // spinnerPosition when both are present; otherwise the reason id is cleared.
            if(status_id ==  KEY_PRODUCTO_FULL_REJECTED){
                product.setDelivered_units(0);
                if(mReasons.size() > 0 && spinnerPosition != null)
                    product.setReasonId(mReasons.get(spinnerPosition).getId());
                else
                    product.setReasonId(null);
            }
            else if(status_id ==  KEY_PRODUCTO_FULL_ACCEPTED){
                // Full acceptance sets delivered units equal to ordered units, with the same
                // reason rule.
                product.setDelivered_units(product.getUnits());
                if(mReasons.size() > 0 && spinnerPosition != null && spinnerPosition != -1)
                    product.setReasonId(mReasons.get(spinnerPosition).getId());
                else
                    product.setReasonId(null);
            }
        }
        mOrden.setItems(productos);

        // The order-level reason follows the same spinnerPosition rule as the products.
        if(mReasons != null && spinnerPosition != null && spinnerPosition != -1 && mReasons.size()>0)
            mOrden.setReason_id(mReasons.get(spinnerPosition).getId());
        else
            mOrden.setReason_id(null);

        mOrden.setOrder_status_id(status_id);


        // For invoice orders, the amounts are recomputed from the updated products with the app's
        // rounding setting before the order is cached and saved.
        if (InvoiceHelper.isInvoice(mOrden)) {
            InvoiceHelper.setAmountValueByProducts(mOrden, mOrden.getProductos(),SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice());
        }

        SessionCache.getCache(getActivity()).setActiveOrden(mOrden);

        saveOrder();
        refreshProductList();
    }

    /**
     * -1 means no reason was chosen and clears spinnerPosition. Any other value is kept as the
     * mReasons index used in changeStatusIdProducts.
     */
    private void rejectAllProducts(int position) {
        if (position != -1) spinnerPosition = position;
        else spinnerPosition = null;
        checkLocationAllProducts(KEY_PRODUCTO_FULL_REJECTED);
    }

    private void acceptAllProducts(int position) {
        if (position != -1) spinnerPosition = position;
        else spinnerPosition = null;
        checkLocationAllProducts(KEY_PRODUCTO_FULL_ACCEPTED);
    }

    /**
     * Sends the whole order to RemoteProductDao along with whether the settings allow closing with
     * pending products, then finishes the host activity, so every caller leaves this screen.
     */
    public void saveOrder() {

        RemoteProductDao mRemoteProductDao = new RemoteProductDao(getActivity(), null);

        AppSettings mAppSettings = SessionCache.getCache(getActivity()).getAppSettings();

        mRemoteProductDao.updateByOrder(mOrden, mAppSettings.ismAllowCloseWithPending());

        // The host activity is finished only when the fragment is still attached to one.
        if (getActivity()!=null)
        getActivity().finish();
    }


    /**
     * Gate for the bulk accept and reject paths: the status change happens only after a last
     * location is found.
     */
    private void checkLocationAllProducts(final int status_id) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, result -> {
                if (result != null) {


                    changeStatusIdProducts(status_id);


                } else {

                    MessageDialogFragment warningDialog = MessageDialogFragment
                            .newInstance(getString(R.string.dialog_title_warning),
                                    getString(R.string.unable_gps_info), null, true);
                    warningDialog.show(getFragmentManager(), "error_gps");

                }

            });


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for request codes other than zxing's own, so every
        // other result falls through to the request-code branches below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                // A scan is approved only when request_code_scan_for_result shows it came from the
                // single-code scan button; a cancelled scan has null contents and is ignored.
                if (request_code_scan_for_result == REQUESTCODE_SCAN_TO_APPROVE)
                    validateExistingCodeToApprove(result.getContents());
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {


                // Total liters filled across all tanks, from getQuantityByCapacity, used as the
                // basis for splitting the injected liters.
                double total_sum_todo = 0;

                for (Product mProduct : mProductList) {
                    double sum = getQuantityByCapacity(mProduct);
                    total_sum_todo += sum;
                }

                int total_sum_entregado = 0;
                // The printer must return litrosinyectados as an integer string; any other text
                // throws NumberFormatException here.
                int litros = Integer.valueOf(intent.getExtras().getString("litrosinyectados"));

                for (Product mProduct : mProductList) {
                    // Every product gets the status chosen in NewChangeStateOrderFragment before
                    // the printer was launched.
                    mProduct.setStatus_id(status_id);

                    double sum = getQuantityByCapacity(mProduct);

                    // Each tank gets its share of the injected liters, truncated to an int.
                    // Example: tanks holding 300 and 100 with 401 liters get 300.75 and 100.25,
                    // stored as 300 and 100, leaving 1 to add below. When the filled total is 0,
                    // every share is 0.
                    double total = total_sum_todo == 0 ? 0 : (sum / total_sum_todo) * litros;


                    total_sum_entregado += (int) total;
                    mProduct.setDelivered_units((int) total);
                }

                /* la diferencia por redondeo se suma al primer estanque con carga */
                if (total_sum_entregado != litros) {

                    // The shortfall from truncation is positive or zero. Example: 401 minus 400
                    // gives 1.
                    int diff = litros - total_sum_entregado;

                    // diff is already whole, so scale 0 with HALF_UP rounding keeps its value; it
                    // is read back as an int.
                    int diff_parsed = Integer.parseInt(BigDecimal.valueOf(diff).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString());

                    Log.i(TAG, "DIFF: " + diff_parsed);
                    for (Product mProduct : mProductList) {

                        // The remainder goes only to the first product whose second input exceeds
                        // its first, or, when the tank total is zero, to the first virtual
                        // product. If no product qualifies, the remainder is added nowhere and
                        // the delivered units do not sum to litros.
                        if (total_sum_todo == 0 ? (mProduct.getDescription() != null && mProduct.getDescription().toLowerCase().contains("virtual")) : (mProduct.getInput_app_1() != null && mProduct.getInput_app_2() != null && (Double.valueOf(mProduct.getInput_app_2()) - Double.valueOf(mProduct.getInput_app_1()) > 0))) {

                            // Adds the remainder to the product found above, and the break limits
                            // it to that one product. Example: the first tank goes from 300 to
                            // 301, so the total equals 401.
                            double d= diff_parsed;
                            mProduct.setDelivered_units(d + mProduct.getDelivered_units());
                            break;
                        }
                    }

                }

                // The billing fields are copied from the printer's extras. The stored liter-count
                // ids are the ones saved when the status dialog was accepted.
                if (intent.getExtras() != null) {
                    mOrden.getBilling_information().setLiter_quantity(sitrack_ids);
                    mOrden.getBilling_information().setBilled(true);
                    mOrden.getBilling_information().setBilled_quantity(intent.getExtras().getString("litrosinyectados"));
                    mOrden.getBilling_information().setBilled_net_amount(intent.getExtras().getString("montoneto"));
                    mOrden.getBilling_information().setBilled_tax_amount(intent.getExtras().getString("montoiva"));
                    mOrden.getBilling_information().setBilled_total_amount(intent.getExtras().getString("montotal"));
                    mOrden.getBilling_information().setFolio(intent.getExtras().getString("folio"));
                    mOrden.getBilling_information().setPayment_method(intent.getExtras().getString("paymentmethod"));
                }


                // The updated products replace the order's items before saving, and saving also
                // closes the screen.
                mOrden.setItems(mProductList);


                saveOrder();
            }
        } else if (requestCode == requesCodeCustomFields && resultCode == Activity.RESULT_OK) {
            // Resumes the bulk action that waited for the reason's custom-field form, using the
            // mReasons index saved before the form opened.
            callMassiveAction(spinnerPosition);
        } else if (requestCode == requesCodeCustomFieldsAcceptAll && resultCode == Activity.RESULT_OK) {
            acceptAllProducts(-1);
        } else if (requestCode == requesCodeCustomFieldsRejectAll && resultCode == Activity.RESULT_OK) {
            rejectAllProducts(-1);

        }else if (requestCode == REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE && resultCode == Activity.RESULT_OK) {

            // Every code returned by the bulk scan activity is approved without a reason, and
            // onResume then reloads the order from the cache.
            ArrayList<String> mCodesList = (ArrayList<String>) intent.getSerializableExtra("codes");

            if (mCodesList.size() > 0) {
                for (String code: mCodesList){
                    ScanToApproveHelper.findAndUpdateBycodeInsideOrder(code, getActivity(),mOrden, null);
                }
            }
            onResume();
        }

    }


    /**
     * Finds the liter-count records to attach before printing. Orders with a product described as
     * virtual skip the lookup; other orders need at least one filled tank.
     */
    private void obtainSitrackInfo(){

        /*
        * Caso donde virtual sale sin estanques.
        * */

        for(Product p: mProductList){
            // A single virtual product sends the whole order to printing with no volume and no
            // liter-count ids.
            if(p.getDescription() != null && p.getDescription().toLowerCase().contains("virtual")) {
                goToPrinterActivity(null,null);
                return;
            }
        }

        // A filled total of 0 means no tank has both start and end readings, or all of them show
        // no increase; printing is refused.
        if(getTotalSumEstanques() == 0) {
            Toast.makeText(getActivity(), "Debe rellenar al menos un estanque.", Toast.LENGTH_SHORT).show();
            return;
        }


        SessionCache mSessionCache = SessionCache.getCache(getActivity());


        customProgressDialog.show(getFragmentManager(), "custom");
        // The query uses the active vehicle's organization and the id of the first route in the
        // cached route list, which must not be empty.
        int organization_ids = mSessionCache.getActiveVehicle().getOrganizationId();
        int id_ruta = mSessionCache.getRouteList().get(0).getId();

        Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(),true).getLiterQuantity(organization_ids,id_ruta);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The progress dialog shown before enqueue is dismissed first on both the response
                // and the failure path.
                customProgressDialog.dismissDialog();
                if(response.isSuccessful()){

                    JsonObject mJsonObject = response.body().getAsJsonObject();

                    // A body with success false, or a non-2xx HTTP code, only shows a toast and
                    // does not go on to printing. The other empty outcomes below print without
                    // liter-count data.
                    if(mJsonObject.get("success").getAsBoolean()){

                        if(!mJsonObject.get("data").isJsonNull()) {
                            JsonArray json_array = (mJsonObject.get("data").getAsJsonArray());
                            if(json_array.size() > 0)
                            {
                                // Records whose volumes add up to zero count as no data, and
                                // printing continues without a volume.
                                if (obtainTotalSum(json_array) == 0) {
                                    Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                                    goToPrinterActivity(null, null);

                                } else {
                                    // Drops records already linked to orders at this address, so
                                    // the same record is not billed twice. If none remain,
                                    // printing continues without a volume.
                                    final JsonArray final_json_Array = filterJsonArray(json_array);


                                    if (final_json_Array.size() > 0) {

                                        SitrackLiterCount mSitrackLiterCount = SitrackLiterCount.newInstance(getActivity(), final_json_Array, new SitrackLiterCount.SitrackLiterCountListener() {
                                            @Override
                                            public void onSelectedLiters(int vol, final ArrayList<Integer> ids) {

                                                // The dialog returns the chosen volume and record
                                                // ids; goToPrinterActivity then checks the volume
                                                // against the tank readings.
                                                goToPrinterActivity(vol, ids);
                                            }
                                        });

                                        mSitrackLiterCount.show(getFragmentManager(), "sitrack");

                                    } else {
                                        Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                                        goToPrinterActivity(null, null);

                                    }

                                }



                            }else{
                                Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                                goToPrinterActivity(null,null);



                            }
                        }else{
                            Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                            goToPrinterActivity(null,null);

                        }
                    }else{
                        Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                    }


                }else{
                    Toast.makeText(getActivity(), "Error " + response.code(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                customProgressDialog.dismissDialog();
                // Only network I/O failures fall back to printing without liter-count data; other
                // failures just dismiss the progress dialog.
                if (t instanceof IOException) {
                    Toast.makeText(getActivity(), "Sin información de cuentalitros.", Toast.LENGTH_LONG).show();
                    goToPrinterActivity(null,null);

                }
            }
        });

    }

    /**
     * Keeps the records whose id does not appear in the liter-count id list of any order at the
     * active address. Each record must have an integer id member.
     */
    private JsonArray filterJsonArray(JsonArray json_array) {

        JsonArray json_array_filtered = new JsonArray();


        for(int i=0;i<json_array.size();i++){
            Integer id = json_array.get(i).getAsJsonObject().get("id").getAsInt();

            boolean found = false;




            // The loop variable shadows the mOrden field, so here it means each order at the
            // address in turn.
            for(Orden mOrden:mAddress.getOrders()){
                if(mOrden.getBilling_information().getLiter_quantity() != null && mOrden.getBilling_information().getLiter_quantity().size() > 0)
                for(int j=0;j<mOrden.getBilling_information().getLiter_quantity().size();j++){
                    if(mOrden.getBilling_information().getLiter_quantity().get(j).equals(id)){
                        found = true;
                        break;
                    }
                }
            }

            if(!found){
                json_array_filtered.add(json_array.get(i).getAsJsonObject());
            }
        }

        return json_array_filtered;
    }

    /**
     * Adds up the volume member of each record, skipping JSON null values. Each record must have a
     * volume member.
     */
    private double obtainTotalSum(JsonArray json_array) {

        double result = 0;

        for(int i=0;i<json_array.size();i++){
            JsonObject obj = json_array.get(i).getAsJsonObject();

            if(!obj.get("volume").isJsonNull()) {
                result += obj.get("volume").getAsDouble();
            }

        }

        return result;

    }

    /**
     * With a volume, printing first requires at least one filled tank and then checks that the
     * volume is within 85 to 115 percent of the filled total; outside that range, a yes/no dialog
     * asks before going on. With a null volume, the checks are skipped.
     */
    private void goToPrinterActivity(Integer litros,ArrayList<Integer> ids) {

        if(litros != null) {

            double suma_total = getTotalSumEstanques();

            if(suma_total == 0){
                Toast.makeText(getActivity(), "Debe rellenar al menos un estanque.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Example: tanks holding 400 liters allow 340 to 460. A reading of 470 opens the
            // dialog, while 450 goes straight on.
            double limit_inferior = 0.85 * suma_total;
            double limit_superior = 1.15 * suma_total;

            if (litros.intValue() < limit_inferior || litros.intValue() > limit_superior) {

                String result = "La información del cuentalitros: " + litros + " no coincide con la informacion ingresada: " + (int) limit_inferior + " - " + (int) limit_superior + "\n\n ¿Desea continuar?";
                Log.i(TAG, "result: " + result);


                final Integer finalLitros = litros;
                final ArrayList<Integer> finalIds = ids;
                // Confirming the dialog continues with the same ids and volume; cancelling drops
                // the print.
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance("Advertencia", result, new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        openChangeStateOrder(finalIds, finalLitros);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }, getString(R.string.accept), getString(R.string.cancel));

                // showNow adds the dialog immediately instead of queueing the transaction.
                dialog.showNow(getFragmentManager(), "yes_no");
                return;


            }
        }
        openChangeStateOrder(ids,litros);

    }




    /**
     * Asks for the final order status, keeps it and the record ids in fields, and starts
     * PrinterActivity with request code 200. onActivityResult depends on those fields when it
     * applies the printed volumes.
     */
    private void openChangeStateOrder(final ArrayList<Integer> ids,final Integer litros) {

        NewChangeStateOrderFragment newChangeStateOrderFragment = NewChangeStateOrderFragment.newInstance(new NewChangeStateOrderFragment.OnAcceptChangeStatusOrder() {
            @Override
            public void onAccept(int id_status_order) {
                status_id = id_status_order;
                sitrack_ids = ids;

                // The current, possibly filtered-away, product rows are written back to the order
                // before it is sent to the printer.
                mOrden.setItems(mProductList);
                Intent intent = new Intent(getActivity(), PrinterActivity.class);
                intent.putExtra(KEY_VEHICLE, (Parcelable) mVehicle);

                SessionCache.getCache(getActivity()).setActiveAddress(mAddress);


                intent.putExtra(KEY_ORDEN, (Parcelable) mOrden);

                intent.putExtra(KEY_VOLUME, litros);
                intent.putExtra(KEY_ORDER_STATUS_ID, id_status_order);
                // The ids list may be null when the print runs without liter-count data.
                intent.putExtra(KEY_SITRACK_IDS, sitrack_ids);

                startActivityForResult(intent, 200);
            }
        });


        newChangeStateOrderFragment.show(getFragmentManager(), "NewChangeStateOrderFragment");
    }


    /**
     * Sum of the liters filled in each tank. Example: tanks giving 300 and 100 add up to 400.
     */
    private Double getTotalSumEstanques() {

        double suma_total = 0;
        for (Product mProduct : mProductList) {
            double capacity = getQuantityByCapacity(mProduct);
            suma_total+= capacity;
        }
        return suma_total;
    }



    /**
     * Liters filled in one tank: capacity times the change between the start and end percentages.
     * Example: capacity 2000 with inputs "20" and "65" gives 2000 times 45 divided by 100, which
     * is 900. Without both inputs it returns 0, and an end below the start gives a negative value.
     */
    private double getQuantityByCapacity(Product mProduct) {

        Double capacity = getCapacity(mProduct.getDescription());

        // When the description has no readable capacity, the product's units are used instead.
        if (capacity == null)
            capacity = mProduct.getUnits();
        if (mProduct.getInput_app_1() != null && mProduct.getInput_app_2() != null) {
            // The inputs are parsed with Double.valueOf without a catch, so non-numeric text
            // throws NumberFormatException here.
            double result = capacity *  (Double.valueOf(mProduct.getInput_app_2()) - Double.valueOf(mProduct.getInput_app_1())) / 100;
            Log.i(TAG, "total sum :"+ result);
            return result;
        }
        return 0;
    }

    /**
     * Reads the capacity as the number after the first colon in the description. Example:
     * "T1:2000" gives 2000.0. It returns null when there is no colon, the text after it is not a
     * number, or the text is null, because the exception is caught.
     */
    private Double getCapacity(String text){
        try {
            String mCapacityString = null;

            for(int i=0;i<text.length();i++){
                if (text.charAt(i) == ':') {
                    mCapacityString = text.substring(i+1);
                    break;
                }
            }
            if(mCapacityString == null) return null;
            return Double.valueOf(mCapacityString);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }


}

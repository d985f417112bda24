/*
 * Drives the screen for one delivery address: it lists that address's orders, changes their
 * statuses, and closes the visit. The address, its orders and the app settings come from the
 * SessionCache and are written back there after each change. Mass accept or reject goes from a
 * reason dialog (or the custom fields screen) through changeStatusIdOrdenes, saveOrder and
 * updateOrdersByStatus to setInfoOrders. Closing runs buttonCloseAction, validateSettings,
 * checkRevisitSetting, offlineRequestCloseOrder, finishClosingAddress and closeAddress, which
 * saves to Realm and asks the host OrdenesActivity to finish. Barcode, QR, pickup and OTP input
 * feed the same status updates, and mAddress, mOrdenList, using_appoved, currentReason and
 * mSelectionToClose carry state between these steps.
 */
package com.evnetra.drivin.app.fragments;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnetra.drivin.app.utils.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.RealmDatabase.AddressRealm;
import com.evnetra.drivin.app.RealmDatabase.RouteRealm;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.VisitType;
import com.evnetra.drivin.app.activities.CustomFieldsActivity;
import com.evnetra.drivin.app.activities.DocumentActivity;
import com.evnetra.drivin.app.activities.DrawingActivity;
import com.evnetra.drivin.app.activities.FormActivity;
import com.evnetra.drivin.app.activities.MassiveScanToApproveActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.PickupActivity;
import com.evnetra.drivin.app.activities.PrinterActivity;
import com.evnetra.drivin.app.activities.ProductsActivity;
import com.evnetra.drivin.app.activities.TakePhotoActivity;
import com.evnetra.drivin.app.adapters.OrdenesAdapter;
import com.evnetra.drivin.app.dialogs.ChangeStateOrderFragment;
import com.evnetra.drivin.app.dialogs.CheckinDialog;
import com.evnetra.drivin.app.dialogs.ChooseRevisitDialogFragment;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.EnterCodeDialogFragment;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.SelectReasonDialogFragment;
import com.evnetra.drivin.app.dialogs.SelectTimePostponeDialog;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.DrivinPickup;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.GeneralSettingsPreferences;
import com.evnetra.drivin.app.utils.InvoiceHelper;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.PickupHelper;
import com.evnetra.drivin.app.utils.ReasonsHelper;
import com.evnetra.drivin.app.utils.RouteUtils;
import com.evnetra.drivin.app.utils.ScanToApproveHelper;

import io.realm.Realm;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for three sources: row clicks from OrdenesAdapter, the refresh signal from
 * the order status dialog (sendOfflineRefreshSignal), and decoded codes from the DataEditing
 * broadcast receiver (finishScanner).
 */
public class OrdersFragment extends Fragment implements OrdenesAdapter.OrdenesSelectedListener, ChangeStateOrderFragment.OnAcceptActions, DataEditing.OnfinishScannerListener {

    /**
     * Public keys and codes shared with other screens; KEY_VEHICLE must be present in the fragment
     * arguments because onCreate reads the vehicle from it without a null check.
     */
    public static final String TAG = "fragment_ordenes";
    public static final String KEY_ORDERS = "orders";
    public static final String KEY_ORDER = "order";
    public static final String KEY_VEHICLE = "vehicle";
    /**
     * Status ids used for both orders and products: 1 pending, 2 fully accepted, 3 partially
     * rejected, 4 fully rejected. refreshCountOrders counts each into its own counter, and
     * setInfoOrders gives full delivered units only for 2.
     */
    public static final int KEY_PRODUCTO_PENDIND = 1;
    public static final int KEY_PRODUCT_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCT_FULL_REJECTED = 4;
    /**
     * Both codes open the same checklist form; only REQUEST_CODE_CHECKLIST_CLOSE makes
     * onActivityResult go on with closing the address once the form returns RESULT_OK.
     */
    public static final int REQUEST_CODE_CHECKLIST = 503;
    public static final int REQUEST_CODE_CHECKLIST_CLOSE = 504;
    //Text Views Status Counters
    private TextView countPending, countAccepted, countPartial, countRejected, countCanceled;
    private ListView mListOrdenes;
    private Button mAcceptButton;
    private ImageButton mButton_add;
    private Button mRejectButton;
    /**
     * Records which camera button started a ZXing scan (REQUESTCODE_SCAN_TO_APPROVE or
     * REQUESTCODE_SCAN_PICKUP), because onActivityResult receives the scanner's own request code
     * and routes the decoded text by this field instead.
     */
    private int request_code_scan_for_result;
    /**
     * Orders of the active address as last loaded; it is replaced from mAddress in onStart and
     * restoreOrderDataOffline, and changeStatusIdOrdenes rebuilds it while holding the same order
     * objects.
     */
    private ArrayList<Orden> mOrdenList;
    /**
     * Vehicle passed in the fragment arguments, forwarded to the products and printer screens.
     */
    private Vehicle mVehicle;
    private Address mAddress;
    private Context mContext;
    private OrdenesAdapter adapter;
    private LinearLayout mRootLayout;
    private RelativeLayout layout_products_view_price;

    private Route route;
    /**
     * Money format for the invoice totals; refreshPrice swaps it for a whole-number pattern when
     * round_invoice is 0, and the swap lasts for the life of the fragment. For example, 1234.56
     * shows as "1,234.56" by default and "1,235" after the swap.
     */
    DecimalFormat df = new DecimalFormat("#,###.00");
    //Checkin elements
    private TrackingService.LocalBinder mBinder;

    /**
     * One connection object is reused so that onPause unbinds exactly what onResume bound.
     */
    private TrackingConnection mConnection = new TrackingConnection();

    //Event types settings
    private int mPictureSetting;
    private int mSignatureSetting;
    private int mRevisitAction;

    //Check view
    private ImageView mCheckImageComment;
    private ImageView mCheckImagePicture;
    private ImageView mCheckImageSignature;
    private ImageView img_check_document;
    private LinearLayout relativeLayoutButtons;

    private RelativeLayout mControlBox;
    private RelativeLayout layout_document;

    /**
     * Realm instance opened in onCreate and closed in onDestroy; createAddressObjectDatabase
     * writes the closed address through it.
     */
    private Realm realm;
    private RouteRealm routeRealm;
    private AppSettings appSettings;
    /**
     * Host activity cast in onAttach; supplies the event types checked before closing.
     */
    private OnOrdersfragmentListener mCallBack;
    /**
     * True when the last mass action was an accept and false for a reject; callMassiveAction and
     * saveOrder branch on it, and it is saved in the instance state so the choice outlives a
     * rebuild.
     */
    private boolean using_appoved = false;
    private TextView mTextView_price_cash;
    private TextView mTextView_price_cheque;
    private TextView mTextView_price_credit;
    private TextView pickupsCount;
    private View layout_pickups_field;
    private CheckBox checkBoxAuto;
    private EditText editTextPickupCode;
    private ImageButton imageButtonCamPickup;

    private View layoutScanToApprove;
    private EditText editTextScanCode;
    private ImageButton imageButtonAdd, imageButtonCam;

    private View layout_status_counters;
    /**
     * Set by blockAcceptRejectButtons; true when every order is a pickup order, which switches the
     * reject button to the reject-pending-pickups path and enables the pickup counter.
     */
    private boolean allArePickup;
    /**
     * Broadcast receiver for hardware scanner codes, created lazily on the first registerScanner
     * call and reused on each later resume.
     */
    private DataEditing dataEditing;

    private View buttonRegisterOTP;
    private CustomProgressDialog customProgressDialog;
    private ImageView imageViewCheckOtp;
    /**
     * When true, restoreOrderDataOffline leaves fully accepted orders out of the adapter; the
     * counters still count them.
     */
    private boolean isHidingAcceptedOrders;

    //Codes Result Activities
    private int requesCodeCustomFields = 500;
    private int requesCodeCustomFieldsAcceptAll = 501;
    private int requesCodeCustomFieldsRejectAll = 502;
    /**
     * The scan-to-approve and pickup codes also serve as permission request codes when the camera
     * permission is missing.
     */
    private static final int REQUESTCODE_SCAN_TO_APPROVE = 601;
    private static final int REQUESTCODE_PICKUP = 600;
    private static final int REQUESTCODE_SCAN_PICKUP = 602;

    /**
     * Codes for the batch scanner screen, which returns a list of codes in its "codes" extra.
     */
    private static final int REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE = 603;
    private static final int REQUESTCODE_SCAN_PICKUP_MULTIPLE = 604;



    /**
     * Only saved to and restored from the instance state here.
     */
    private int spinnerPosition;
    /**
     * Reason chosen in the reason dialog, held while CustomFieldsActivity collects missing fields
     * and used again when that screen returns.
     */
    private Reason currentReason;
    /**
     * Minimum trimmed length of typed pickup text before textWatcher tries a lookup; read from
     * AppSettings in onCreate.
     */
    private int threshold_enter_code_pickup;
    /**
     * Revisit choice for closeAddress: 1 marks the address for revisit and 0 does not; the chosen
     * revisit policy sets it before closing starts.
     */
    private int mSelectionToClose = 0;
    /**
     * Last check-in dialog shown, kept so a second service connection does not stack another
     * visible copy.
     */
    private CheckinDialog checkinDialog;

    /**
     * Loads session state before any view exists: the first route, settings, active address, its
     * orders, the vehicle argument and the location client; getRouteList must be non-empty and the
     * arguments non-null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Application context is used for toasts, bindService and registerReceiver, so the paired
        // unbind and unregister calls in onPause act on the same context object.
        mContext = getActivity().getApplicationContext();
        realm = Realm.getDefaultInstance();

        //Get active session data
        route = SessionCache.getCache(getActivity()).getRouteList().get(0);

        // Settings are copied into fields once here; the closing checks later read these copies.
        SessionCache cache = SessionCache.getCache(mContext);
        appSettings = cache.getAppSettings();
        mRevisitAction = appSettings.getmRevisitAction();
        mSignatureSetting = appSettings.getmSignatureSetting();
        mPictureSetting = appSettings.getmPictureSetting();
        threshold_enter_code_pickup = appSettings.getThreshold_enter_code_pickup();




        Bundle extras = getArguments();

        //Order data
        mAddress = cache.getActiveAddress();
        // The vehicle is the only value taken from the arguments; the address comes from the
        // session cache instead.
        mVehicle = extras.getParcelable(KEY_VEHICLE);
        // The list reference comes straight from the address, so status changes made on these
        // Orden objects show through mAddress as well.
        mOrdenList = mAddress.getOrders();

        // Shared by updateOrdersByStatus and the retry path of checkLocationEnvase.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());


        FragmentTransaction t = getFragmentManager().beginTransaction();

        SessionCache.getCache(mContext).setActiveAddress(mAddress);

        t.commit();

    }

    /**
     * Builds the screen and wires all buttons; read-only addresses still get their listeners, but
     * their views are disabled by deactivateAll before that.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordenes, container, false);

        // Root layout that deactivateAll walks when the address is closed.
        mRootLayout = (LinearLayout) view.findViewById(R.id.layout_orders_fragment);





        // onCreate may have found no active address; the cache is asked again, and if it is still
        // empty the activity finishes and the bare view is returned so no code below touches a
        // null address.
        if(mAddress==null) {
            mAddress = SessionCache.getCache(mContext).getActiveAddress();
            if(mAddress==null){ getActivity().finish();return view;}
            mOrdenList = mAddress.getOrders();
        }

        //Control Box
        mControlBox = (RelativeLayout) view.findViewById(R.id.layour_massive_actions);

        // An address that is closed or finished and not marked for revisit is read-only: a notice
        // is shown, every view under the root is disabled and the massive-action box is hidden.
        if ((mAddress.getClosed() && !mAddress.getRevisit()) || (mAddress.getIsFinished() && !mAddress.getRevisit())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.closed_address)
                    .setTitle(R.string.closed_title);
            builder.create().show();
            deactivateAll(mRootLayout);
            if(mControlBox!=null) {
                mControlBox.setVisibility(View.INVISIBLE);
            }
        }

        // Must run before the listener setup below, which uses the button and field references
        // that bindViews fills in.
        bindViews(view);
        setListenersForPickupScanner();

        ((RelativeLayout) view.findViewById(R.id.layout_take_picture)).setOnClickListener(v -> {
            // PICTURE_NEVER blocks the camera screen outright; the other picture settings are
            // enforced later in checkSettingsValidationErrors.
            if (mPictureSetting == AppSettings.PICTURE_NEVER) {
                Toast.makeText(mContext, R.string.not_allowed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The address is written to the session cache as the active one right before the photo
            // screen starts, so the screen gets this fragment's current copy.
            SessionCache.getCache(getActivity()).setActiveAddress(mAddress);

            Intent i = TakePhotoActivity.getIntent(mContext);
            startActivity(i);
        });

        ((RelativeLayout) view.findViewById(R.id.layout_signature)).setOnClickListener(v ->{
            if (mSignatureSetting == AppSettings.SIGNATURE_NEVER) {
                Toast.makeText(mContext, R.string.not_allowed, Toast.LENGTH_SHORT).show();
                return;
            }

            SessionCache.getCache(getActivity()).setActiveAddress(mAddress);

            Intent i = DrawingActivity.getIntent(mContext);
            startActivity(i);
        });

        ((RelativeLayout) view.findViewById(R.id.layout_comment)).setOnClickListener(v ->{
            // The comment dialog hands back the text, which is stored on the address; showCheck
            // updates the comment tick, and onResume is called directly to reload and redraw the
            // list.
            CommentFragment cFragment = CommentFragment.newInstance(mAddress.getComment(), new CommentFragment.AddressDataListener() {
                @Override
                public void setAddressComment(String comment) {
                    mAddress.SetComment(comment);
                    showCheck();
                    onResume();
                }
            });

            cFragment.show(getFragmentManager(), "dialog");

        });

        // Reject flow. Pickup-only addresses reject their pending pickups instead. Otherwise, a
        // null reason list shows the warning from cant_perform_diff_suppliers; a non-empty list
        // asks for a reason; an empty list goes to custom fields for the rejected status or
        // rejects at once.
        mRejectButton.setOnClickListener(v -> {
            if(allArePickup) {
                showReasonsDialogForRejectAllPickups();
                return;
            }
            // Must be false before any path below, since callMassiveAction and saveOrder read it
            // later, possibly after CustomFieldsActivity returns.
            using_appoved = false;
            ArrayList<Reason> reasons = ReasonsHelper.getAllReasonsByMassiveStatus(getActivity(), KEY_PRODUCT_FULL_REJECTED, mAddress.getOrderTypeIds(), mAddress.getOrders());
            if(reasons==null){
                showMessageFailMassiveByReasons();
            }else if(reasons.size() >0) {
                SelectReasonDialogFragment.newInstance(reasons, new SelectReasonDialogFragment.OnReasonDialogListener() {
                    @Override
                    public void onReason(Reason reason) {
                        // Kept in a field because the custom fields screen may take over, and
                        // onActivityResult needs the reason for requesCodeCustomFields.
                        currentReason = reason;
                        // Any field of the reason whose matching address field has no value opens
                        // CustomFieldsActivity with all of the reason's field ids. For example,
                        // reason fields 5 and 7 with field 7 unset open the screen with [5, 7];
                        // with both set, the action runs at once.
                        if (reason.getCustom_fields().size() > 0)
                        for(CustomField f: reason.getCustom_fields()){
                            int id = f.getId();
                            for(CustomField field: SessionCache.getCache(getActivity()).getActiveAddress().getCustomFields()){
                                if(field.getId() == id && field.getValue() ==null){
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    for(CustomField srcF: reason.getCustom_fields()){
                                        ids.add(srcF.getId());
                                    }
                                    // The return after this start skips callMassiveAction; the
                                    // action resumes in onActivityResult on RESULT_OK.
                                    Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                                    intent.putExtra("reason", (Parcelable) reason);
                                    intent.putIntegerArrayListExtra("list",ids);
                                    startActivityForResult(intent, requesCodeCustomFields);
                                    return;
                                }
                            }
                        }
                        callMassiveAction(currentReason);
                    }
                }).show(getFragmentManager(), "reasons_dialog");
            }
            else {
                // With no reasons for the rejected status, only the status-related custom fields
                // are collected; currentReason is cleared so a later reason-based callback does
                // not reuse an old reason.
                ArrayList<Integer> list = RouteUtils.findRelatedCustomFieldsByStatus(KEY_PRODUCT_FULL_REJECTED, SessionCache.getCache(getActivity()).getActiveAddress(), true);
                if(list.size() > 0) {
                    Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                    intent.putExtra("order_status_id", KEY_PRODUCT_FULL_REJECTED);
                    intent.putIntegerArrayListExtra("list", list);
                    startActivityForResult(intent, requesCodeCustomFieldsRejectAll);
                    currentReason = null;
                }else {
                    rejectAllOrders(null);

                }
            }

        });

        // Accept flow; the same as the reject flow but for status 2, and first blocked by
        // validateAuthVisit while the visit authorization is pending or was refused.
        mAcceptButton.setOnClickListener(v -> {
            if (validateAuthVisit()) return;

            // Set before the reason lookup so the deferred callMassiveAction picks the accept
            // branch.
            using_appoved = true;
            ArrayList<Reason> reasons = ReasonsHelper.getAllReasonsByMassiveStatus(getActivity(), KEY_PRODUCT_FULL_ACCEPTED, mAddress.getOrderTypeIds(), mAddress.getOrders());
            if(reasons==null){
                showMessageFailMassiveByReasons();
            }else if(reasons.size() >0) {
                SelectReasonDialogFragment.newInstance(reasons, new SelectReasonDialogFragment.OnReasonDialogListener() {
                    @Override
                    public void onReason(Reason reason) {
                        currentReason = reason;
                        if (reason.getCustom_fields().size() > 0)
                        for(CustomField f: reason.getCustom_fields()){
                            int id = f.getId();
                            for(CustomField field: SessionCache.getCache(getActivity()).getActiveAddress().getCustomFields()){
                                if(field.getId() == id && field.getValue() ==null){
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    for(CustomField srcF: reason.getCustom_fields()){
                                        ids.add(srcF.getId());
                                    }
                                    Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                                    intent.putExtra("reason", (Parcelable) reason);
                                    intent.putIntegerArrayListExtra("list",ids);
                                    startActivityForResult(intent, requesCodeCustomFields);
                                    return;
                                }
                            }
                        }
                        callMassiveAction(currentReason);
                    }
                }).show(getFragmentManager(), "reasons_dialog");
            }
            else {
                // Accept counterpart of the status-only custom fields path; RESULT_OK under
                // requesCodeCustomFieldsAcceptAll calls acceptAllOrders(null).
                ArrayList<Integer> list = RouteUtils.findRelatedCustomFieldsByStatus(KEY_PRODUCT_FULL_ACCEPTED, SessionCache.getCache(getActivity()).getActiveAddress(), true);
                if(list.size() > 0) {
                    Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                    intent.putExtra("order_status_id", KEY_PRODUCT_FULL_ACCEPTED);
                    intent.putIntegerArrayListExtra("list", list);
                    startActivityForResult(intent, requesCodeCustomFieldsAcceptAll);
                    currentReason = null;
                }else {
                    acceptAllOrders(null);
                }
            }
        });

        // All closing checks start from buttonCloseAction.
        Button closeButton = (Button) view.findViewById(R.id.mButtonCloseAddress);
        closeButton.setOnClickListener(v -> {
            buttonCloseAction();
        });

        // The adapter gets the full reason list from the session, independent of any order's
        // status.
        ArrayList<Reason> reasons = SessionCache.getCache(getActivity()).getAll_reasons();
        adapter = new OrdenesAdapter(mContext, mOrdenList, reasons);
        mListOrdenes.setAdapter(adapter);

        // Row clicks reach onOrdenSelected only for open or revisit addresses; closed addresses
        // keep a list without a click listener.
        if (!mAddress.getClosed() || mAddress.getRevisit()) {
            adapter.setListener(this);
        }

        // Runs after the closed-address check above because it repeats that check to hide the scan
        // row.
        setListenersForLayoutScanToApprove();

        //Adjust list size
        setListSize();
        refreshPrice();

        // Restores the values written in onSaveInstanceState; the restore happens after the
        // listeners are set, but they read using_appoved only when clicked.
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey("spinnerPosition"))
                spinnerPosition = savedInstanceState.getInt("spinnerPosition");


            if(savedInstanceState.containsKey("using_appoved"))
                using_appoved = savedInstanceState.getBoolean("using_appoved");

        }


        return view;

    }

    /**
     * Looks up every view reference, creates the progress dialog for the OTP call, and applies the
     * document and OTP settings to the buttons.
     */
    private void bindViews(View view) {
        mListOrdenes = (ListView) view.findViewById(android.R.id.list);
        layout_products_view_price = (RelativeLayout) view.findViewById(R.id.layout_products_view_price);
        mTextView_price_cash = (TextView) view.findViewById(R.id.mTextView_price_cash);
        mTextView_price_cheque = (TextView) view.findViewById(R.id.mTextView_price_cheque);
        mTextView_price_credit = (TextView) view.findViewById(R.id.mTextView_price_credit);
        pickupsCount = (TextView) view.findViewById(R.id.pickupsCount);
        layout_pickups_field = view.findViewById(R.id.layout_pickups_field);
        checkBoxAuto = (CheckBox) view.findViewById(R.id.checkBoxAuto);
        editTextPickupCode = (EditText) view.findViewById(R.id.editTextPickupCode);
        mButton_add = (ImageButton) view.findViewById(R.id.mButton_add);
        imageButtonCamPickup = (ImageButton) view.findViewById(R.id.imageButtonCamPickup);
        countPending=  view.findViewById(R.id.countPending);
        countAccepted=  view.findViewById(R.id.countAccepted);
        countPartial=  view.findViewById(R.id.countPartial);
        countRejected=  view.findViewById(R.id.countRejected);
        countCanceled=  view.findViewById(R.id.countCanceled);
        layout_status_counters= view.findViewById(R.id.layout_status_counters);


        mRejectButton = (Button) view.findViewById(R.id.ordenes_button_reject);
        mAcceptButton = (Button) view.findViewById(R.id.ordenes_button_accept);
        mCheckImageComment = view.findViewById(R.id.img_check_comment);
        mCheckImagePicture = view.findViewById(R.id.img_check_picture);
        mCheckImageSignature = view.findViewById(R.id.img_check_signature);
        img_check_document = view.findViewById(R.id.img_check_document);
        layoutScanToApprove = view.findViewById(R.id.layoutScanToApprove);

        editTextScanCode =(EditText) view.findViewById(R.id.editTextScanCode);
        imageButtonAdd =(ImageButton) view.findViewById(R.id.imageButtonAdd);
        imageButtonCam =(ImageButton) view.findViewById(R.id.imageButtonCam);

        relativeLayoutButtons = (LinearLayout) view.findViewById(R.id.relativeLayoutButtons);
        layout_document =(RelativeLayout) view.findViewById(R.id.layout_document);
        buttonRegisterOTP = view.findViewById(R.id.buttonRegisterOTP);
        imageViewCheckOtp =(ImageView) view.findViewById(R.id.imageViewCheckOtp);
        // Reused for every OTP validation call; shown before the request and dismissed in both
        // callbacks.
        customProgressDialog = new CustomProgressDialog();


        // When documents are not allowed, the document button is removed and the weight sum of the
        // button row drops to 3.0 so the remaining buttons share the row.
        boolean ocultatd = !SessionCache.getCache(getActivity()).getAppSettings().isAllow_document();
        if(ocultatd) {
            relativeLayoutButtons.setWeightSum(3.0F);
            layout_document.setVisibility(View.GONE);
        }

        // Opens the document screen without passing the address; showCheck later reflects
        // getHas_document for the tick.
        layout_document.setOnClickListener(v ->{
            Intent intent = new Intent(getActivity(), DocumentActivity.class);
            startActivity(intent);
        });

        buttonRegisterOTP.setOnClickListener(v ->{
            showDialogEnterOtpCode();
        });

        // With OTP delivery on, an open address without a validated OTP opens the code dialog at
        // once through performClick; an address that already has one, or is closed, gets a
        // disabled button and a visible tick.
        if(SessionCache.getCache(getActivity()).getAppSettings().getIs_otp_delivery()){
            buttonRegisterOTP.setVisibility(View.VISIBLE);
            if(!mAddress.getHas_otp_delivery() && !mAddress.getClosed()) {
                buttonRegisterOTP.performClick();

            }else {
                blockOtpButton();
            }
        }else {
            buttonRegisterOTP.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the scan-to-approve row only when allow_scan_order is above 0 and the address is
     * editable, then wires the keyboard, the camera and the add button; blockAcceptRejectButtons
     * may hide the row again for pickup-only addresses.
     */
    private void setListenersForLayoutScanToApprove() {
        if(SessionCache.getCache(getActivity()).getAppSettings().getAllow_scan_order() > 0) {
            if ((mAddress.getClosed() && !mAddress.getRevisit()) || (mAddress.getIsFinished() && !mAddress.getRevisit()))
                layoutScanToApprove.setVisibility(View.GONE);
            else
                layoutScanToApprove.setVisibility(View.VISIBLE);
        }else {
            layoutScanToApprove.setVisibility(View.GONE);
        }
        // Enter is consumed even when the field is blank, so the key never reaches the field;
        // non-blank text is lowercased and looked up.
        editTextScanCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(!editTextScanCode.getText().toString().trim().isEmpty())
                        validateExistingCodeToApprove(editTextScanCode.getText().toString().toLowerCase());

                    return true;
                }
                return false;
            }
        });


        // The camera button first makes sure the camera permission is granted; when it asks for
        // it, it returns, and the user taps again after granting.
        imageButtonCam.setOnClickListener(v -> {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUESTCODE_SCAN_TO_APPROVE);
                return;
            }
            // The 0 and the 1 or 2 fill the supplier and order type arguments of getReasons, as in
            // the other calls in this class; these lists decide whether a reason may be needed per
            // scanned code.
            ArrayList<Reason> reasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), OrdersFragment.KEY_PRODUCT_FULL_ACCEPTED, 0, 1);
            ArrayList<Reason> reasonsCCU = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), OrdersFragment.KEY_PRODUCT_FULL_ACCEPTED, 0, 2);
            // Without accepted-status reasons for order types 1 and 2, codes are approved in bulk
            // by the batch scanner and handled under REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE with no
            // reason.
            if(reasons.size() ==0 && reasonsCCU.size() ==0){
                Intent intent = new Intent(getActivity(), MassiveScanToApproveActivity.class);
                startActivityForResult(intent, REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE);
                return;
            }
            // Otherwise a single ZXing scan runs, and this field tells onActivityResult to route
            // the text to validateExistingCodeToApprove, where a reason can be picked.
            request_code_scan_for_result = REQUESTCODE_SCAN_TO_APPROVE;
            IntentIntegrator.forSupportFragment(this).initiateScan();
        });
        // The add button trims the code but keeps its case; the Enter path lowercases it without
        // trimming.
        imageButtonAdd.setOnClickListener(v -> {
            if(editTextScanCode.getText().toString().trim().isEmpty()) return;
            validateExistingCodeToApprove(editTextScanCode.getText().toString().trim());
        });

    }
    /**
     * Shown when ReasonsHelper returns null for a mass action instead of a list.
     */
    private void showMessageFailMassiveByReasons() {
        String message = getString(R.string.cant_perform_diff_suppliers);
        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                message,
                null,
                true).show(getFragmentManager(), "msg");
    }

    /**
     * Applies the counter and hide-accepted preferences after onCreateView has bound the views
     * they touch; setHideAcceptedOrders also rebuilds the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GeneralSettingsPreferences preferences = new GeneralSettingsPreferences(getActivity());
        setVisibilityCounters(preferences.isShowingOrderCounters());
        setHideAcceptedOrders(preferences.isHidingAcceptedOrders());

    }

    /**
     * Wires the pickup code field: automatic lookup while typing when the checkbox is on, lookup
     * on Enter or the add button, and a camera scan that, like the approve scan, picks between the
     * batch screen and a single ZXing scan.
     */
    private void setListenersForPickupScanner() {
        editTextPickupCode.addTextChangedListener(textWatcher);
        // Checked before the change listener is attached, so this first check does not add
        // textWatcher a second time on top of the one added above.
        checkBoxAuto.setChecked(true);
        checkBoxAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextPickupCode.addTextChangedListener(textWatcher);
                } else {
                    editTextPickupCode.removeTextChangedListener(textWatcher);
                }
            }
        });
        // Enter consumes the key and looks up the untrimmed text; blank text is ignored.
        editTextPickupCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(!editTextPickupCode.getText().toString().trim().isEmpty())
                    checkExistingPickup(editTextPickupCode.getText().toString());

                    return true;
                }
                return false;
            }
        });
        mButton_add.setOnClickListener(v -> {
            if(editTextPickupCode.getText().toString().trim().isEmpty()) return;

            checkExistingPickup(editTextPickupCode.getText().toString());
        });
        // Same permission and reason test as the approve camera button, but results go to pickups:
        // the batch screen gets the "pickup" extra and single scans route to checkExistingPickup.
        imageButtonCamPickup.setOnClickListener(v -> {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUESTCODE_SCAN_PICKUP);
                return;
            }
            ArrayList<Reason> reasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), OrdersFragment.KEY_PRODUCT_FULL_ACCEPTED, 0, 1);
            ArrayList<Reason> reasonsCCU = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), OrdersFragment.KEY_PRODUCT_FULL_ACCEPTED, 0, 2);
            if(reasons.size() ==0 && reasonsCCU.size() ==0){
                Intent intent = new Intent(getActivity(), MassiveScanToApproveActivity.class);
                // Tells the batch scanner screen that the codes are pickups; the returned list is
                // applied by PickupHelper.updatePickupsByListCode.
                intent.putExtra("pickup", true);
                startActivityForResult(intent, REQUESTCODE_SCAN_PICKUP_MULTIPLE);
                return;
            }
            request_code_scan_for_result = REQUESTCODE_SCAN_PICKUP;
            IntentIntegrator.forSupportFragment(this).initiateScan();
        });

    }



    /**
     * Automatic pickup lookup: after each edit, text whose trimmed length reaches
     * threshold_enter_code_pickup is checked. With a threshold of 8, typing the eighth character
     * triggers the first lookup, and a match clears the field, whose empty text then skips the
     * lookup.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Blank text is never looked up, even when the threshold is 0.
            if (!editable.toString().trim().isEmpty()) {
                if (editable.toString().trim().length() >= threshold_enter_code_pickup) {
                    checkExistingPickup(editable.toString());
                }
            }

        }
    };

    /**
     * Rejects all pending pickups of the address, with the chosen reason when reasons exist for
     * the rejected status or with no reason when the list is empty; a null list shows the
     * suppliers warning and changes nothing.
     */
    private void showReasonsDialogForRejectAllPickups() {
        ArrayList<Reason> reasons = ReasonsHelper.getAllReasonsByMassiveStatus(getActivity(), KEY_PRODUCT_FULL_REJECTED, mAddress.getOrderTypeIds(), mAddress.getOrders());
        if(reasons==null){
            showMessageFailMassiveByReasons();
        }else if(reasons.size() >0) {
            SelectReasonDialogFragment.newInstance(reasons, new SelectReasonDialogFragment.OnReasonDialogListener() {
                @Override
                public void onReason(Reason reason) {
                    PickupHelper.rejectAllPending(getActivity(), mAddress, reason);
                    onOrderUpdateOffline();
                }
            }).show(getFragmentManager(), "reasons_dialog");
        } else {
            PickupHelper.rejectAllPending(getActivity(), mAddress, null);
            onOrderUpdateOffline();

        }
    }

    /**
     * Single entry point for a deferred mass action; the branch comes from using_appoved, which
     * each button sets before showing its dialogs.
     */
    private void callMassiveAction(Reason selectedReason) {
        if(!using_appoved)
            rejectAllOrders(selectedReason);
        else
            acceptAllOrders(selectedReason);
    }

    /**
     * Reloads the order reference and stamps the visit start time the first time the screen is
     * shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mAddress != null) {
            mOrdenList = mAddress.getOrders();
        }
        // Must run before any close: saveStop parses mStartDateTime and fails if it was never set.
        setStartTime();
    }

    /**
     * Every resume reloads the active address from the session, because other screens may have
     * replaced it, then redraws buttons, list and ticks, registers the scanner receiver and binds
     * to the tracking service.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This reassignment is why changes made in the products, pickup and photo screens appear
        // when the user comes back.
        mAddress = SessionCache.getCache(mContext).getActiveAddress();
        blockAcceptRejectButtons(mAddress);
        refreshOrdenList();
        showCheck();

        registerScanner();

        // Flag 0 binds without starting the service, so onServiceConnected only fires when
        // TrackingService is already running.
        Intent intent = TrackingService.getBindingIntent(mContext);

        mContext.bindService(intent, mConnection, 0);
    }


    /**
     * Hides the mass buttons by order type and works out allArePickup. For example, with three
     * orders where only one has pickups, both mass buttons are hidden, allArePickup is false and
     * the pickup field stays hidden.
     */
    private void blockAcceptRejectButtons(Address address) {
        // Any order matched by VisitType.isLipigas hides accept; the first such order already
        // billed also hides reject and ends the loop.
        for(Orden orden : address.getOrders()){
            if(!VisitType.isLipigas(orden)) continue;
            mAcceptButton.setVisibility(View.GONE);
            if(orden.getBilling_information()==null) continue;
            if(orden.getBilling_information().isBilled()) {
                mRejectButton.setVisibility(View.GONE);
                break;
            }
        }

        // Starts true and turns false on the first order that is neither carrying pickups nor an
        // order type 2 with pickup creation allowed; an address with no orders therefore counts as
        // all pickups.
        allArePickup = true;
        boolean orderWithPickups = false;
        for(Orden orden: address.getOrders()) {
            if((orden.getDrivin_pickups() != null && orden.getDrivin_pickups().size() > 0)|| (orden.getOrderTypeId() == 2 && appSettings.isAllow_create_pickups()))
                orderWithPickups = true;
            else
                allArePickup = false;
        }
        // One pickup order is enough to hide both mass buttons, since pickups are handled one
        // order at a time.
        if(orderWithPickups) {
            mAcceptButton.setVisibility(View.GONE);
            mRejectButton.setVisibility(View.GONE);
        }


        // When every order is a pickup order, reject comes back as "reject all pending", the
        // pickup code field is shown and the scan-to-approve row is hidden.
        if (allArePickup) {
            mRejectButton.setVisibility(View.VISIBLE);
            mRejectButton.setText(R.string.reject_all_pending);
            layout_pickups_field.setVisibility(View.VISIBLE);
            layoutScanToApprove.setVisibility(View.GONE);
        } else {
            layout_pickups_field.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes the receiver registration and service binding made in onResume, keeping the two calls
     * paired across the lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterScanner();

        mContext.unbindService(mConnection);
    }

    /**
     * The host must implement OnOrdersfragmentListener; otherwise attaching throws right away
     * instead of failing later in checkRequiredEventsAreUploaded.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallBack = (OnOrdersfragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Toggles the status counter row; GONE releases the row's space as well.
     */
    public void setVisibilityCounters(boolean visibility) {

        layout_status_counters.setVisibility(visibility?View.VISIBLE:View.GONE);
    }

    /**
     * Stores the flag and rebuilds the adapter so the filter takes effect at once.
     */
    public void setHideAcceptedOrders(boolean hide){
        isHidingAcceptedOrders= hide;
        refreshOrdenList();
    }

    /**
     * Opens the checklist form once per address; a stored checklist result only shows a notice.
     * The form gets the fixed code "OV", the address VRT and the general order status; should
     * selects the request code that goes on with closing.
     */
    public void openCheckList(boolean should) {
        if(mAddress.getHas_checklist_result()){
            Toast.makeText(getActivity(), R.string.checklist_answered, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), FormActivity.class);
        int status_id = RouteUtils.getGeneralOrderStatusId(mAddress.getOrders());
        intent.putExtra("code", "OV");
        intent.putExtra("vrt_id", mAddress.getVRT());
        intent.putExtra("status_id", status_id);
        // true comes from finishClosingAddress, false from other callers that only want the form.
        if(should)
        startActivityForResult(intent, REQUEST_CODE_CHECKLIST_CLOSE);
        else
            startActivityForResult(intent, REQUEST_CODE_CHECKLIST);
    }

    /**
     * Checks whether the address may be closed before validateSettings continues. An address with
     * a validated OTP skips every check and closes at once.
     */
    public void buttonCloseAction() {

        if(mAddress.getHas_otp_delivery()) {
            closeAddress();
            return;
        }

        // Every required event from the host must have a timestamp before any order check runs.
        if(!checkRequiredEventsAreUploaded()){
            Toast.makeText(mContext, R.string.required_events_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        SessionCache cache = SessionCache.getCache(getActivity());
        AppSettings appSettings = cache.getAppSettings();
        ArrayList<Reason> reasons = cache.getAll_reasons();
        // With closing allowed while orders are pending, each order needs coordinates and a reason
        // wherever reasons exist for its status; the strict branch below also refuses any pending
        // order.
        if (appSettings.ismAllowCloseWithPending()) {
            for(Orden orden : mOrdenList){
                // Orders with status 17, the status counted as canceled, are skipped by both
                // branches.
                if(orden.getOrder_status_id() == 17) continue;

                // Coordinates are set on an order only when its status is saved with a location,
                // so missing ones mean the order was never processed.
                if(orden.getLatitude()==null || orden.getLongitude()==null) {
                    Toast.makeText(getActivity(), getString(R.string.cant_close_order_no_reason), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reasons are matched by status, supplier and order type, the same three keys used
                // for each product below.
                ArrayList<Reason> ordenReason =  ReasonsHelper.getReasons(reasons, orden.getOrder_status_id(), orden.getSupplier_id(), orden.getOrderTypeId());

                if(orden.getProductos().size() > 0){
                    for(Product product: orden.getProductos()){
                        ArrayList<Reason> productReason = ReasonsHelper.getReasons(reasons, product.getStatus_id(), orden.getSupplier_id(), orden.getOrderTypeId());
                        // A pending product without a reason gives the generic notice; any other
                        // product whose status has reasons but has none gives a notice naming its
                        // code. For example, a rejected product with rejected-status reasons
                        // configured and no reasonId names that product.
                        if(product.getStatus_id() ==1 && product.getReasonId()==null && productReason.size() >0){
                            Toast.makeText(getActivity(), getString(R.string.cant_close_order_no_reason), Toast.LENGTH_SHORT).show();
                            return;
                        }else if(productReason.size() > 0 && product.getReasonId()==null){
                            String message = String.format(getString(R.string.product_without_reason),product.getCode());
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }else {
                    // Orders without products follow the same two rules with the order's own
                    // status and reason.
                    if(orden.getOrder_status_id() == 1 && orden.getReason_id()==null && ordenReason.size() > 0){
                        Toast.makeText(getActivity(), getString(R.string.cant_close_order_no_reason), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(ordenReason.size() > 0 && orden.getReason_id()==null ){
                        String message = String.format(getString(R.string.order_without_reason),orden.getCode());
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        } else {
            // Strict mode: a pending order or missing coordinates stop the close outright, and
            // products or orders need reasons where reasons are configured.
            for(Orden orden : mOrdenList){
                if(orden.getOrder_status_id() == 17) continue;
                // Status 1 is pending, so every order here must have been accepted, rejected or
                // canceled first.
                if(orden.getOrder_status_id() ==1 || orden.getLatitude()==null || orden.getLongitude()==null) {
                    Toast.makeText(getActivity(), R.string.cant_close_order, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<Reason> ordenReason =  ReasonsHelper.getReasons(reasons, orden.getOrder_status_id(), orden.getSupplier_id(), orden.getOrderTypeId());
                if(orden.getProductos() != null && orden.getProductos().size() > 0){
                    for(Product product: orden.getProductos()){
                        ArrayList<Reason> productReason = ReasonsHelper.getReasons(reasons, product.getStatus_id(), orden.getSupplier_id(), orden.getOrderTypeId());
                        if(productReason.size() > 0 && product.getReasonId()==null){
                            String message = String.format(getString(R.string.product_without_reason),product.getCode());
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }else if(ordenReason.size() > 0 && orden.getReason_id()==null ){
                    String message = String.format(getString(R.string.order_without_reason),orden.getCode());
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        validateSettings();
    }

    /**
     * Returns true when there is no host callback or no events to check, and false as soon as one
     * required event has a null timestamp.
     */
    private boolean checkRequiredEventsAreUploaded() {
        if(mCallBack == null) return true;
        // onGetDoneEventypes is called up to three times, so the host should return the same list
        // each time.
        if(mCallBack.onGetDoneEventypes()==null || mCallBack.onGetDoneEventypes().size() ==0) return true;
        for(EventType ev: mCallBack.onGetDoneEventypes()){
            if(ev.isRequired()){
                if(ev.getTimestamp()==null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Joins the collected errors into one dialog and stops closing; with no errors the revisit
     * policy decides the next step.
     */
    private void validateSettings() {
        ArrayList<String> errors = checkSettingsValidationErrors();
        if (errors.size() > 0) {
            StringBuilder message = new StringBuilder();
            for(String error: errors){
                // Because addErrorTolist never stores duplicates, only the real last entry matches
                // here, so ["A","B"] becomes "A", a blank line, then "B".
                if(error.equals(errors.get(errors.size()-1)))
                    message.append(error);
                else {
                    message.append(error);
                    message.append("\n\n");
                }
            }
            MessageDialogFragment errorDialogErrors = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), message.toString(), null, true);
            errorDialogErrors.show(getFragmentManager(), "error");
        } else {
            checkRevisitSetting();
        }
    }

    /**
     * This list response to validation requirements before the closing of the address, Errors must be added in order, the fisrt error added will be shown firt
     */
    private ArrayList<String> checkSettingsValidationErrors() {
        ArrayList<String> errorsList = new ArrayList<>();

        SessionCache cache = SessionCache.getCache(getActivity());

        // Checks run per order but their messages are deduplicated, so address-wide rules such as
        // the signature and document checks show once however many orders there are.
        for (Orden currentOrden : mOrdenList) {
            if (mSignatureSetting == AppSettings.SIGNATURE_ALWAYS) {
                if (!mAddress.getHasSignature()) {
                    addErrorTolist(getString(R.string.must_register_signature), errorsList);
                }
            }

            ArrayList<Reason> reasons = cache.getAll_reasons();

            //Check signature mandatory if there is products
            if(currentOrden.getProductos()!=null && currentOrden.getProductos().size() >0) {
                for(Product prod: currentOrden.getProductos()){
                    if(prod.getReasonId()!=null){
                        Reason reason = ReasonsHelper.getReasonById(reasons, prod.getReasonId());
                        if(reason!=null && reason.isSignature()){
                            if(!mAddress.getHasSignature())
                                addErrorTolist(getString(R.string.must_register_signature), errorsList);
                        }
                    }
                }
            }else if (currentOrden.getReason_id() != null) {
                Reason reason = ReasonsHelper.getReasonById(reasons, currentOrden.getReason_id());
                if(reason!=null && reason.isSignature()){
                    if(!mAddress.getHasSignature())
                        addErrorTolist(getString(R.string.must_register_signature), errorsList);
                }

            }




            // PICTURE_ALWAYS needs a picture on each order when per-order pictures are enabled,
            // otherwise one picture on the address.
            if (mPictureSetting == AppSettings.PICTURE_ALWAYS) {
                if(cache.getAppSettings().ismAllowPictureOrder()){
                if (!currentOrden.getHasImages()) {
                    addErrorTolist(getString(R.string.must_register_picture_for_order), errorsList);
                }}else {
                    if (!mAddress.getHasImage()) {
                        addErrorTolist(getString(R.string.must_register_picture), errorsList);
                    }
                }
            } else if (mPictureSetting == AppSettings.PICTURE_ALWAYS_IFREJECTED) {
                // Only status 4 (fully rejected) triggers this rule; partially rejected orders do
                // not need a picture.
                if (!mAddress.getHasImage() && currentOrden.getOrder_status_id() == KEY_PRODUCT_FULL_REJECTED) {
                    addErrorTolist(getString(R.string.must_register_picture), errorsList);
                }
            }

            // force_document requires a document on the address regardless of order status.
            if(cache.getAppSettings().isForce_document()){
                if(!mAddress.getHas_document()){
                    addErrorTolist(getString(R.string.must_register_document), errorsList);
                }
            }



        }
        return errorsList;
    }

    /**
     * Keeps the first occurrence of each message, which keeps the order the javadoc above
     * describes.
     */
    private void addErrorTolist(String error, ArrayList<String> errorsList) {
        if (!errorsList.contains(error))
        errorsList.add(error);
    }

    /**
     * Picks the revisit choice from the revisit setting and starts offlineRequestCloseOrder;
     * REVISIT_ASK defers this to a dialog, and a value matching no case does nothing.
     */
    private void checkRevisitSetting() {

        // NEVER and ALWAYS fix mSelectionToClose at 0 and 1; IF_REJECTED derives it from the
        // orders.
        switch (mRevisitAction) {
            case AppSettings.REVISIT_ASK:
                askRevisit();
                break;
            case AppSettings.REVISIT_NEVER:
                mSelectionToClose = 0;
                offlineRequestCloseOrder();
                break;
            case AppSettings.REVISIT_ALWAYS:
                mSelectionToClose = 1;
                offlineRequestCloseOrder();
                break;
            case AppSettings.REVISIT_IF_REJECTED:
                checkIfOrdersRejected();
                break;
        }
    }

    /**
     * Marks the address for revisit when any order is fully or partially rejected; accepted,
     * pending and canceled orders leave it at 0.
     */
    private void checkIfOrdersRejected() {
        mSelectionToClose = 0;
        for (Orden order : mOrdenList) {
            // One rejected order is enough, so the loop stops at the first one.
            if(order.getOrder_status_id() ==KEY_PRODUCT_FULL_REJECTED || order.getOrder_status_id() ==KEY_PRODUCTO_PARTIAL_REJECTED){
                mSelectionToClose = 1;
                break;
            }


        }
        offlineRequestCloseOrder();
    }

    /**
     * The dialog result becomes mSelectionToClose (1 for a revisit) before closing goes on;
     * dismissing the dialog without choosing leaves the address open.
     */
    private void askRevisit() {
        ChooseRevisitDialogFragment.newInstance(new ChooseRevisitDialogFragment.OnChooseRevisitListener() {
            @Override
            public void onSelectionSelected(boolean shouldReVisit) {
                Log.i(TAG, "onSelectionSelected: " +shouldReVisit);
                mSelectionToClose = shouldReVisit ? 1:0;
                offlineRequestCloseOrder();
            }
        }).show(getFragmentManager(), "choose_revisit");
    }

    /**
     * Shows or hides the invoice totals row; amounts come back through the InvoiceHelper callback,
     * and each zero amount is shown as "-".
     */
    public void refreshPrice() {
        if(InvoiceHelper.isInvoice(mAddress.getOrders())){
            // A round_invoice of 0 switches to whole-number formatting for this and every later
            // refresh.
            if(SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice() ==0)
                df = new DecimalFormat("#,###");
            layout_products_view_price.setVisibility(View.VISIBLE);
            InvoiceHelper.getAmountsByVisit(mAddress.getOrders(), new InvoiceHelper.OnInvoiceHelperListener() {
                @Override
                public void onAmounts(double cash, double cheque, double documents, double payed) {
                    // Only cash, cheque and document amounts are shown; the paid amount is not
                    // displayed.
                    mTextView_price_cash.setText(cash==0?"-":df.format(cash));
                    mTextView_price_cheque.setText(cheque==0?"-":df.format(cheque));
                    mTextView_price_credit.setText(documents==0?"-":df.format(documents));
                }
            });
        }else {
            layout_products_view_price.setVisibility(View.GONE);
        }

    }



    /**
     * Method usefull for closing activity operations
     *
     * @param vg
     */
    public void deactivateAll(ViewGroup vg) {
        // Disables each child and, depth first, all of its descendants, so nested buttons are
        // blocked too; the passed group itself is left as is.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(false);
            child.setClickable(false);
            if (child instanceof ViewGroup) {
                deactivateAll((ViewGroup) child);
            }
        }
    }

    /**
     * Function for evaluating the visibility of icons checkmarks
     * */
    public void showCheck() {
        // The comment tick depends on trimmed text, so a blank comment shows no tick; the
        // signature tick appears when either a stored URL or the signature flag is present.
        mCheckImageComment.setVisibility(TextUtils.isEmpty(mAddress.getComment().trim()) ? View.INVISIBLE : View.VISIBLE);
        mCheckImagePicture.setVisibility((mAddress.getHasImage())? View.VISIBLE:View.INVISIBLE);
        mCheckImageSignature.setVisibility((mAddress.getSignatureUrl()==null && !mAddress.getHasSignature())?  View.INVISIBLE:View.VISIBLE);
        img_check_document.setVisibility(mAddress.getHas_document() ?  View.VISIBLE:View.INVISIBLE);
    }

    private void setListSize() {
        //produce the width and height of the window to adjust the list size
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;

    }

    /**
     * Method for closing address or revisit address
     */


    private void offlineRequestCloseOrder() {
        // Counts other open, non-deposit addresses with a different scenario id; when this address
        // has scenario id 0 the count stays 0. For example, three other open addresses give a
        // count of 3, and the postpone question is asked if the setting allows it.
        SessionCache cache = SessionCache.getCache(mContext);
        int numeroVisitasPentiendes = 0;
        for (Address dir : cache.getAddressList()) {
            if (dir.isDeposit()) continue;
            if (dir.getClosed() == true) continue;
            // This skip depends on mAddress, not dir, so scenario id 0 ends every iteration
            // without counting.
            if (mAddress.getAddressScenarioId() == 0) continue;

            if (mAddress.getAddressScenarioId() != dir.getAddressScenarioId()) {
                numeroVisitasPentiendes++;
            }
        }
        // The yes branch asks for a delay in minutes and stores it on the address before closing;
        // no, or the setting being off, closes straight away.
        if (cache.getAppSettings().isAllow_prepod_event() && numeroVisitasPentiendes > 0) {
            YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(getString(R.string.title_dialog_drivin), getString(R.string.wish_postpone_notification),
                    new YesNoDialogFragment.YesNoDialogListener() {
                        @Override
                        public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                            //If the user select yes, then show a new dialog to set the time for postpone..
                            SelectTimePostponeDialog timePickerDialog = SelectTimePostponeDialog.newInstance(getString(R.string.select_time_postpone_notification), null, new SelectTimePostponeDialog.SelectTimePostponeListener() {
                                @Override
                                public void onDialogPositiveClick(int minutes) {
                                    // Saved on mAddress before closeAddress writes the address to
                                    // the cache and Realm, so the delay travels with the closed
                                    // record.
                                    mAddress.setNotificate_next_delay(minutes);
                                    finishClosingAddress();
                                }
                            });
                            timePickerDialog.show(getFragmentManager(), "postpone");
                        }

                        @Override
                        public void onYesNoDialogNegativeClick() {
                            //If the user decides no, then follow closing..
                            finishClosingAddress();
                        }
                    }, getString(R.string.yes), getString(R.string.no));
            yesNoDialog.show(getFragmentManager(), "yesNoDialog");
        } else {
            finishClosingAddress();
        }
    }

    /**
     * Fills the checklist first when checklists are on and none is stored; the checklist result
     * comes back through REQUEST_CODE_CHECKLIST_CLOSE, which sets the flag and calls this method
     * again, so closeAddress then runs.
     */
    private void finishClosingAddress(){
        SessionCache cache = SessionCache.getCache(getActivity());
        // The has_checklist_result flag keeps this from reopening the form in a loop.
        if(cache.getAppSettings().isAllow_checklist() && !mAddress.getHas_checklist_result()){
            openCheckList(true);
        }else {
            closeAddress();
        }
    }



    /**
     * Final close: records a manual stop when the device is inside the stop area, marks the
     * address closed with its revisit choice, stamps the close time, saves the orders to the cache
     * and Realm, and then asks the activity to finish, possibly after a distance warning.
     */
    private void closeAddress() {
        SessionCache cache = SessionCache.getCache(getActivity());
        // Runs before the address is changed, reading the start time set by setStartTime.
        checkManualStop(cache);

        mAddress.setClosed(true);

        // Only 0 and 1 change the revisit flag; any other value keeps whatever the address already
        // had.
        if (mSelectionToClose == 1) {
            mAddress.setRevisit(true);
        } else if (mSelectionToClose == 0) {
            mAddress.setRevisit(false);
        }
        // getTimeInMillis is epoch milliseconds whatever the zone; the synced server time replaces
        // it unless the cache reports 0, which is rendered as "0".
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String visitFinalTimeStamp = String.valueOf(calendar.getTimeInMillis());
        String syncedServerTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());


        Log.i(TAG, "offlineRequestCloseOrder: TIMESTAMP FROM ANDROID" + visitFinalTimeStamp);
        Log.i(TAG, "offlineRequestCloseOrder: TIMESTAMP SYNCED SERVER" + syncedServerTime);

        visitFinalTimeStamp = syncedServerTime.equals("0") ? visitFinalTimeStamp : syncedServerTime;


        mAddress.setEditedTimestamp(visitFinalTimeStamp);
        mAddress.setShouldUpdate(true);
        // Orders are taken from the session order list, where setInfoOrders and the other screens
        // store their edits, before reasons are derived from the items.
        mAddress.setOrders(cache.getOrdenList());
        RouteUtils.setOrderReasonByItems(mAddress.getOrders());
        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);

        //Tomar los datos seteados
        createAddressObjectDatabase();
        // A distance alert needs the setting to be null or true, a georeferenced address, a
        // non-zero stop area and an address outside that area; then the activity finishes only
        // after the user confirms the warning.
        if((cache.getAppSettings().getAllow_pod_distance_alert() == null || cache.getAppSettings().getAllow_pod_distance_alert()) && mAddress.getIsGeoref() && SessionCache.getCache(getActivity()).getmKnownStopArea()!=0 && !getIsCloseToPosition(mAddress)) {
            String message = String.format(getString(R.string.farfrom_visit_msg), SessionCache.getCache(getActivity()).getmKnownStopArea());
            MessageDialogFragment errorDialogErrors = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                    message, new MessageDialogFragment.MessageDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {

                            ((OrdenesActivity) getActivity()).finish_closing();
                        }
                    }, false);
            errorDialogErrors.show(getFragmentManager(), "message_error");
        } else {
            ((OrdenesActivity) getActivity()).finish_closing();
        }
    }

    /**
     * Compares the address location with the first order's location; an order without a location
     * counts as far away. For example, with a stop area of 100 and a distance of 40 the result is
     * true; at 150 it is false. The address must have at least one order.
     */
    private boolean getIsCloseToPosition(Address address) {
        if (address.getOrders().get(0).getLocation() != null) {
            Float distanceToVisit = address.getLocation().distanceTo(address.getOrders().get(0).getLocation());
            if (distanceToVisit < SessionCache.getCache(getActivity()).getmKnownStopArea()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a Realm copy of the address to the route entry with this route id, creating the
     * route entry in the same transaction when none exists; each call adds a new AddressRealm
     * rather than replacing one.
     */
    private void createAddressObjectDatabase() {
        int route_id = route.getId();
        Log.i(TAG, "createAddressObjectDatabase: " + route_id);

        // The route id is taken from the route read in onCreate, the first route in the session.
        routeRealm = realm.where(RouteRealm.class).equalTo("route_id", route_id).findFirst();
        if (routeRealm == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    AddressRealm addressRealm = new AddressRealm(mAddress);
                    realm.copyToRealm(addressRealm);
                    routeRealm = realm.createObject(RouteRealm.class, route.getId());
                    routeRealm.getAddressRealmList().add(addressRealm);
                    realm.copyToRealmOrUpdate(routeRealm);
                }
            });
        } else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The found routeRealm is managed by this same Realm, so it can be changed
                    // inside the transaction without another lookup.
                    AddressRealm addressRealm = new AddressRealm(mAddress);
                    realm.copyToRealm(addressRealm);
                    routeRealm.getAddressRealmList().add(addressRealm);
                    realm.copyToRealmOrUpdate(routeRealm);
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Balances Realm.getDefaultInstance from onCreate; onCreateView may run without a Realm only
     * if onCreate failed first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (realm != null)
        realm.close();
    }

    /**
     * Saves a manual stop when the last stored location lies within the known stop area of the
     * address.
     */
    private void checkManualStop(SessionCache cache) {
        LocationPreferences pref = new LocationPreferences(mContext);
        LocationObject locationObject = pref.getLocationObject();
        // Without a stored location the point defaults to latitude 0, longitude 0 before the
        // distance is measured.
        double lat = 0;
        double lng = 0;
        if (locationObject != null) {
            lat = locationObject.getLat();
            lng = locationObject.getLng();
        }

        Location lastLocation = new Location("");
        lastLocation.setLatitude(lat);
        lastLocation.setLongitude(lng);
        double distance = lastLocation.distanceTo(mAddress.getLocation());
        // The distance is in meters, as Location.distanceTo returns; the stop area is compared in
        // the same unit.
        if (distance < cache.getmKnownStopArea() ) {
            saveStop(cache, mAddress, lastLocation, distance);


        }
    }

    /**
     * Builds a final, manual, planned stop for this address from the last location and stores it
     * in the local database; the duration in minutes comes from the visit start time.
     */
    private void saveStop(SessionCache cache, Address mAddress, Location lastLocation, double distance) {
        ArrayList<Integer> addressAdded = new ArrayList<>();
        addressAdded.add(mAddress.getAddressScenarioId());

        DrivinStop stop = new DrivinStop();
        stop.setStopId(mAddress.getId());
        stop.setLatitude(lastLocation.getLatitude());
        stop.setLongitude(lastLocation.getLongitude());
        stop.setAddressScenariosIds(addressAdded);
        stop.setmType(DrivinStop.PLANNED_STOP);
        stop.setIsFinalStop(true);
        // The first route is fetched again from the cache; the list must not be empty, since
        // get(0) throws otherwise.
        Route route = cache.getRouteList().get(0);
        stop.setRouteId(route != null ? route.getId() : null);
        stop.setOrganizationId(cache.getActiveVehicle().getOrganizationId());
        // mStartDateTime holds milliseconds as text and is turned into seconds; it must have been
        // set by setStartTime.
        double startTime = Double.valueOf(mAddress.getmStartDateTime()) / 1000;
        stop.setStartTimestamp(startTime);

        //Check local time to validate time
        Calendar calendar = Calendar.getInstance();
        double closeDate = calendar.getTimeInMillis();
        // Server time wins when known. For example, a start of 1,000,000 ms is 1000 s; a close at
        // 1,150,000 ms is 1150 s; the 150 s gap is 2.5 minutes, and a 30 s visit (0.5) is raised
        // to 1 minute.
        double serverTime = SettingsCache.getCache(mContext).getServerTime();
        double differenceTime = serverTime != 0 ? serverTime : closeDate;
        differenceTime = (differenceTime / 1000 - startTime);
        differenceTime = differenceTime / 60;

        //if the time difference is less than 1 minute, then put 1 minute
        differenceTime = differenceTime < 1 ? 1 : differenceTime;

        stop.setDuration(differenceTime);
        stop.setManual(true);
        stop.setDistanceToPod(distance);
        Database sqlHelper = Database.getDatabase(mContext);

        sqlHelper.insert(stop);


    }

    /**
     * Stamps the start time once per address: an existing value is kept, and synced server time is
     * preferred over the device clock.
     */
    private void setStartTime() {
        long startDate = 0;
        if (mAddress != null && mAddress.getmStartDateTime() == null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            startDate = calendar.getTimeInMillis();
            String visitInitialTimeStamp = String.valueOf(startDate);
            String syncedServerTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());
            // The cache gives 0 when no server time is synced, which shows as "0" and falls back
            // to the device time.
            visitInitialTimeStamp = syncedServerTime.equals("0") ? visitInitialTimeStamp : syncedServerTime;
            mAddress.setmStartDateTime(visitInitialTimeStamp);
        }
    }

    /**
     * Routes a row click: finished addresses, "envase" orders and status 17 orders are ignored;
     * billed orders offer a reprint; pickup orders open the pickup screen; orders without products
     * open the status dialog; the rest open the products screen.
     */
    @Override
    public void onOrdenSelected(Orden orden, int position) {
        //Ignore order clicked if it's done!
        if ((mAddress.getIsFinished() && !mAddress.getRevisit()) || orden.getCode().contains("envase") || orden.getOrder_status_id() == 17)
            return;

        // Authorization checks come after the ignore rules, so ignored rows never show
        // authorization notices.
        if (validateAuthVisit()) return;
        // A billed order matched by VisitType.isLipigas is never edited again; the user may only
        // reprint its document.
        if(VisitType.isLipigas(orden) && (orden.getBilling_information()!=null && orden.getBilling_information().isBilled() )){

            showPrintCopyDialog(orden);
            return;
        }

        // The same pickup test as blockAcceptRejectButtons; the active order and address go to the
        // cache because PickupActivity gets no order in its intent.
        if((orden.getDrivin_pickups()!=null && orden.getDrivin_pickups().size() !=0 )|| (orden.getOrderTypeId() == 2 && appSettings.isAllow_create_pickups())) {
            SessionCache cache = SessionCache.getCache(getActivity());
            cache.setActiveOrden(orden);
            cache.setActiveAddress(mAddress);
            Intent intent = PickupActivity.getIntent(getActivity());
            // onActivityResult has no branch for REQUESTCODE_PICKUP; the list refreshes through
            // onResume when the fragment comes back to the front.
            startActivityForResult(intent, REQUESTCODE_PICKUP);
            return;
        }

        // Orders without products change status through ChangeStateOrderFragment, which calls back
        // sendOfflineRefreshSignal.
        if (orden.getProductos().size() ==0) {
            ChangeStateOrderFragment fragmentDialog = ChangeStateOrderFragment.newInstance(orden);
            fragmentDialog.setListener(this);

            //Show dialog to change the order status
            fragmentDialog.show(getFragmentManager(), "change_order_status_dialog");
        } else {

            SessionCache cache = SessionCache.getCache(mContext);
            cache.setActiveOrden(orden);
            cache.setActiveAddress(mAddress);
            startActivity(ProductsActivity.getIntent(mContext, orden, mVehicle));
        }
    }

    /**
     * Asks before reprinting a billed order; the printer screen gets the vehicle, the order, the
     * billed volume and the emergency-copy flag, and the active address is set in the cache first.
     */
    private void showPrintCopyDialog(Orden orden) {
        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance("Drivin",
                "Esta orden ya ha sido facturada y es imposible modificarla, ¿Desea volver a imprimir el documento?",
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        Intent intent = new Intent(getActivity(), PrinterActivity.class);
                        intent.putExtra(KEY_VEHICLE, (Parcelable) mVehicle);
                        SessionCache.getCache(getActivity()).setActiveAddress(mAddress);
                        intent.putExtra("orden", (Parcelable) orden);
                        // The billed quantity is text parsed as a double and truncated to int, so
                        // "12.7" is sent as 12; a non-numeric value throws here.
                        intent.putExtra("volume", (int)Double.parseDouble(orden.getBilling_information().getBilled_quantity()));
                        intent.putExtra(PrinterActivity.KEY_EMERGENCYCOPY, true);
                        startActivity(intent);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }, getString(R.string.accept), getString(R.string.cancel));

        yesNoDialog.show(getFragmentManager(), "yesno_dialog");

    }

    /**
     * Returns true to block an action: while authorization is pending with no answer, or when the
     * answer was a refusal and nothing is pending. A null answer with nothing pending lets the
     * action through.
     */
    private boolean validateAuthVisit() {
        // A pending request always blocks until an answer is stored.
        if(mAddress.isHas_pending_authorize()  && mAddress.getAuthorize_visit() == null) {
            Toast.makeText(mContext, getString(R.string.pendind_auh), Toast.LENGTH_SHORT).show();
            return true;
        }else if(mAddress.getAuthorize_visit() != null && !mAddress.getAuthorize_visit() && !mAddress.isHas_pending_authorize()) {
            Toast.makeText(mContext, getString(R.string.request_auth_rejected), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    /**
     * mContext is set in onCreate, so calls before that do nothing.
     */
    private void refreshOrdenList() {
        if (mContext != null) {
            restoreOrderDataOffline();
        }
    }

    /**
     * Sets every order except status 17 to the new status, keeping each old status by index so
     * restorePreviousStatuses can undo a failed save, then disables the list and saves.
     */
    private void changeStatusIdOrdenes(int status_id, Reason selectedReason) {
        ArrayList<Orden> tempOrdenes = mOrdenList;
        ArrayList<Orden> list = new ArrayList<>();
        // Cleared first so the snapshot always lines up index by index with the current list.
        mPreviousStatuses.clear();
        for (int i = 0; i < tempOrdenes.size(); i++) {
            Orden newOrden = tempOrdenes.get(i);
            mPreviousStatuses.add(newOrden.getOrder_status_id());
            // Canceled orders keep their status but stay in the list, so indices still match the
            // snapshot.
            if (newOrden.getOrder_status_id() == 17) {
                list.add(newOrden);
                continue;
            }
            newOrden.setOrder_status_id(status_id);
            list.add(newOrden);
        }
        mOrdenList = list;
        // Stops row clicks while the location lookup and save are under way;
        // restorePreviousStatuses turns the list on again when the save fails.
        mListOrdenes.setEnabled(false);
        saveOrder(selectedReason);
    }

    private void rejectAllOrders(Reason selectedReason) {
        changeStatusIdOrdenes(KEY_PRODUCT_FULL_REJECTED, selectedReason);
    }

    private void acceptAllOrders(Reason selectedReason) {
        changeStatusIdOrdenes(KEY_PRODUCT_FULL_ACCEPTED, selectedReason);
    }


    /**
     * Turns using_appoved into the status word updateOrdersByStatus expects; both cases pass the
     * same reason through.
     */
    public void saveOrder(Reason selectedReason) {
        switch (!using_appoved ? "reject" : "approve") {
            case "reject":
                updateOrdersByStatus("reject", selectedReason);
                break;
            case "approve":
                updateOrdersByStatus("approve", selectedReason);
                break;
        }
    }

    /**
     * Declared here but assigned in onCreate; also used for the location retry when creating an
     * order.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Order statuses from before the last mass change, by list index.
     */
    private ArrayList<Integer> mPreviousStatuses = new ArrayList<>();
    /**
     * Gates the save on a location: without either location permission the old statuses come back
     * silently, and a null last location brings them back with a warning dialog. A non-null
     * location only lets setInfoOrders run, which reads the stored LocationPreferences position.
     */
    public void updateOrdersByStatus(final String status, Reason selectedReason) {
        // Both fine and coarse must be missing to fail; either one is enough to continue.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            restorePreviousStatuses();
            return;
        }

        // The callback may arrive later, so the list stays disabled until it runs.
        LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, location -> {
            if (location != null) {
                        setInfoOrders(status, selectedReason);
                    } else {
                        restorePreviousStatuses();
                        String message = getString(R.string.unable_gps_info);
                        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                message,
                                null,
                                true).show(getFragmentManager(), "error_gps");
                    }
                });

    }

    /**
     * Restores statuses by index up to the shorter of the two lists and turns the list back on; an
     * empty snapshot only turns the list on.
     */
    private void restorePreviousStatuses() {
        // The pairing assumes mOrdenList kept its order since the snapshot.
        for (int i = 0; i < mPreviousStatuses.size() && i < mOrdenList.size(); i++) {
            mOrdenList.get(i).setOrder_status_id(mPreviousStatuses.get(i));
        }
        mListOrdenes.setEnabled(true);
    }

    /**
     * Writes the mass result into the session order list: each order except status 17 gets the
     * reason, status, timestamp and stored position, and each of its products the same reason,
     * status and timestamp. The address is then flagged as close or not, invoice amounts are
     * saved, and the cache, address and list are refreshed.
     */
    private void setInfoOrders(String status, Reason selectedReason) {
        LocationPreferences pref = new LocationPreferences(getActivity());
        LocationObject loc = pref.getLocationObject();

        SessionCache cache = SessionCache.getCache(mContext);
        // Works on the cache's order list rather than mOrdenList; the result is written back to
        // both the cache and mAddress below.
        ArrayList<Orden> ordenesArray = cache.getOrdenList();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String visitInitialTimeStamp = String.valueOf(calendar.getTimeInMillis());
        String syncedServerTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());
        // Same time rule as elsewhere: synced server time unless the cache reports 0.
        visitInitialTimeStamp = syncedServerTime.equals("0") ? visitInitialTimeStamp : syncedServerTime;
        // Any word other than "reject" counts as accept.
        int newStatus = status.equals("reject") ? KEY_PRODUCT_FULL_REJECTED : KEY_PRODUCT_FULL_ACCEPTED;

        // The stored location object must exist here; updateOrdersByStatus checks only the fresh
        // location for null, not this one.
        double lat = loc.getLat();
        double lng = loc.getLng();

        for (Orden orden : ordenesArray) {
            // Canceled orders keep their reason, status and position.
            if (orden.getOrder_status_id() == 17) continue;
            orden.setReason_id(selectedReason==null?null:selectedReason.getId() );
            orden.setOrder_status_id(newStatus);
            orden.setEditedTimestamp(visitInitialTimeStamp);
            orden.setLatitude(lat);
            orden.setLongitude(lng);

            double currentVelocity = loc.getmSpeed();
            float accuracy = loc.getmAccuracy();
            orden.setmLocationTimestamp(loc.getLocation_timestamp());
            orden.setmSpeed(currentVelocity);
            orden.setmAccuracy(accuracy);

            for (Product product : orden.getProductos()) {
                product.setReasonId(selectedReason == null ? null : selectedReason.getId());
                product.setStatus_id(newStatus);
                // Accepted products are fully delivered and rejected ones deliver nothing; a
                // product of 5 units gets 5 on accept and 0 on reject.
                product.setDelivered_units(newStatus == 2 ? product.getUnits() : 0);
                product.setEditedTimestamp(visitInitialTimeStamp);
            }
        }

        // Closeness uses the first order's location against the address location within the known
        // stop area; a missing location or a non-georeferenced address gives false.
        if(cache.getActiveAddress().getIsGeoref() && ordenesArray.get(0).getLocation()!=null
                && cache.getActiveAddress().getLocation().distanceTo(ordenesArray.get(0).getLocation()) < cache.getmKnownStopArea()){
            mAddress.setClose_to_position(true);
        }else {
            mAddress.setClose_to_position(false);
        }

        // Runs before the orders are stored so invoice amounts are saved on the same objects.
        saveCustomForInvoice(ordenesArray);
        cache.setOrdenList(ordenesArray);
        mAddress.setOrders(ordenesArray);
        cache.setActiveAddress(mAddress);
        onOrderUpdateOffline();
    }

    /**
     * Invoice amounts are saved only when the orders form an invoice, with the app's rounding
     * setting.
     */
    private void saveCustomForInvoice(ArrayList<Orden> orders) {
        if (InvoiceHelper.isInvoice(orders)) {
            InvoiceHelper.saveAmountValues(orders, SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice());
        }
    }

    /**
     * Marks the address for upload and redraws from its orders; used after pickups and mass
     * changes.
     */
    public void onOrderUpdateOffline() {
        mAddress.setShouldUpdate(true);
        restoreOrderDataOffline();
    }

    /**
     * Rebuilds the adapter from mAddress, optionally leaving out fully accepted orders, then
     * refreshes ticks, prices, the pickup counter when every order is a pickup, and the status
     * counters from the unfiltered list.
     */
    public void restoreOrderDataOffline() {
        adapter.clear();
        mOrdenList = mAddress.getOrders();
        ArrayList<Orden> orders_list= new ArrayList<>();
        // Only status 2 is hidden; partially rejected or canceled orders stay visible.
        if(isHidingAcceptedOrders) {
            for (Orden orden : mOrdenList) {
                if(orden.getOrder_status_id() != KEY_PRODUCT_FULL_ACCEPTED)
                    orders_list.add(orden);
            }
        }else {
            orders_list = mOrdenList;
        }

        // Adding the unfiltered list itself means the adapter and mOrdenList share one list object
        // when not hiding.
        adapter.addAll(orders_list);
        adapter.notifyDataSetChanged();




        showCheck();
        refreshPrice();
        if (allArePickup) refreshPickupCount();
        refreshCountOrders();
    }

    /**
     * Counts each status against the total order count. For example, five orders with two accepted
     * and one of status 17 show "2/5" accepted and "1/5" canceled; statuses outside 1–4 and 17 are
     * counted nowhere.
     */
    private void refreshCountOrders() {
        int pending = 0, accepted = 0, partial = 0, rejected = 0, canceled = 0, totalCount = mAddress.getOrders().size();
        for (Orden orden : mAddress.getOrders()) {
            // Status 17 has no named constant; it is counted here as canceled.
            switch (orden.getOrder_status_id()) {
                case KEY_PRODUCTO_PENDIND:
                    pending++;
                    break;
                case KEY_PRODUCT_FULL_ACCEPTED:
                    accepted++;
                    break;
                case KEY_PRODUCTO_PARTIAL_REJECTED:
                    partial++;
                    break;
                case KEY_PRODUCT_FULL_REJECTED:
                    rejected++;
                    break;
                case 17:
                    canceled++;
                    break;
            }
        }
        // Every counter uses the full total, so the five values add up to the total only when no
        // order has another status.
        countPending.setText(String.format("%d/%d", pending, totalCount));
        countAccepted.setText(String.format("%d/%d", accepted, totalCount));
        countPartial.setText(String.format("%d/%d", partial, totalCount));
        countRejected.setText(String.format("%d/%d", rejected, totalCount));
        countCanceled.setText(String.format("%d/%d", canceled, totalCount));
    }

    /**
     * Shows completed pickups out of all pickups on the address, where pickup status 2 counts as
     * done. With orders holding 3 and 2 pickups and one done, the text ends in "1/5". Every order
     * must have a non-null pickup list.
     */
    private void refreshPickupCount() {
        int done =0,total=0;
        for (Orden orden: mAddress.getOrders()){
            // Called only when allArePickup is true, so each order here carries a pickup list.
            total += orden.getDrivin_pickups().size();
            for (DrivinPickup pickup : orden.getDrivin_pickups())
                if(pickup.getPickup_status_id() == 2)
                    done++;
        }
        pickupsCount.setText(String.format("Retiros: %d/%d", done,total));
    }

    /**
     * Callback from ChangeStateOrderFragment and RemoteProductDao; marks the address for upload
     * and redraws.
     */
    @Override
    public void sendOfflineRefreshSignal() {
        mAddress.setShouldUpdate(true);
        restoreOrderDataOffline();

    }

    /**
     * Adds one extra "envase" order: if any order's code already contains "envase", a notice is
     * shown and nothing is added. Otherwise a dialog asks for an item and a value and passes both
     * to checkLocationEnvase.
     */
    public void createNewOrderForCCU() {
        // At most one such order per address; its code always starts with "envase" once created.
        for (Orden ord : mOrdenList) {
            if (ord.getCode().contains("envase")) {
                Toast.makeText(mContext, R.string.add_aditional_order, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        final Context context = getActivity();
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(context);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.view_add_order_dialog, null);
        dialogBuilder.setView(dialogView);

        //init dialog ui elements
        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        final EditText mEditText_value = (EditText) dialogView.findViewById(R.id.mEditText_value);
        final Spinner mSpinner = (Spinner) dialogView.findViewById(R.id.mSpinner);
        // The first entry is a placeholder; position 0 means no choice was made.
        final ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.pick_item));
        list.add("envase");
        ArrayAdapter<String> reasonsAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_dropdown_item_1line, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView mTextView = (TextView) super.getView(position, convertView, parent);
                mTextView.setTextColor(getResources().getColor(R.color.black_color));
                return mTextView;
            }
        };
        reasonsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        mSpinner.setAdapter(reasonsAdapter);
        Button mButton_cancel = (Button) dialogView.findViewById(R.id.mButton_cancel);
        Button mButton_accept = (Button) dialogView.findViewById(R.id.mButton_accept);

        mButton_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        mButton_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the item choice and a non-blank value are required before any location
                // lookup.
                if (mSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(context, R.string.pick_item, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mEditText_value.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, R.string.must_insert_value, Toast.LENGTH_SHORT).show();
                    return;
                }

                checkLocationEnvase(list, mSpinner, mEditText_value, alertDialog);

            }

        });

        alertDialog.show();


    }

    /**
     * Uses the stored location when there is one. Otherwise a retry dialog fetches the fused last
     * location, stores it in LocationPreferences and continues; a missing permission or a null
     * location ends the retry without creating the order.
     */
    public void checkLocationEnvase(final ArrayList<String> list, final Spinner mSpinner, final EditText mEditText_value, final Dialog alertDialog) {
        LocationPreferences pref = new LocationPreferences(mContext);
        LocationObject loc = pref.getLocationObject();
        // A null stored location is the only case that needs the retry dialog.
        if (loc == null) {
            String message = "Error, GPS sin informacion, desea reintentar?";
            YesNoDialogFragment fragment = YesNoDialogFragment.newInstance("Aviso", message, new YesNoDialogFragment.YesNoDialogListener() {
                @Override
                public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                    // Without either location permission the retry gives up silently.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // The fresh location is stored for later use in the same way setInfoOrders
                    // reads it, then the order is built.
                    mFusedLocationProviderClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        LocationPreferences pref = new LocationPreferences(getActivity());
                                        LocationObject loc = new LocationObject();
                                        loc.setmSpeed((double) location.getSpeed());
                                        loc.setmAccuracy(location.getAccuracy());
                                        loc.setLocation_timestamp(location.getTime());
                                        loc.setLat(location.getLatitude());
                                        loc.setLng(location.getLongitude());
                                        pref.setLocationObject(loc);
                                        setInfoEnvase(loc, list, mSpinner, mEditText_value, alertDialog);
                                    }

                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                }

                @Override
                public void onYesNoDialogNegativeClick() {

                }
            }, getString(R.string.accept), getString(R.string.cancel));
            fragment.show(getFragmentManager(), "error_gps");
        } else {
            setInfoEnvase(loc, list, mSpinner, mEditText_value, alertDialog);
        }
    }

    /**
     * Builds an accepted order of type 1 for the current address, stamps it with the current time
     * and position, adds it to the address, redraws, and then writes the address and orders to the
     * cache before closing the dialog.
     */
    private void setInfoEnvase(LocationObject loc, ArrayList<String> list, Spinner mSpinner, EditText mEditText_value, Dialog alertDialog) {

        Orden order = new Orden();
        // The code is the chosen item plus the address code; "envase" with address code "A123"
        // gives "envaseA123", which later stops a second one and ignores clicks on it.
        String codeEnvase = list.get(mSpinner.getSelectedItemPosition()) + mAddress.getCode();

        order.setCode(codeEnvase);
        order.setOrderTypeId(1);
        order.setCustom_2(String.valueOf(11));
        order.setOrder_status_id(KEY_PRODUCT_FULL_ACCEPTED);
        order.setTipo_visita("CCU");
        order.setItems(new ArrayList<>());
        order.setCustom_3(mEditText_value.getText().toString());

        //set the edited timestamp of the order
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        String orderTimeStamp = String.valueOf(calendar.getTimeInMillis());
        String syncedServerTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());
        // use the synced server time when available
        orderTimeStamp = syncedServerTime.equals("0") ? orderTimeStamp : syncedServerTime;
        // The timestamp uses the same server-time-first rule as the other edits.
        order.setEditedTimestamp(orderTimeStamp);

        double lat = 0;
        double lng = 0;

        if (loc != null) {
            lat = loc.getLat();
            lng = loc.getLng();
        }

        order.setLatitude(lat);
        order.setLongitude(lng);

        double currentVelocity = loc.getmSpeed();
        float accuracy = loc.getmAccuracy();

        order.setmLocationTimestamp(loc.getLocation_timestamp());
        order.setmSpeed(currentVelocity);
        order.setmAccuracy(accuracy);

        // The order is added to mAddress first, so the redraw below already shows it before the
        // cache is updated.
        mAddress.addOrder(order);


        // The redraw reads mAddress, not the cache, so it does not depend on the cache writes that
        // follow.
        restoreOrderDataOffline();
        SessionCache cache = SessionCache.getCache(getActivity());
        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);
        cache.setOrdenList(mAddress.getOrders());
        alertDialog.dismiss();
    }

    /**
     * Creates the DataEditing receiver once and registers it for the scanner broadcast on every
     * resume; onPause unregisters it.
     */
    private void registerScanner() {
        if (dataEditing == null)
            dataEditing = new DataEditing(this, false);
        mContext.registerReceiver(dataEditing, new IntentFilter("action.drivin.BARCODE_DATA"));
    }

    /**
     * Unregisters the receiver registered in onResume; the instance is kept for the next resume.
     */
    private void unregisterScanner(){
        if (dataEditing != null)
            mContext.unregisterReceiver(dataEditing);
    }

    /**
     * ZXing results are handled first; IntentIntegrator.parseActivityResult returns null for any
     * other request code, so the branches below only see results of other screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result with null contents means the scan was cancelled; nothing is done.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            //if qrcode has nothing in it
            if (result.getContents() == null) {
                return;
            } else {
                // Routes decoded text by the scan that started it, as recorded in
                // request_code_scan_for_result.
                if (request_code_scan_for_result == REQUESTCODE_SCAN_TO_APPROVE) {
                    validateExistingCodeToApprove(result.getContents());
                }else if (request_code_scan_for_result == REQUESTCODE_SCAN_PICKUP) {
                    checkExistingPickup(result.getContents());
                }
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Custom field results continue the mass action only on RESULT_OK; a cancelled screen
        // leaves orders unchanged.
        if (requestCode == requesCodeCustomFields) {
            if (resultCode == RESULT_OK) {
               callMassiveAction(currentReason);
            }
        }else if (requestCode == requesCodeCustomFieldsAcceptAll) {
            if (resultCode == RESULT_OK) {
               acceptAllOrders(null);
            }
        }else if (requestCode == requesCodeCustomFieldsRejectAll) {
            if (resultCode == RESULT_OK) {
               rejectAllOrders(null);
            }
        }else if (requestCode == REQUEST_CODE_CHECKLIST) {
            if(resultCode == RESULT_OK){
               mAddress.setHas_checklist_result(true);
            }
        }else if (requestCode == REQUEST_CODE_CHECKLIST_CLOSE) {
            // After the checklist of a close is saved, the flag is set first so
            // finishClosingAddress goes on to closeAddress instead of reopening the form.
            if(resultCode == RESULT_OK){
               mAddress.setHas_checklist_result(true);
               finishClosingAddress();
            }
        }else if (requestCode == REQUESTCODE_SCAN_TO_APPROVE_MULTIPLE){
            // Each returned code is approved without a reason, then onResume reloads the address
            // and redraws; an empty list still triggers the refresh.
            if(resultCode == RESULT_OK){
                @SuppressWarnings("unchecked")
                ArrayList<String> codes = (ArrayList<String>) data.getSerializableExtra("codes");
                if(codes.size() > 0){
                    for(String code: codes){
                        ScanToApproveHelper.findAndUpdateBycode(code, getActivity(), mAddress, null);
                    }
                }
                onResume();
            }
        }else if (requestCode == REQUESTCODE_SCAN_PICKUP_MULTIPLE){
            if(resultCode == RESULT_OK){
                @SuppressWarnings("unchecked")
                ArrayList<String> codes = (ArrayList<String>) data.getSerializableExtra("codes");
                if(codes.size() > 0){
                    // The whole code list is handed to PickupHelper in one call.
                    PickupHelper.updatePickupsByListCode(mAddress,codes,getActivity());
                }
                onResume();
            }
        }
    }

    /**
     * Finds the first order whose code equals the scanned text, ignoring case. With no
     * accepted-status reasons for its supplier and type, the order is accepted directly through
     * RemoteProductDao and the list refreshes when that job ends; otherwise it is handled like a
     * row click so a reason can be chosen.
     */
    @Override
    public void finishScanner(String result, String service_code) {
        Orden orden = null;
        int position = 0;
        for (int i = 0; i < mOrdenList.size(); i++) {
            Orden or = mOrdenList.get(i);
            // Matching ignores case, so "ab12" finds an order coded "AB12".
            if(or.getCode().equalsIgnoreCase(result)){
                orden = or;
                position = i;
                break;
            }
        }
        if(orden==null) {
            Toast.makeText(mContext, "No se encontro", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Reason> reasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCT_FULL_ACCEPTED, orden.getSupplier_id(), orden.getOrderTypeId());
        if(reasons.size() ==0){
            Orden finalOrdenTofind = orden;
            RemoteProductDao job = new RemoteProductDao(getActivity(), new RemoteProductDao.onUpdateComplete() {
                @Override
                public void onTaskUpdateProductsOffline() {
                    if(getActivity()!=null){
                        SessionCache.getCache(getActivity()).updateOrderList(finalOrdenTofind);
                    }
                    sendOfflineRefreshSignal();
                }
            });
            // The status is set before the job runs so the products update sees the accepted
            // status.
            orden.setOrder_status_id(KEY_PRODUCT_FULL_ACCEPTED);
            job.updateByOrder(orden,SessionCache.getCache(getActivity()).getAppSettings().ismAllowCloseWithPending());
        } else {
            // Goes through the same guards as a tap, including the authorization and billed
            // checks.
            onOrdenSelected(orden, position);
        }
    }

    /**
     * Lets the host mark an authorization request as pending; validateAuthVisit reads it on the
     * next action.
     */
    public void setPendingAuthAddress(boolean pendingAuth) {
        mAddress.setHas_pending_authorize(pendingAuth);
    }

    /**
     * Returns the current list reference, which the adapter may share when accepted orders are not
     * hidden.
     */
    public ArrayList<Orden> getOrdenList() {
        return mOrdenList;
    }

    /**
     * Callback the host activity must provide; its list of done event types is checked before
     * closing.
     */
    public interface OnOrdersfragmentListener{
        public ArrayList<EventType> onGetDoneEventypes();
    }

    /**
     * Searches every order's pickups for the code, ignoring case; the first match is used. An
     * already loaded pickup shows a notice; otherwise one unit is marked loaded, its status
     * becomes 2, the field is cleared and the order is saved and redrawn. With no match a
     * not-found notice is shown.
     */
    private void checkExistingPickup(String value) {
        for (Orden orden: mAddress.getOrders()){
            for (DrivinPickup pickup : orden.getDrivin_pickups()) {
                // Pickups without a code can never match and are skipped.
                if(pickup.getCode() == null) continue;
                if (pickup.getCode().toLowerCase().equals(value.toLowerCase())) {
                    if (pickup.getPickup_status_id() == 2) {
                        Toast.makeText(getActivity(), value + " " + getString(R.string.code_already_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        // Each scan loads exactly one unit and completes the pickup; partial loads
                        // are not tracked here.
                        pickup.setLoaded_units(1);
                        pickup.setPickup_status_id(2);
                        Toast.makeText(getActivity(), getString(R.string.found), Toast.LENGTH_SHORT).show();
                        editTextPickupCode.setText("");
                        PickupHelper.saveOrder(getActivity(),mAddress, orden);
                        onResume();
                    }
                    return;
                }
            }
        }
        // Reached only after every pickup on every order was checked without a match.
        Toast.makeText(mContext, value + " " + getString(R.string.not_found), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up a code among the address's orders. found is three-way: null means no match, false
     * means it was already approved, and true means it was found, in which case the order is
     * approved with a reason when reasons exist for its supplier and type.
     */
    private void validateExistingCodeToApprove(final String code) {
        ScanToApproveHelper.findBycode(code, getActivity(), mAddress, new ScanToApproveHelper.OnScanHelperListener() {
            @Override
            public void onFound(Boolean found,final Orden orden) {
                // The null test must come first, since unboxing a null Boolean would throw.
                if(found !=null){
                    if(found){
                        editTextScanCode.setText("");
                        Toast.makeText(getActivity(), getString(R.string.found), Toast.LENGTH_SHORT).show();
                        ArrayList<Reason> reasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), KEY_PRODUCT_FULL_ACCEPTED, orden.getSupplier_id(), orden.getOrderTypeId());
                        // A reason dialog appears only when the order's supplier and type have
                        // accepted-status reasons; cancelling it leaves the order untouched.
                        if(reasons.size() > 0) {
                            SelectReasonDialogFragment.newInstance(reasons, new SelectReasonDialogFragment.OnReasonDialogListener() {
                                @Override
                                public void onReason(Reason reason) {
                                    ScanToApproveHelper.findAndUpdateBycode(code, getActivity(), mAddress,reason.getId());
                                    onResume();
                                }
                            }).show(getFragmentManager(), "reasons_dialog");
                        } else {
                            ScanToApproveHelper.findAndUpdateBycode(code, getActivity(), mAddress,null);
                            onResume();

                        }

                    } else {
                        Toast.makeText(getActivity(), code + " " + getString(R.string.code_already_saved), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, code + " " + getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Opens the code dialog; only a confirmed code reaches callApiValidateOtp, and cancelling does
     * nothing.
     */
    void showDialogEnterOtpCode() {
        EnterCodeDialogFragment newFragment = EnterCodeDialogFragment.newInstance(getString(R.string.confirmation_code), null, null, null, new EnterCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String code) {

                callApiValidateOtp(code);

            }

            @Override
            public void onDialogNegativeClick() {

            }
        });
        newFragment.show(getFragmentManager(), "");
    }

    /**
     * Sends the OTP for this organization and address scenario. On success it stores the OTP flag,
     * locks the button, accepts all orders with the OTP reason and offers to close right away. An
     * error response shows the server's "error" field or "Error" with the HTTP code, and a network
     * failure shows a toast.
     */
    private void callApiValidateOtp(String code) {
        customProgressDialog.show(getFragmentManager(), "");
        SessionCache cache = SessionCache.getCache(getActivity());

        ApiUtils.obtenerCliente(getActivity(), true).validateOTPcode(cache.getActiveVehicle().getOrganizationId(), mAddress.getAddressScenarioId(), code).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // dismissAllowingStateLoss avoids an exception when the reply arrives after the
                // fragment state was saved.
                customProgressDialog.dismissAllowingStateLoss();
                if(response.isSuccessful()){
                    mAddress.setHas_otp_delivery(true);
                    blockOtpButton();
                    // Set before acceptAllOrders so the save path uses the approve branch.
                    using_appoved = true;
                    // When no reason has the description "otp_delivery", the orders are accepted
                    // with no reason.
                    Reason reason = getReasonForOTP();
                    acceptAllOrders(reason);
                    String message = getString(R.string.otp_successfull);
                    YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(getString(R.string.title_dialog_drivin), message,
                            new YesNoDialogFragment.YesNoDialogListener() {
                                @Override
                                public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                        closeAddress();
                                }

                                @Override
                                public void onYesNoDialogNegativeClick() {

                                }
                            }, getString(R.string.accept), getString(R.string.cancel));
                    yesNoDialog.show(getFragmentManager(), "");
                }else {
                    // Falls back to the HTTP code when the error body is missing the field or is
                    // not JSON.
                    String message;
                    try {
                        message = new JSONObject(response.errorBody().string()).getString("error");
                    } catch (JSONException | IOException e) {
                        message = "Error " + response.code();
                        e.printStackTrace();
                    }
                    MessageDialogFragment errorDialog = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                            message,
                            null,
                            true);
                    errorDialog.show(getFragmentManager(), "");

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissAllowingStateLoss();
                // Some throwables have no message, so a plain fallback text is used.
                String message = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : "Error";
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Returns the first reason in the session's own reason list whose description is exactly
     * "otp_delivery", or null when none matches or the list is empty.
     */
    private Reason getReasonForOTP() {
        ArrayList<Reason> reasons = SessionCache.getCache(getActivity()).getDrivinReasons();
        if (reasons.size() > 0) {
            for (Reason re : reasons) {
                if (re.getDescription().equals("otp_delivery")){
                    return re;
                }
            }
        }
        return null;
    }

    /**
     * Disables OTP entry and shows the tick; nothing in this class enables it again.
     */
    private void blockOtpButton() {
        buttonRegisterOTP.setEnabled(false);
        imageViewCheckOtp.setVisibility(View.VISIBLE);
    }

    /**
     * On binding to TrackingService, offers a check-in when the current stop includes this open
     * address, has no CHECKIN event for it yet, and already holds another closed address. The most
     * recently edited closed address is offered as the one to check out from.
     */
    private class TrackingConnection implements ServiceConnection {
        /**
         * The service's current stop, read on each connection.
         */
        private DrivinStop actualStop;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (TrackingService.LocalBinder) service;
            actualStop = mBinder.getStop();

            // Nothing is offered without a current stop or for an address that is already closed.
            if (actualStop == null || mAddress.getClosed()) {
                return;
            }

            SessionCache cache = SessionCache.getCache(mContext);

            // Only the first id of the stop that equals this address runs the check; the break
            // below ends the outer loop.
            if (actualStop.getAddressScenariosIds() != null) {
                for (Integer addressID : actualStop.getAddressScenariosIds()) {
                    if (addressID == mAddress.getAddressScenarioId()) {
                        if (actualStop.getmEventsTimeArrayList() != null) {
                            for (DrivinStop.EventsTime times : actualStop.getmEventsTimeArrayList()) {
                                // An existing check-in for this address means it was already
                                // recorded, so no dialog appears.
                                if (times.getId_addressScenario() == mAddress.getAddressScenarioId() && times.getType().equals("CHECKIN")) {
                                    return;
                                }
                            }
                        }

                        ArrayList<Address> addressArray = cache.getAddressList();
                        boolean showCheckin = false;
                        String mostRecentDate = null;
                        String addressName = null;
                        int addressID1 = 0;
                        // Edited timestamps are millisecond strings, compared as text; between
                        // "1000" and "2000" the later "2000" wins, which matches numeric order
                        // while lengths are equal.
                        for (Integer addressActualID : actualStop.getAddressScenariosIds()) {
                            for (Address address : addressArray) {
                                if (mAddress.getAddressScenarioId() != address.getAddressScenarioId()) {
                                    if (address.getAddressScenarioId() == addressActualID) {
                                        if (address.getClosed()) {
                                            showCheckin = true;
                                            // The first closed address found starts the search;
                                            // later ones replace it only when their timestamp
                                            // compares greater.
                                            if (mostRecentDate == null) {
                                                addressID1 = address.getAddressScenarioId();
                                                mostRecentDate = address.getEditedTimestamp();
                                                addressName = address.getAddress_1();
                                            } else if (mostRecentDate.compareTo(address.getEditedTimestamp()) < 0) {
                                                mostRecentDate = address.getEditedTimestamp();
                                                addressID1 = address.getAddressScenarioId();
                                                addressName = address.getAddress_1();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // No closed address elsewhere in the stop means this is the first arrival,
                        // so no check-in is offered.
                        if (showCheckin) {
                            showCheckInDialog(actualStop, mostRecentDate, addressID1, mAddress.getAddressScenarioId(), addressName);
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Clears the binder so the check-in callback records nothing after the service goes away.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    }

    /**
     * Shows one check-in dialog at a time. On confirmation, a checkout for the previous address
     * and a check-in for this one share the chosen timestamp and a zero duration, and both go to
     * the service together.
     */
    private void showCheckInDialog(DrivinStop actualStop, String mostRecentDate, final int addressID1, final int addressID2, String addressName) {
        // A dialog that exists but is not visible is replaced by a fresh one.
        if (checkinDialog == null || !checkinDialog.isVisible()) {
            checkinDialog = CheckinDialog.newInstance(mostRecentDate, addressName, new CheckinDialog.OnCheckinListener() {
                @Override
                public void onCheckin(String timestamp) {
                    // The binder is checked when the user confirms, since the service may have
                    // disconnected while the dialog was open.
                    if (mBinder != null) {
                        //Associate checkout to the last stop
                        DrivinStop.EventsTime checkout = new DrivinStop.EventsTime();
                        checkout.setId_addressScenario(addressID1);
                        checkout.setType("CHECKOUT");
                        checkout.setDuration(0.0);
                        checkout.setTimeStamp(timestamp);

                        //Associate checkin to the current stop
                        DrivinStop.EventsTime checkin = new DrivinStop.EventsTime();
                        checkin.setId_addressScenario(addressID2);
                        checkin.setType("CHECKIN");
                        checkin.setDuration(0.0);
                        checkin.setTimeStamp(timestamp);

                        // Both events are passed in one call so the service records the move from
                        // the previous stop to this one together.
                        mBinder.setCheckinEvent(actualStop, checkin, checkout);
                    }
                }
            });
            checkinDialog.show(getFragmentManager(), "checkin");
        }
    }
    /**
     * Saves the two fields that onCreateView restores; other state is reloaded from the session
     * cache.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("spinnerPosition",spinnerPosition);
        outState.putBoolean("using_appoved", using_appoved);
        super.onSaveInstanceState(outState);
    }
}

/*
 * Shows a dialog that cannot be cancelled and that finishes route tracking. It collects an
 * odometer reading and a finish code when the settings allow them, plus a comment, and shows cash,
 * cheque and credit totals when the cached addresses are invoiced. On confirm it sends the stored
 * route's addresses to the server. The getDialog factory stores the route, location, request code
 * and timestamp in fields, and onViewCreated loads the settings and binds views before any click
 * can reach onConfirm. A 200 response deletes the route and its event types from Realm, and each
 * path that closes the dialog ends in onDismiss, which reports mConfirm to the host activity.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.RealmDatabase.EventTypeRealm;
import com.evnetra.drivin.app.RealmDatabase.RouteRealm;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.VehicleResultFinishApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.InvoiceHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Extends the platform android.app.DialogFragment, so it is shown through an
 * android.app.FragmentManager.
 */
public class ConfirmTrackingDialogFragment extends DialogFragment {

    public static final String TAG = ConfirmTrackingDialogFragment.class.getSimpleName();

    /**
     * The result passed to the host in onDismiss. It stays false unless the server answers 200 or
     * there are no cached routes to send.
     */
    private boolean mConfirm;
    private Button mButtonConfirm;
    private Button mButtonCancel;
    private EditText mComment;
    private EditText mEditText_odometer;
    private EditText mEditTextFinishCode;
    private ProgressBar mProgressBar;
    private RelativeLayout layout_products_view_price;
    private TextView mTextView_price_cash;
    private TextView mTextView_price_cheque;
    private TextView mTextView_price_credit;

    /**
     * Copied from AppSettings in onViewCreated. It decides whether the odometer field is shown and
     * whether onConfirm requires a number in it.
     */
    private boolean mAllowOdometer;

    /**
     * Set only by getDialog. Its id picks which stored RouteRealm is sent and which one is deleted
     * after a 200 response.
     */
    private Route mRoute;
    /**
     * Returned unchanged to the host so it can tell which request opened this dialog.
     */
    private int mRequestCode;

    /**
     * Passed as it is to VehicleResultFinishApi with the finish request.
     */
    private Location mlocation;

    /**
     * Forwarded unchanged to VehicleResultFinishApi.
     */
    private String timestampNextAvailability;

    private AppSettings appSettings;

    /**
     * The values go into fields rather than fragment arguments, so a fragment that the framework
     * constructs by itself gets none of them.
     */
    public static ConfirmTrackingDialogFragment getDialog(int requestCode, Route route, Location location, String timestampNextAvailability) {

        ConfirmTrackingDialogFragment dialog = new ConfirmTrackingDialogFragment();
        // Back presses and outside touches do nothing, so the dialog closes only through its
        // buttons or a network result.
        dialog.setCancelable(false); // canceling dialogs from outside view events
        dialog.mlocation = location;
        dialog.mRoute = route;

        dialog.mRequestCode = requestCode;
        dialog.timestampNextAvailability = timestampNextAvailability;

        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        // Without this, a rotation would rebuild the fragment and lose mRoute, mlocation and the
        // timestamp, because they live only in fields.
        setRetainInstance(true); // keep on configuration chg
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss allowed keeps a show after the activity saved its state from
        // throwing. An IllegalStateException is only logged, and the dialog is then not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The window width is set later, in onStart.
        View view = inflater.inflate(R.layout.dialog_stop_tracking, null);

        return view;
    }

    //You can use the views as soon as you return the view in onCreateView(…).
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // appSettings must be set here, because onConfirm reads it when the confirm button is
        // clicked.
        SessionCache cache = SessionCache.getCache(getActivity());
        this.appSettings = cache.getAppSettings();

        mAllowOdometer = appSettings.ismAllowOdometer();

        TextView text = (TextView) view.findViewById(R.id.txt_route);
        // A null route leaves the route text blank instead of failing.
        if (mRoute == null) {
            text.setText("");
        } else {
            text.setText(mRoute.getDescription());
        }

        mComment = (EditText) view.findViewById(R.id.txt_vehicle_result_comment);

        mProgressBar = (ProgressBar) view.findViewById(R.id.mProgressBar);

        layout_products_view_price = (RelativeLayout) view.findViewById(R.id.layout_products_view_price);
        mTextView_price_cash = (TextView) view.findViewById(R.id.mTextView_price_cash);
        mTextView_price_cheque = (TextView) view.findViewById(R.id.mTextView_price_cheque);
        mTextView_price_credit = (TextView) view.findViewById(R.id.mTextView_price_credit);

        mEditText_odometer = (EditText) view.findViewById(R.id.mEditText_odometer);
        mEditTextFinishCode = (EditText) view.findViewById(R.id.mEditTextFinishCode);

        mButtonConfirm = (Button) view.findViewById(R.id.btn_confirm);
        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        mButtonCancel = (Button) view.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Fills the totals each time the view is created. The two visibility checks below only
        // hide fields, and onConfirm checks the same two settings before validating them.
        refreshPrice();

        if (!mAllowOdometer) {
            mEditText_odometer.setVisibility(View.GONE);
        }

        if (!appSettings.isAllow_finish_code()) {
            mEditTextFinishCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists only once the dialog has started, so the full-width layout is
        // applied here.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Kept as a field because refreshPrice may swap in a pattern without decimals, and that choice
     * then lasts for later calls. With this pattern 1234.56 shows as "1,234.56".
     */
    DecimalFormat df = new DecimalFormat("#,###.00");

    /**
     * Runs on the main thread, since it sets views. With no cached routes the price layout keeps
     * its inflated visibility. Any exception is only logged.
     */
    public void refreshPrice() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    SessionCache cache = SessionCache.getCache(getActivity());
                    // With no cached routes nothing is changed, so the price layout keeps the
                    // visibility it was inflated with.
                    if (cache.getRouteList().size() > 0) {
                        ArrayList<Address> listAddress = cache.getAddressList();
                        if (InvoiceHelper.isInvoice(listAddress, false)) {

                            // A round_invoice of 0 drops the decimals, so 1234.56 is shown as
                            // "1,235".
                            if (SessionCache.getCache(getActivity()).getAppSettings().getRound_invoice() == 0) {
                                df = new DecimalFormat("#,###");
                            }

                            layout_products_view_price.setVisibility(View.VISIBLE);
                            // The callback writes straight into the text views. A total of exactly
                            // 0 is shown as "-" instead of a formatted number.
                            InvoiceHelper.getAmountsByRoute(listAddress, new InvoiceHelper.OnInvoiceHelperListener() {
                                @Override
                                public void onAmounts(double pTotalCash, double pTotalCheque, double pTotalCredit, double pTotalCreditCard) {
                                    mTextView_price_cash.setText((pTotalCash == 0 ? "-" : df.format(pTotalCash)));
                                    mTextView_price_cheque.setText((pTotalCheque == 0 ? "-" : df.format(pTotalCheque)));
                                    mTextView_price_credit.setText((pTotalCredit == 0 ? "-" : df.format(pTotalCredit)));
                                }
                            });
                        } else {
                            layout_products_view_price.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("TAG", "run: " + e.getLocalizedMessage());
                }
            }
        });
        // The Thread object is only used as a Runnable handed to runOnUiThread. It is never
        // started itself.
        getActivity().runOnUiThread(thread);
    }

    private void onConfirm() {

        // Both values stay null when their setting is off, and they are sent as null.
        String finishCode = null;
        Long odometerKm = null;
        if (mAllowOdometer) {
            try {
                // Empty or non-numeric text, such as "12a", makes Long.valueOf throw. The field
                // then shows an error and nothing is sent.
                odometerKm = Long.valueOf(mEditText_odometer.getText().toString().trim());
            } catch (Exception e) {
                mEditText_odometer.setError(getString(R.string.must_insert_valid));
                return;
            }
        }
        if (appSettings.isAllow_finish_code()) {
            finishCode = mEditTextFinishCode.getText().toString().trim();
            // The text is trimmed first, so input of only spaces is rejected as well.
            if (finishCode.isEmpty()) {
                mEditTextFinishCode.setError("Debe ingresar un codigo valido");
                return;
            }
        }

        SessionCache cache = SessionCache.getCache(getActivity());
        // With no cached routes there is nothing to send, so the else branch confirms and closes
        // without making a request.
        if (cache.getRouteList().size() > 0) {

            // Disables both buttons until a listener calls endProgress, so the request can't be
            // sent twice or the dialog cancelled while it runs.
            showProgress();

            Scenario scenario = cache.getActiveScenario();
            Vehicle vehicle = cache.getActiveVehicle();

            ArrayList<Address> addressList = new ArrayList<>();
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                // The addresses to send come from the stored route matching mRoute. If no route is
                // found or the read fails, an empty list is sent.
                RouteRealm routeRealm = realm.where(RouteRealm.class).equalTo("route_id", mRoute.getId()).findFirst();
                if (routeRealm != null) {
                    // A detached copy is taken because the object is still read after
                    // realm.close() in the finally block.
                    routeRealm = realm.copyFromRealm(routeRealm);
                    addressList = RouteRealm.getListAddressObjectToSend(routeRealm);
                }
            } catch (Exception e) {
                Log.e(TAG, "onConfirm: "+e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }

            // The route id sent is that of the first cached route, while the Realm lookup and the
            // later deletion use mRoute's id.
            VehicleResultFinishApi api = new VehicleResultFinishApi(getActivity(), SessionCache.getCache(getActivity()).getRouteList().get(0).getId(), mComment.getText().toString(), addressList, scenario.getId(), vehicle.getVehicleId(),
                    mlocation, odometerKm,
                    timestampNextAvailability, finishCode);

            api.setListener(new Response.Listener<ApiResponse<VehicleResultFinishApi.VehicleResultFinishResponse>>() {

                @Override
                public void onResponse(ApiResponse<VehicleResultFinishApi.VehicleResultFinishResponse> response) {

                    // Runs before the activity check, so the buttons are enabled again even when
                    // nothing else is handled.
                    endProgress();

                    // The fragment may have been detached while the request was running. In that
                    // case nothing more is done.
                    if (getActivity() == null) {
                        return;
                    }

                    // Only status 200 clears local data and closes the dialog. Any other status
                    // re-enables the buttons and leaves the dialog open.
                    if (response.getStatusCode() == 200) {
                        // Set before dismissing so that onDismiss reports true.
                        mConfirm = true;


                        Realm realm = null;
                        try {
                            realm = Realm.getDefaultInstance();
                            // The route and its event types are deleted in one transaction, so
                            // both are removed together or neither is.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    RouteRealm routeRealm = realm.where(RouteRealm.class).equalTo("route_id", mRoute.getId()).findFirst();
                                    if (routeRealm != null) {
                                        routeRealm.deleteFromRealm();
                                    }

                                    RealmResults<EventTypeRealm> realmResults = realm.where(EventTypeRealm.class).equalTo("route_id", mRoute.getId()).findAll();
                                    if (realmResults != null) {
                                        realmResults.deleteAllFromRealm();
                                    }
                                }
                            });
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }

                        // The state-loss variant lets the close go through even if the activity
                        // has already saved its state.
                        dismissAllowingStateLoss();
                    }
                }
            });

            api.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    endProgress();
                    if (getActivity() == null) {
                        return;
                    }
                    // An auth failure logs the user out and shows the expired-session toast. It
                    // then falls through to the general network-error toast as well.
                    if (error instanceof AuthFailureError) {

                        SessionManager.custom_logout(getActivity());

                        Toast.makeText(getActivity(), getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                    }

                    Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    // Unlike a response with another status, any Volley error closes the dialog
                    // and reports false to the host.
                    mConfirm = false;
                    dismissAllowingStateLoss();
                }
            });

            // Returns at once. The dialog stays open with its buttons disabled until one of the
            // listeners above runs.
            NetworkManager.getNetworkManager(getActivity()).executeRequest(api);

        } else {

            // Counts as confirmed, so the host can go on even though nothing was sent.
            mConfirm = true;
            dismissAllowingStateLoss();
        }
    }

    /**
     * Only the progress bar is null-checked. The buttons must already be bound by onViewCreated.
     */
    private void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mButtonConfirm.setEnabled(false);
        mButtonConfirm.setClickable(false);
        mButtonCancel.setEnabled(false);
        mButtonCancel.setClickable(false);
    }

    /**
     * After a response both buttons are enabled again.
     */
    private void endProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        mButtonConfirm.setEnabled(true);
        mButtonConfirm.setClickable(true);
        mButtonCancel.setEnabled(true);
        mButtonCancel.setClickable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports false to the host through onDismiss.
     */
    private void onCancel() {
        mConfirm = false;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every way of closing ends here: cancel, a 200 response, a Volley error or the case with
        // no cached routes. The host is told only if it implements the listener.
        super.onDismiss(dialog);

        final Activity activity = getActivity();

        if (activity instanceof ConfirmTrackingDialogListener) {
            ((ConfirmTrackingDialogListener) activity).onConfirmTrackingDialogDismiss(mConfirm, mRequestCode, mRoute);
        }
    }

    // Activities that contain this fragment must implement this interface
    // in order to receive event messages.
    public interface ConfirmTrackingDialogListener {
        /**
         * confirm is the final value of mConfirm. requestCode and route are the values given to
         * getDialog.
         */
        void onConfirmTrackingDialogDismiss(boolean confirm, int requestCode, Route route);
    }
}

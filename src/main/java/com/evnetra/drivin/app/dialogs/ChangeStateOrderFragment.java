/*
 * Shows a non-cancelable dialog where the user picks a new status for an order and, when the
 * status has reasons, a reason from a spinner, then saves the change. The radio handler, the
 * spinner listener and the accept button share three fields: orderStatusIdSelected,
 * reasonIdSelected and mReasons. Spinner row p always stands for mReasons.get(p - 1). On accept,
 * missing custom fields first send the user to CustomFieldsActivity, whose OK result resumes the
 * flow. Next come a location permission check and a last-location lookup, then update() pushes the
 * order through RemoteProductDao. Its callback refreshes the session cache, notifies the listener
 * and closes the dialog.
 */
package com.evnetra.drivin.app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.CustomFieldsActivity;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.InvoiceHelper;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.ReasonsHelper;
import com.evnetra.drivin.app.utils.RouteUtils;

import java.util.ArrayList;

/**
 * Implements RemoteProductDao.onUpdateComplete so the DAO started in update() can report back
 * through onTaskUpdateProductsOffline.
 */
public class ChangeStateOrderFragment extends DialogFragment implements RemoteProductDao.onUpdateComplete {

    /**
     * Argument key under which newInstance stores the parcelable order and onCreateView reads it
     * back.
     */
    public static final String KEY_ORDER = "order";
    /**
     * The order being edited; the chosen status and reason are written into it only in update(),
     * right before it is sent.
     */
    private Orden mOrden;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LinearLayout mLayoutAcceptChanges;
    private Spinner mSpinner;
    /**
     * Status chosen through the radios, set by processRadioGroupClick: 1 pending, 2 accepted, 3
     * partial, 4 rejected. It stays null if no radio is checked and nothing was restored.
     */
    private Integer orderStatusIdSelected;
    /**
     * Id of the reason picked in the spinner; null sends the accept click down the branch that
     * looks up custom fields by status instead of by reason.
     */
    private Integer reasonIdSelected;
    private TextView mAcceptChangeBtn;
    private TextView mCancelChangeBtn;
    private TextView mAcceptTxt;
    private TextView mPartialTxt;
    private TextView mRejectTxt;
    private ImageView mImgAccept;
    private ImageView mImgPartial;
    private ImageView mImgReject;
    private RadioButton mRadioAccept;
    private RadioButton mRadioPartial;
    private RadioButton mRadioReject;
    private RadioButton mRadioPending;
    //flag para cuando carga el spinner, no de por hecho de que lo cargo el usuario
    private boolean mSpinnerInitialized;

    /**
     * Optional host callback; it is only called after a successful update, and a null listener is
     * skipped.
     */
    private OnAcceptActions mListener;
    //request code para llamar al actividad con formulario
    private int requesCodeCustomFields = 500;
    // lista de los motivos de la app
    private ArrayList<Reason> mReasons = new ArrayList<>();

    /**
     * The listener is a plain field, so a fragment the system recreates starts with it null until
     * the host sets it again.
     */
    public void setListener(OnAcceptActions mListener) {
        this.mListener = mListener;
    }

    /**
     * Lets the host refresh its screen once the order update has finished.
     */
    public interface OnAcceptActions {
        void sendOfflineRefreshSignal();
    }

    /**
     * The system recreates fragments through this constructor; use newInstance so the order
     * argument is present.
     */
    public ChangeStateOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the dialog with the order packed into its arguments, which onCreateView expects to
     * find under KEY_ORDER.
     */
    public static ChangeStateOrderFragment newInstance(Orden orden) {
        ChangeStateOrderFragment fragment = new ChangeStateOrderFragment();
        // Back presses and outside touches do not close the dialog; only the cancel button or a
        // finished update does.
        fragment.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ORDER, orden);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location client is created here so it exists before any accept click reaches
        // checkLocation.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    /**
     * Maps the checked radio to a status id and reloads the reasons for that status, the order's
     * supplier and its order type. If any reasons exist, the spinner is shown and accept stays
     * disabled until a reason row is picked. Otherwise the spinner is hidden, the reason is
     * cleared and accept is enabled. Example: checking rejected with two matching reasons sets
     * status 4 and a three-row spinner, with accept greyed out.
     */
    public void processRadioGroupClick(int checkedId) {
        switch (checkedId) {
            //AGREGA O QUITA LOS SPINNER CON LOS MOTIVOS SI ACEPTA CUALQUIERA
            case R.id.radio_accepted:
                orderStatusIdSelected = 2;
                // Rebuilding the adapter from the new list keeps spinner rows lined up with
                // mReasons, so row p still maps to index p - 1.
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), orderStatusIdSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if (mReasons.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    // The grey tint on the accept layout marks accept as unavailable, and green
                    // marks it ready; the spinner listener uses the same pair.
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                    mAcceptChangeBtn.setEnabled(false);
                    mAcceptChangeBtn.setClickable(false);
                } else {
                    // Clears any reason left over from an earlier status so the accept click does
                    // not look up a reason from another list.
                    reasonIdSelected = null;
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mSpinner.setVisibility(View.INVISIBLE);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);

                }


                break;

            case R.id.radio_partial:
                orderStatusIdSelected = 3;
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), orderStatusIdSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if (mReasons.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                    mAcceptChangeBtn.setEnabled(false);
                    mAcceptChangeBtn.setClickable(false);
                } else {
                    mSpinner.setVisibility(View.INVISIBLE);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    reasonIdSelected = null;
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                }
                break;

            case R.id.radio_pending:
                orderStatusIdSelected = 1;
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), orderStatusIdSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if (mReasons.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                    mAcceptChangeBtn.setEnabled(false);
                    mAcceptChangeBtn.setClickable(false);
                } else {
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    reasonIdSelected = null;
                    mSpinner.setVisibility(View.INVISIBLE);
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                }

                break;

            case R.id.radio_rejected:
                orderStatusIdSelected = 4;
                mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), orderStatusIdSelected, mOrden.getSupplier_id(), mOrden.getOrderTypeId());
                if (mReasons.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner(mReasons));
                    mSpinner.setVisibility(View.VISIBLE);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                    mAcceptChangeBtn.setEnabled(false);
                    mAcceptChangeBtn.setClickable(false);

                } else {
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    reasonIdSelected = null;
                    mSpinner.setVisibility(View.INVISIBLE);

                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                }

                break;
        }
    }

    /**
     * Row 0 is the prompt string, and rows 1 to n are the reason descriptions in list order.
     * Example: three reasons give four rows, and row 2 stands for mReasons.get(1). The field is
     * also reassigned to the list passed in, so the adapter and the list that onItemSelected
     * indexes stay the same.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<Reason> mReasons) {
        ArrayList<String> mReasonsStr = new ArrayList<>();
        mReasonsStr.add(getString(R.string.choose_reason));
        for (int i = 0; i < mReasons.size(); i++) {
            mReasonsStr.add(mReasons.get(i).getDescription());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_selected_item, mReasonsStr);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);

        //se reasigna el valor
        this.mReasons = mReasons;
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, so it comes
        // before the view is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mOrden = getArguments().getParcelable(KEY_ORDER);
        // The first reasons come from the order's current status, because no radio has been
        // checked yet.
        mReasons = ReasonsHelper.getReasons(SessionCache.getCache(getActivity()).getAll_reasons(), mOrden.getOrder_status_id(), mOrden.getSupplier_id(), mOrden.getOrderTypeId());


        View view = inflater.inflate(R.layout.fragment_change_order_status, container, false);

        mLayoutAcceptChanges = view.findViewById(R.id.layout_accept);
        mAcceptChangeBtn = view.findViewById(R.id.btn_accept_change);
        mCancelChangeBtn = view.findViewById(R.id.btn_cancel_change);
        // Cancel closes the dialog without touching the order.
        mCancelChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // With a reason chosen, each custom field of that reason is looked up among the active
        // address's custom fields. The first one found with a null value opens the form and stops
        // here. Without a reason, the status-level fields from RouteUtils decide whether the form
        // opens. If no form is needed, the flow goes straight to checkLocation.
        mAcceptChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reasonIdSelected != null) {
                    for (int i = 0; i < mReasons.size(); i++) {
                        Reason reason = mReasons.get(i);
                        if (reason.getId() == reasonIdSelected) {
                            ArrayList<CustomField> customFieldsInReason = reason.getCustom_fields();
                            // A reason without custom fields needs no form and falls through to
                            // checkLocation.
                            if (customFieldsInReason.size() > 0) {
                                //se recorre cada uno de los campos del motivo
                                for (CustomField customField : customFieldsInReason) {
                                    int customFieldId = customField.getId();
                                    //buscar si el customfield tiene valor en el address
                                    ArrayList<CustomField> activeAddressCustomFields = SessionCache.getCache(getActivity()).getActiveAddress().getCustomFields();
                                    //recorrer la lista que describe si existe o no el customfields en el address
                                    for (CustomField customFieldsAddress : activeAddressCustomFields) {
                                        // A reason field that the address does not carry is not
                                        // treated as missing; only a matching field with a null
                                        // value opens the form.
                                        if (customFieldsAddress.getId() == customFieldId) {
                                            if (customFieldsAddress.getValue() == null) {
                                                //el campo esta vacio asi que se abre el formulario y se pasa el elemento customfield a la actividad
                                                Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                                                ArrayList<Integer> listCustomFields = new ArrayList<>();

                                                // Every field id of the reason is sent, not only the
                                                // empty one, so the form can show the reason's whole
                                                // set.
                                                for (CustomField customFild : customFieldsInReason) {
                                                    listCustomFields.add(customFild.getId());
                                                }

                                                intent.putExtra("reason", (Parcelable) reason);
                                                intent.putIntegerArrayListExtra("list", listCustomFields);
                                                startActivityForResult(intent, requesCodeCustomFields);
                                                // Returning here defers checkLocation until the form
                                                // comes back with RESULT_OK in onActivityResult.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //caso sin motivo seleccionado: se buscan los campos asociados al estado
                    ArrayList<Integer> defaultReasons = RouteUtils.findRelatedCustomFieldsByStatus(orderStatusIdSelected, SessionCache.getCache(getActivity()).getActiveAddress(), true);
                    // A non-empty list of status-level field ids means the form must be filled
                    // before saving.
                    if (defaultReasons.size() > 0) {
                        Intent intent = new Intent(getActivity(), CustomFieldsActivity.class);
                        intent.putExtra("order_status_id", orderStatusIdSelected);
                        intent.putIntegerArrayListExtra("list", defaultReasons);
                        startActivityForResult(intent, requesCodeCustomFields);
                        return;
                    }
                }

                // Reached only when no form had to be opened.
                checkLocation();
            }
        });


        mAcceptTxt = view.findViewById(R.id.txt_accepted);
        mPartialTxt = view.findViewById(R.id.txt_partial);
        mRejectTxt = view.findViewById(R.id.txt_rejected);
        mImgAccept = view.findViewById(R.id.img_accepted);
        mImgPartial = view.findViewById(R.id.img_partial);
        mImgReject = view.findViewById(R.id.img_rejected);

        mRadioAccept = view.findViewById(R.id.radio_accepted);
        mRadioPartial = view.findViewById(R.id.radio_partial);
        mRadioReject = view.findViewById(R.id.radio_rejected);
        mRadioPending = view.findViewById(R.id.radio_pending);
        mSpinnerInitialized = false;

        // Labels and icons act as extra hit areas for their radios; checking a radio fires the
        // RadioGroup listener and so processRadioGroupClick.
        View.OnClickListener lblClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.img_accepted || id == R.id.txt_accepted) {
                    mRadioAccept.setChecked(true);
                } else if (id == R.id.img_partial || id == R.id.txt_partial) {
                    mRadioPartial.setChecked(true);
                } else if (id == R.id.img_rejected || id == R.id.txt_rejected) {
                    mRadioReject.setChecked(true);
                } else {
                    mRadioPending.setChecked(true);
                }
            }
        };
        mAcceptTxt.setOnClickListener(lblClickListener);
        mPartialTxt.setOnClickListener(lblClickListener);
        mRejectTxt.setOnClickListener(lblClickListener);
        mImgAccept.setOnClickListener(lblClickListener);
        mImgPartial.setOnClickListener(lblClickListener);
        mImgReject.setOnClickListener(lblClickListener);


        // The first adapter lists the reasons for the order's current status.
        mSpinner = (Spinner) view.findViewById(R.id.spinner_reasons_single);
        mSpinner.setAdapter(getAdapterForSpinner(mReasons));

        // Spinners report position 0 once on first layout without user input. mSpinnerInitialized
        // skips that first call so the accept button is not disabled; after it, choosing the
        // prompt row again disables accept.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Row p above 0 enables accept and records mReasons.get(p - 1) as the reason. Example:
            // row 1 picks the first reason in the list.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //si el valor de la posicion es 0 y esta disponible el flag entonces le quitara el boton
                if (position != 0) {
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    reasonIdSelected = mReasons.get(position - 1).getId();
                } else {
                    if (mSpinnerInitialized) {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                }
                mSpinnerInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Keeps the spinner visible when its selection is cleared.
                mSpinner.setVisibility(View.VISIBLE);

            }
        });

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup); //RadioGroup Reference
        // The listener is registered before the status switch below, so the programmatic
        // setChecked there also runs processRadioGroupClick. That call sets orderStatusIdSelected
        // and replaces mReasons.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                processRadioGroupClick(checkedId);

            }
        });

        // Preselects the radio for the order's current status. A status outside 1 to 4 checks
        // nothing and leaves orderStatusIdSelected null.
        switch (mOrden.getOrder_status_id()) {
            case 1:
                mRadioPending.setChecked(true);
                break;

            case 2:
                mRadioAccept.setChecked(true);
                break;

            case 3:
                mRadioPartial.setChecked(true);
                break;

            case 4:
                mRadioReject.setChecked(true);
                break;
        }

        // Spinner row to preselect: a reason at list index i becomes row i + 1, and with no match
        // the row stays 0, the prompt. The list searched is the one loaded by the radio
        // preselected above.
        int selection = 0;
        if (mOrden.getReason_id() != null) {
            mSpinner.setVisibility(View.VISIBLE);
            for (int i = 0; i < mReasons.size(); i++) {
                if (mReasons.get(i).getId() == mOrden.getReason_id()) {
                    selection = i + 1;
                }
            }
        }

        // With no reasons, the spinner is hidden again, even if the saved reason check above
        // showed it.
        if (mReasons.size() == 0) {
            mSpinner.setVisibility(View.INVISIBLE);
        }

        // The adapter is rebuilt from the current list so the row chosen below points into the
        // same list.
        mSpinner.setAdapter(getAdapterForSpinner(mReasons));

        // The spinner's listener then reports this row, so a row above 0 sets reasonIdSelected
        // from the order's stored reason.
        mSpinner.setSelection(selection);
        // Saved values are applied after the defaults from the order, so after recreation they
        // override them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("orderStatusIdSelected"))
                orderStatusIdSelected = savedInstanceState.getInt("orderStatusIdSelected");

            if (savedInstanceState.containsKey("reasonIdSelected"))
                reasonIdSelected = savedInstanceState.getInt("reasonIdSelected");

            if (savedInstanceState.containsKey("mReasons"))
                mReasons = savedInstanceState.getParcelableArrayList("mReasons");
        }

        return view;
    }

    /**
     * Returns without doing anything when neither fine nor coarse location permission is granted.
     * Otherwise it asks for the last known location. A location leads to update(), while a null
     * location shows a warning and leaves the dialog and the order unchanged.
     */
    private void checkLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LastLocationHelper.getLastLocation(
                getActivity(),
                mFusedLocationProviderClient,
                (location) -> {
                    if (location != null) {
                        update();
                    } else {
                        MessageDialogFragment.newInstance(
                                getString(R.string.dialog_title_warning),
                                getString(R.string.unable_gps_info),
                                null,
                                true
                        ).show(getFragmentManager(), "error_gps");
                    }
                });
    }

    /**
     * Writes the selected status and reason into the order. For invoice orders it recomputes the
     * amount using the rounding setting, then sends the order to the DAO together with the setting
     * for closing with pending items. Completion arrives in onTaskUpdateProductsOffline.
     */
    private void update() {
        mOrden.setOrder_status_id(orderStatusIdSelected);
        mOrden.setReason_id(reasonIdSelected);
        if (InvoiceHelper.isInvoice(mOrden)) {
            final AppSettings appSettings = SessionCache.getCache(getActivity()).getAppSettings();
            InvoiceHelper.setAmountValueByOrder(mOrden, appSettings.getRound_invoice());
        }
        (new RemoteProductDao(getActivity(), this))
                .updateByOrder(
                        mOrden,
                        SessionCache.getCache(getActivity()).getAppSettings().ismAllowCloseWithPending()
                );
    }

    /**
     * The cache is only updated while the fragment is attached, since getActivity can be null when
     * this arrives. The state-loss dismiss lets the dialog close even if its state was already
     * saved.
     */
    @Override
    public void onTaskUpdateProductsOffline() {
        // update cache
        if (getActivity() != null) {
            SessionCache.getCache(getActivity()).updateOrderList(mOrden);
        }
        //enviar signal al listener para actualizar ui
        if (mListener != null) {
            mListener.sendOfflineRefreshSignal();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requesCodeCustomFields && resultCode == Activity.RESULT_OK) {
            checkLocation();
        }
    }

    /**
     * putInt takes a primitive, so null ids are not stored. On restore, a missing key leaves the
     * field as onCreateView set it. The reasons list is saved so spinner rows still match mReasons
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (orderStatusIdSelected != null)
            outState.putInt("orderStatusIdSelected", orderStatusIdSelected);

        if (reasonIdSelected != null)
            outState.putInt("reasonIdSelected", reasonIdSelected);

        if (mReasons != null) {
            outState.putParcelableArrayList("mReasons", mReasons);
        }
        super.onSaveInstanceState(outState);
    }
}

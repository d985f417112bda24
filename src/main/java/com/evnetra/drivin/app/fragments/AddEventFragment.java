/*
 * Shows a non-cancelable dialog where a driver picks an event type, optionally attaches photos, a
 * video, a delay in minutes and custom field values, and saves the event to the local database.
 * The spinner list is built from the session's event types: a placeholder sits at position 0 and
 * is either followed by one fixed default type or by the types that fit the current route stage
 * and the address's suppliers. Photos are captured by the camera app, compressed, uploaded to S3
 * in the background and their file names collected; videos come back from a separate activity as a
 * name. Saving only proceeds once a last known location can be obtained, then validates the
 * selected type's requirements, inserts the event and notifies the listener before dismissing.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.VideoActivity;
import com.evnetra.drivin.app.adapters.CustomFieldsEventAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.CompressHelper;
import com.evnetra.drivin.app.utils.DateUtils;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.LastLocationHelper;
import com.evnetra.drivin.app.utils.LocationObject;
import com.evnetra.drivin.app.utils.LocationPreferences;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Every index into mEventTypes is the spinner position minus one, because position 0 of the
 * spinner adapter is a placeholder label rather than an event type.
 */
public class AddEventFragment extends DialogFragment {
    /**
     * Used both as the permission request code and as the camera activity request code, so
     * onRequestPermissionsResult and onActivityResult both branch on it.
     */
    private static final int REQUEST_TAKE_PHOTO = 200;
    private static final int REQUEST_VIDEO_CAPTURE = 201;
    private static String TAG = AddEventFragment.class.getSimpleName();

    private Spinner mEventTypeSpinner;
    private Database mDatabase;
    /**
     * Event types offered in the spinner, in adapter order after the placeholder; replaced
     * wholesale by setEventTypesFromCache.
     */
    ArrayList<EventType> mEventTypes;
    private EditText editTextDuration;
    /**
     * Absolute path of the raw camera file; onActivityResult compresses from this path, so it is
     * saved and restored with the instance state.
     */
    private String currentPhotoFile;
    private View layout_duration;
    private TransferUtility transferUtility;
    private TransferObserver uploadObserver;
    /**
     * Every observer created by saveImageToAws is kept here so onDestroy can detach all of their
     * listeners, while uploadObserver only points at the latest one.
     */
    private final ArrayList<TransferObserver> uploadObservers = new ArrayList<>();
    /**
     * Points first at the FileProvider URI handed to the camera, then at the compressed file's URI
     * once compression succeeds.
     */
    private Uri mImageUri;
    private ImageView imageViewCheck, imageViewVideoCheck;
    private TextView textViewCount;
    private View viewPicture, viewVideo;
    private boolean is_finished;
    private boolean is_started;
    private boolean is_client;
    private Integer addressScenarioId;
    private Integer addressId;
    private String addressCode;
    private Button buttonCancel, buttonAccept;
    private OnAddEventFragmentListener listener;
    private Integer vehicle_result_trip_id;
    /**
     * File names of uploaded photos, passed into the saved event; an empty list fails validation
     * when the type requires images.
     */
    private ArrayList<String> pictures = new ArrayList<>();
    /**
     * Stays null until the video activity returns a name, which is how addEventToDatabase detects
     * a missing required video.
     */
    private String videoName;
    private View layout_custom_fields;
    ListView listViewCustomFields;
    private Context mContext;
    private EventType defaultEventType;
    private FusedLocationProviderClient mFusedLocationProviderClient;


    public AddEventFragment() {
    }

    /**
     * Arguments are copied straight into fields rather than a Bundle; setCancelable(false) means
     * back presses and outside taps do not close the dialog, so only the buttons or the code paths
     * that call dismissAllowingStateLoss close it.
     */
    public static AddEventFragment newInstance(Integer addressScenarioId, Integer addressId, String addressCode, boolean is_started, boolean is_finished, boolean is_client, Integer vehicle_result_trip_id, EventType defaultEventType, OnAddEventFragmentListener listener) {
        AddEventFragment fragment = new AddEventFragment();
        fragment.addressScenarioId = addressScenarioId;
        fragment.addressId = addressId;
        fragment.addressCode = addressCode;
        fragment.is_started = is_started;
        fragment.is_finished = is_finished;
        fragment.is_client = is_client;
        fragment.vehicle_result_trip_id = vehicle_result_trip_id;
        fragment.defaultEventType = defaultEventType;
        fragment.listener = listener;
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address, route flags, default type and listener are plain fields set by
        // newInstance. Retaining the instance keeps them across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to the full screen width and lets its height follow the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_event, container, false);

        // A builder with no detections enabled produces a VM policy that detects nothing,
        // replacing whatever VM policy the process had.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        mContext = getActivity();
        mDatabase = Database.getDatabase(mContext);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());


        editTextDuration = v.findViewById(R.id.editTextDuration);
        mEventTypeSpinner = v.findViewById(R.id.event_types_dropdown);
        layout_duration = v.findViewById(R.id.layout_duration);
        viewPicture = v.findViewById(R.id.viewPicture);
        // The picture, video, counter, check marks, duration and custom field sections all start
        // hidden and are revealed by the spinner listener or by a finished capture.
        viewPicture.setVisibility(View.GONE);
        viewVideo = v.findViewById(R.id.viewVideo);
        viewVideo.setVisibility(View.GONE);
        imageViewCheck = v.findViewById(R.id.imageViewCheck);
        imageViewVideoCheck = v.findViewById(R.id.imageViewVideoCheck);
        imageViewVideoCheck.setVisibility(View.GONE);
        textViewCount = v.findViewById(R.id.textViewCount);
        textViewCount.setVisibility(View.GONE);
        imageViewCheck.setVisibility(View.GONE);
        layout_duration.setVisibility(View.GONE);
        buttonAccept = v.findViewById(R.id.buttonAccept);
        buttonCancel = v.findViewById(R.id.buttonCancel);
        layout_custom_fields = v.findViewById(R.id.layout_custom_fields);
        listViewCustomFields = v.findViewById(R.id.listViewCustomFields);
        layout_custom_fields.setVisibility(View.GONE);


        //Se crea el adaptador para el spinner con los tipos de evento
        setEventTypesFromCache();

        mEventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the placeholder hides every optional section and clears the duration.
                if (position == 0) {
                    layout_duration.setVisibility(View.GONE);
                    viewPicture.setVisibility(View.GONE);
                    viewVideo.setVisibility(View.GONE);
                    editTextDuration.setText("");
                    layout_custom_fields.setVisibility(View.GONE);
                } else {
                    // Duration is only asked for when the type recalculates the ETA; the field is
                    // cleared on every selection so a value typed for one type never carries over.
                    if (mEventTypes.get(position - 1).isRecalculate_eta()) {
                        layout_duration.setVisibility(View.VISIBLE);
                        editTextDuration.setText("");
                    } else {
                        layout_duration.setVisibility(View.GONE);
                        editTextDuration.setText("");
                    }


                    // A null images flag is treated like true, so only an explicit false hides the
                    // picture button; the video flag below follows the same rule.
                    if (mEventTypes.get(position - 1).isRequires_images() != null && !mEventTypes.get(position - 1).isRequires_images()) {
                        viewPicture.setVisibility(View.GONE);
                    } else {
                        viewPicture.setVisibility(View.VISIBLE);
                    }

                    if (mEventTypes.get(position - 1).getRequires_video() != null && !mEventTypes.get(position - 1).getRequires_video()) {
                        viewVideo.setVisibility(View.GONE);
                    } else {
                        viewVideo.setVisibility(View.VISIBLE);
                    }

                    // Custom fields get a fresh adapter over the selected type's field list;
                    // addEventToDatabase later reads values from that type's getCustom_fields to
                    // enforce required ones.
                    if (mEventTypes.get(position - 1).getCustom_fields() != null && mEventTypes.get(position - 1).getCustom_fields().size() > 0) {
                        layout_custom_fields.setVisibility(View.VISIBLE);
                        CustomFieldsEventAdapter customFieldsEventAdapter = new CustomFieldsEventAdapter(getActivity(), R.layout.item_custom_field_events, mEventTypes.get(position - 1).getCustom_fields(), false);
                        listViewCustomFields.setAdapter(customFieldsEventAdapter);

                    } else {
                        layout_custom_fields.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With a default type the list holds just that type, so position 1 is it; selecting it
        // fires the listener to show its sections, and disabling the spinner keeps the user from
        // switching back to the placeholder.
        if (defaultEventType != null) {
            mEventTypeSpinner.setEnabled(false);
            mEventTypeSpinner.setSelection(1);
        }

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With neither fine nor coarse location granted the tap does nothing.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The fetched location only decides whether saving may proceed; the coordinates
                // stored in the event are read from LocationPreferences inside addEventToDatabase.
                LastLocationHelper.getLastLocation(getActivity(), mFusedLocationProviderClient, lastLocation -> {
                    if (lastLocation != null) {
                        addEventToDatabase();
                    } else {
                        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.unable_gps_info), null, true).show(getFragmentManager(), "error_gps");
                    }
                });
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });


        viewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogPictureOrVideo();
            }
        });

        viewVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoActivity();
            }
        });

        // Inicializamos el servicio de S3
        transferUtility = new UtilS3(getActivity()).getTransferUtility();

        // Restores the capture path and URI so a camera result delivered after the fragment is
        // recreated can still find the raw file.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPhotoFile")) {
                currentPhotoFile = savedInstanceState.getString("currentPhotoFile");
            }
            if (savedInstanceState.containsKey("mImageUri")) {
                mImageUri = savedInstanceState.getParcelable("mImageUri");
            }
        }

        return v;
    }

    private void openVideoActivity() {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        // Assumes a real event type is selected, since position 0 would index -1; the video button
        // is only visible for a non-placeholder selection.
        intent.putExtra("event_id", mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition()-1).getId());
        startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
    }

    private void openDialogPictureOrVideo() {
        // If either camera or storage permission is missing both are requested and the flow
        // resumes in onRequestPermissionsResult; otherwise the camera opens straight away.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
        } else {
            takeImage();
        }


    }

    @Override
    public void onDestroy() {
        // Detaches the listeners of all uploads started by this dialog; the uploads themselves are
        // left to the transfer service.
        for (TransferObserver observer : uploadObservers)
            observer.cleanTransferListener();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the most recent upload's listener is detached here; earlier observers keep theirs
        // until onDestroy.
        if (uploadObserver != null) {
            uploadObserver.cleanTransferListener();
        }
        super.onPause();
    }

    /**
     * Validates in a fixed order and returns at the first failure with a toast: a type must be
     * chosen, then required photos, then a required video, then every required custom field must
     * have a non-null value. Only after all checks pass is the accept button disabled, so a failed
     * check leaves it usable.
     */
    public void addEventToDatabase() {
        try {
            SessionCache session = SessionCache.getCache(getActivity());

            if (mEventTypeSpinner.getSelectedItemPosition() == 0) {
                if (getActivity () != null ) {
                    Toast.makeText(getActivity(), getString(R.string.add_event_no_event_type_selected), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Required images are enforced only when the flag is explicitly true, while the
            // picture button is shown for null too, so a null flag makes photos optional.
            if (mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).isRequires_images() != null && mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).isRequires_images() && pictures.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.must_register_picture), Toast.LENGTH_SHORT).show();
                return;
            }

            if (mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getRequires_video() != null && mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getRequires_video() && videoName == null) {
                Toast.makeText(getActivity(), getString(R.string.must_register_video), Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<CustomField> customFields = null;
            if (mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getCustom_fields() != null && mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getCustom_fields().size() > 0) {
                for (CustomField customField : mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getCustom_fields()) {
                    // For example, a required field titled "Plate" with no value shows the
                    // must-fill message followed by ": Plate", and nothing is saved.
                    if (customField.isRequired() && customField.getValue() == null) {
                        Toast.makeText(getActivity(), getString(R.string.must_fill_field) + ": " + (customField.getTitle() == null ? "" : customField.getTitle()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                customFields = mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getCustom_fields();

            }

            Log.i(TAG, "addEventToDatabase: PICTURE " + (pictures == null ? "NONE" : pictures.size()));

            // Disabling accept before the insert prevents a second tap from saving a duplicate
            // event; the catch block re-enables it if anything below throws.
            buttonAccept.setEnabled(false);
            int event_type_id = mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getId();

            // An empty or non-numeric duration such as "" or "abc" falls back to 0 instead of
            // aborting the save.
            int duration = 0;
            try {
                duration = Integer.parseInt(editTextDuration.getText().toString());

            } catch (Exception e) {
                duration = 0;
            }
            // The timestamp is written in UTC without a zone suffix, for example
            // 2024-01-01T12:00:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDateTime = sdf.format(Calendar.getInstance().getTime());
            Log.i("TAG", "addEvent phone: " + currentDateTime);

            // A non-zero cached server time replaces the phone clock; DateFormat.format accepts
            // the millisecond long as a Number.
            long serverDateTime = SettingsCache.getCache(mContext).getServerTime();
            if (serverDateTime != 0L) {
                currentDateTime = sdf.format(serverDateTime);
                Log.i("TAG", "addEvent Server: " + currentDateTime);
            }
            LocationPreferences locationPreferences = new LocationPreferences(mContext);
            LocationObject locationObject = locationPreferences.getLocationObject();
            Double latitude = 0.0;
            Double longitude = 0.0;
            // Without a stored location both coordinates stay 0.0.
            if (locationObject != null) {
                latitude = locationObject.getLat();
                longitude = locationObject.getLng();
            }
            // The route is always the first entry of the session route list; an empty list throws
            // and lands in the catch block, which reports the error and re-enables accept.
            int route_id = session.getRouteList().get(0).getId();
            int organization_id = session.getActiveVehicle().getOrganizationId();
            DrivinEvent event = new DrivinEvent(organization_id, route_id, event_type_id, currentDateTime, duration, latitude, longitude, addressScenarioId, addressId, addressCode, vehicle_result_trip_id, pictures, customFields, videoName);
            mDatabase.insert(event);
            if (getActivity () != null ) {
                Toast.makeText(getActivity(), getString(R.string.add_event_success), Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                // The listener is told before the dialog is dismissed.
                listener.onEventAdded();
            }

            dismissAllowingStateLoss();
        } catch (Exception e) {
            Log.e("TAG", "addEventToDatabase: " + e.getLocalizedMessage());
            e.printStackTrace();
            buttonAccept.setEnabled(true);
            if (getActivity () != null ) {
                Toast.makeText(getActivity(), getString(R.string.add_event_error), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Set adapter to display values of eventTypes
     */
    public void setAdapter() {

        // An empty filtered list closes the dialog with a toast instead of showing a spinner with
        // only the placeholder.
        if (mEventTypes.size() == 0) {
            if (getActivity () != null ) {
                Toast.makeText(getActivity(), getString(R.string.no_event_type_defined), Toast.LENGTH_SHORT).show();
            }

            dismissAllowingStateLoss();
        } else {

            // The array is one longer than the type list so that index 0 holds the placeholder
            // prompt and type i lands at i + 1.
            String[] eventTypesArray = new String[mEventTypes.size() + 1];
            eventTypesArray[0] = getString(R.string.event_description);
            for (int i = 0; i < mEventTypes.size(); i++) {
                eventTypesArray[i + 1] = mEventTypes.get(i).getName();
            }

            ArrayAdapter<String> eventAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, eventTypesArray);
            eventAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mEventTypeSpinner.setAdapter(eventAdapter);
        }
    }

    public void setEventTypesFromCache() {


        SessionCache sessionCache = SessionCache.getCache(mContext);
        // The cached list must be assigned first because filterEventTypesByAction iterates
        // mEventTypes before the filtered result replaces it.
        mEventTypes = sessionCache.getEventTypes();

        if (mEventTypes == null) {
            if (getActivity () != null ) {
                Toast.makeText(getActivity(), getString(R.string.no_event_type_defined), Toast.LENGTH_SHORT).show();
            }
            dismissAllowingStateLoss();
        } else {
            // Without a default type the list is filtered by route stage; with one, the cache list
            // is discarded and the default type becomes the only entry.
            if (defaultEventType == null) {
                mEventTypes = filterEventTypesByAction();
            }else {
                mEventTypes = new ArrayList<>();
                mEventTypes.add(defaultEventType);
            }

            setAdapter();
        }
    }

    /**
     * Button types are skipped; a type is kept when its sub type equals the current action or is
     * "always", and "between_trips" types are also kept before the route starts and after it ends.
     * For example, with action "before_start_route", types marked "always", "before_start_route"
     * and "between_trips" are kept while "on_route" ones are dropped.
     */
    private ArrayList<EventType> filterEventTypesByAction() {
        String event_sub_type_name = findAction();
        Log.i("TAG", "filterEventTypesByAction: " + event_sub_type_name);
        ArrayList<EventType> typeEventsFiltered = new ArrayList<>();
        for (EventType eventType : mEventTypes) {
            if (!eventType.getButton()) {
                if (eventType.getEvent_sub_type_name().equals(event_sub_type_name) || eventType.getEvent_sub_type_name().equals("always")) {
                    typeEventsFiltered.add(eventType);
                } else if (event_sub_type_name.equals("before_start_route") && eventType.getEvent_sub_type_name().equals("between_trips")) {
                    typeEventsFiltered.add(eventType);
                } else if (event_sub_type_name.equals("after_end_route") && eventType.getEvent_sub_type_name().equals("between_trips")) {
                    typeEventsFiltered.add(eventType);
                }
            }
        }

        ArrayList<Integer> listSupplier = getListSupplier();
        // Supplier specific types are appended only at a client address whose orders name at least
        // one supplier.
        if (event_sub_type_name.equals("on_client") && listSupplier.size() > 0) {
            ArrayList<EventType> extraEventTypes = getExtraEventTypesBySuppliers(listSupplier);
            if (extraEventTypes.size() > 0) {
                Log.i("TAG", "extraEventTypes: " + extraEventTypes.size());
                typeEventsFiltered.addAll(extraEventTypes);
            }
        }
        return typeEventsFiltered;
    }

    /**
     * Walks suppliers in the given order and, for each, keeps non-button types from the full event
     * type list whose non-zero supplier id matches and whose sub type is "on_client" or "always",
     * so results are grouped by supplier.
     */
    private ArrayList<EventType> getExtraEventTypesBySuppliers(ArrayList<Integer> listSupplier) {
        ArrayList<EventType> extraEventTypes = new ArrayList<>();
        ArrayList<EventType> all_event_types = SessionCache.getCache(getActivity()).getAll_event_types();
        if (all_event_types != null) {
            for (Integer supplier_id : listSupplier) {
                for (EventType eventType : all_event_types) {
                    if (eventType.getSupplier_id() != 0 && supplier_id.intValue() == eventType.getSupplier_id() && eventType.getButton() != null && !eventType.getButton()) {
                        if (eventType.getEvent_sub_type_name().equals("on_client") || eventType.getEvent_sub_type_name().equals("always")) {
                            extraEventTypes.add(eventType);
                        }
                    }
                }
            }
        }
        return extraEventTypes;
    }

    /**
     * Collects distinct non-zero supplier ids from the active address's orders in first-seen
     * order, for example suppliers 5, 0, 5, 7 give [5, 7]; without an address scenario id the list
     * stays empty.
     */
    private ArrayList<Integer> getListSupplier() {

        ArrayList<Integer> intArrayList = new ArrayList<>();
        if (addressScenarioId != null) {
            for (Orden orden : SessionCache.getCache(getActivity()).getActiveAddress().getOrders()) {
                if (orden.getSupplier_id() != 0 && !intArrayList.contains(orden.getSupplier_id())) {
                    intArrayList.add(orden.getSupplier_id());
                }
            }

        }
        return intArrayList;
    }

    /**
     * Client status takes precedence over route progress; otherwise the route is before start, in
     * progress or after end, and an in-progress route is split by checkIfThereAreMultipleTrips.
     */
    private String findAction() {
        if (is_client) {
            return "on_client";
        }
        if (!is_started) {
            return "before_start_route";
        } else if (!is_finished) {
            if (checkIfThereAreMultipleTrips()) {
                return "between_trips";
            } else {
                return "on_route";
            }
        } else {
            return "after_end_route";
        }
    }

    /**
     * Returns true only when no address is started and unfinished: zero such addresses give true,
     * one gives false at the end, and a second one returns false immediately.
     */
    private boolean checkIfThereAreMultipleTrips() {
        boolean hasActiveTrip = false;
        for (Address address : SessionCache.getCache(getActivity()).getAddressList()) {
            if (address.getIsStarted() && !address.getIsFinished()) {
                if (hasActiveTrip) {
                    return false;
                } else {
                    hasActiveTrip = true;
                }
            }
        }
        return !hasActiveTrip;
    }

    /**
     * Repeats the permission check because this method is public and can be reached without going
     * through openDialogPictureOrVideo.
     */
    public void takeImage() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_TAKE_PHOTO);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should be saved
            File photoFile;
            try {
                // The raw photo goes into the selected event type's image directory; the path is
                // kept so onActivityResult can compress it.
                photoFile = createTemporaryFile("tmp", ".jpg");
                currentPhotoFile = photoFile.getAbsolutePath();

            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(mContext, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
                return;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The camera app receives a content URI for the file, granted through the app's
                // FileProvider authority, and writes the full-size image there.
                mImageUri = FileProvider.getUriForFile(getActivity(), "com.drivin.mobile.app.provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                intent.putExtra("android.intent.extra.screenOrientation", 14);
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);


            }
        }
    }

    /**
     * The directory depends on the selected type, the active scenario's deploy date and id, and
     * the first route, so a type must be selected; createTempFile inserts a generated part between
     * the prefix, which must be at least three characters, and the suffix.
     */
    public File createTemporaryFile(String part, String ext) throws IOException {
        String destinationDirectory = DrivinFileUtils.getLocalImagesDirectoryForEvents(mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition()-1).getId(), SessionCache.getCache(getActivity()).getActiveScenario().getDeploy_date(), SessionCache.getCache(getActivity()).getActiveScenario().getId(), SessionCache.getCache(getActivity()).getRouteList().get(0), getActivity());

        File tempDir = new File(destinationDirectory);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    private String createDestinationFilePath(String part, String ext) {
        String destinationDirectory = DrivinFileUtils.getLocalImagesDirectoryForEvents(mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition()-1).getId(), SessionCache.getCache(getActivity()).getActiveScenario().getDeploy_date(), SessionCache.getCache(getActivity()).getActiveScenario().getId(), SessionCache.getCache(getActivity()).getRouteList().get(0), getActivity());

        // The directory string is joined to the name without adding a separator, so it must
        // already end with one; the name is "picture_" plus a formatted date plus ".jpg".
        String filename = part + "_" + DateUtils.getFormatedDateForImages(getActivity()) + ext;
        return destinationDirectory + filename;
    }

    /**
     * The upload key and file path come from the mImageUri field, while imgUri only supplies the
     * name stored in pictures; onActivityResult passes the same URI for both. The S3 key is the
     * event type's remote image path plus the file's last path segment.
     */
    public void saveImageToAws(Uri imgUri) {


        if (mImageUri == null) {
            Toast.makeText(mContext, R.string.error_picture_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        String itemName = mImageUri.getLastPathSegment();

        String destinationDirectory = DrivinFileUtils.getEventAWSImagesPath(mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition()-1).getId(), SessionCache.getCache(getActivity()).getActiveScenario().getId(), SessionCache.getCache(getActivity()).getRouteList().get(0));
        String key = destinationDirectory + itemName;
        Log.i(TAG, "saveImageToAws: " + key);
        String path = mImageUri.getPath();

        File file = new File(path);
        // The upload runs in the background; the photo is recorded in pictures right after it is
        // queued, not when it finishes, and an upload error only shows a toast.
        uploadObserver = transferUtility.upload(
                mContext.getString(R.string.s3_bucket),
                key,
                file);

        uploadObservers.add(uploadObserver);
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // For example 512 of 2048 bytes gives 25 percent.
                int percentDone = (int) ((float) bytesCurrent / bytesTotal * 100.0F);
                Log.i(TAG, "ID: " + id + " bytesCurrent: " + bytesCurrent + " bytesTotal: " + bytesTotal
                        + " percentDone: %" + percentDone);
            }

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                if (mContext != null) {
                    Toast.makeText(mContext, mContext.getString(R.string.s3_upload_error), Toast.LENGTH_SHORT).show();
                }
            }

        });
        imageViewCheck.setVisibility(View.VISIBLE);
        // Once a photo is attached the spinner is locked, since photo directories and keys are
        // built from the selected type.
        mEventTypeSpinner.setEnabled(false);
        mEventTypeSpinner.setClickable(false);
        pictures.add(imgUri.getLastPathSegment());
        textViewCount.setVisibility(View.VISIBLE);
        // The counter shows how many photos are attached, for example 2 after two captures.
        textViewCount.setText(String.valueOf(pictures.size()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // An empty result array, as when the request is interrupted, leaves the dialog
            // unchanged; every permission must be granted to resume, and any denial shows a toast.
            if (grantResults.length > 0) {
                boolean allAccepted = true;
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allAccepted = false;
                    }
                }
                if (allAccepted) {
                    openDialogPictureOrVideo();
                } else {
                    Toast.makeText(mContext, R.string.enable_permissions, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled capture or failed result is ignored, leaving the raw temp file and pictures
        // untouched.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            File file = null;
            //a File object to compress
            String destinationFileName = createDestinationFilePath("picture", ".jpg");


            try {
                // Compression quality comes from the app settings, and the compressed copy is
                // written to a dated destination path separate from the raw capture.
                int quality = SessionCache.getCache(getActivity()).getAppSettings().getQuality_image();
                file = CompressHelper.compressImage(quality, currentPhotoFile, destinationFileName, true, getActivity (),  null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a successfully compressed file is uploaded and counted; any exception in
            // compression leaves file null and shows a retry toast.
            if (file != null) {
                mImageUri = Uri.fromFile(file);
                saveImageToAws(mImageUri);
            } else {
                Toast.makeText(mContext, getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The video activity returns only a name under "video"; setting it satisfies the
            // required-video check in addEventToDatabase.
            videoName = data.getExtras().getString("video");
            imageViewVideoCheck.setVisibility(View.VISIBLE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are needed to finish a capture in progress if the fragment is recreated
        // while the camera app is in front.
        outState.putParcelable("mImageUri", mImageUri);
        outState.putString("currentPhotoFile", currentPhotoFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Restores the same keys as onCreateView, so the values are back whichever callback runs
        // with the bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPhotoFile")) {
                currentPhotoFile = savedInstanceState.getString("currentPhotoFile");
            }
            if (savedInstanceState.containsKey("mImageUri")) {
                mImageUri = savedInstanceState.getParcelable("mImageUri");
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Implemented by the host to react after an event has been inserted.
     */
    public interface OnAddEventFragmentListener {
        void onEventAdded();
    }
}

/*
 * Lists the scenarios of one vehicle and lets the driver open one of them. The list is reloaded by
 * a background ScenarioTask on every resume, on the refresh button, on pull-to-refresh and on a
 * local "action.refresh" broadcast; its result sets the menu, the availability button and the chat
 * badge, and is handed to the bound tracking service. A tap passes a one-second debounce and the
 * clickScenarioEnabled gate. When the scenario is not started and messages are waiting,
 * MessagesActivity is shown first. Pending address updates are then sent through PodApi, tracking
 * preconditions are checked, and VehicleTask fetches the routes, which are stored in SessionCache
 * before DetailScenarioActivity or RoutesActivity opens. At creation a Remote Config fetch is
 * started, and it ends in a forced-update check.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evnetra.drivin.app.Chat.ChannelManager;
import com.evnetra.drivin.app.Chat.ChatClientManager;
import com.evnetra.drivin.app.Chat.GroupChannelActivity;
import com.evnetra.drivin.app.Chat.listeners.NotificationListener;
import com.evnetra.drivin.app.Chat.listeners.TaskCompletionListener;
import com.evnetra.drivin.app.ForceUpdateChecker;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.ScenariosAdapter;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.ChooseSchemeDialog;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Message;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Schema;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.PodApi;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.tasks.ScenarioTask;
import com.evnetra.drivin.app.tasks.VehicleTask;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinDirectoryManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager;
import com.evnetra.drivin.app.utils.Preconditions;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for listing available scenarios.
 */
public class ScenariosActivity extends AppCompatActivity
        implements AlertDialogFragment.AlertDialogListener,
        VehicleTask.RoutesTaskFragmentListener, ScenarioTask.ScenariosTaskFragmentListener,
        ScenariosAdapter.OnItemAdapterClickListener, ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Request code for the location permission prompt raised by handleError;
     * onRequestPermissionsResult answers it by retrying the stored scenario.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 201;
    /**
     * Request code for the account-deleted alert; onAlertDialogDismiss takes no action for any
     * code.
     */
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;

    public static final String KEY_VEHICLE = "vehicle";
    /**
     * Extra key under which the launching intent carries the scenario list read in onCreate.
     */
    public static final String KEY_ROUTES = "scenarios";
    public static final String KEY_REFRESHING = "refreshing";
    private static final String KEY_TEMP_ROUTE = "temp_scenario";

    private static final String TAG = ScenariosActivity.class.getSimpleName();
    /**
     * Vehicle taken from the launching intent. onCreate reads it at once, so every launch must
     * supply KEY_VEHICLE.
     */
    private Vehicle mVehicle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListview;
    private TextView mTextView;
    private Button mButton_refresh;
    private ScenarioTask mScenarioTask;
    private ScenariosAdapter adapter;
    private Scenario mTempScenario;
    private Menu mMenu;
    private Button buttonSetAvailability;

    boolean isRefreshing = false;
    /**
     * List from the launching intent, given to the adapter. OnScenarioComplete reads it to decide
     * whether the availability button shows.
     */
    private ArrayList<Scenario> mScenarioList;
    /**
     * Tap gate. It is false while a scenario reload or a POD upload is running, and it is set back
     * to true when the task completes, when the POD upload fails, when the account is missing or
     * when a scenario is selected.
     */
    private boolean clickScenarioEnabled = true;

    private CustomProgressDialog customProgressDialog;

    /**
     * Request code for AssignRouteActivity; a result carrying data triggers a reload.
     */
    private static final int ASSIGN_CODE = 300;

    /**
     * Request code for AvailabilityActivity; a result carrying data triggers a reload.
     */
    private static final int AVAILABILITY_CODE = 301;
    /**
     * elapsedRealtime of the last accepted tap. onClick and onInfoClick share it, so any second
     * tap within 1000 ms is dropped.
     */
    private long mLastClickTime;

    /**
     * Request code used when DetailScenarioActivity is opened for a result.
     */
    private int mRequestCode = 600;

    /**
     * A single connection object serves both bindService and unbindService, so the same instance
     * is always unbound.
     */
    private TrackingServiceConnection mConnection = new TrackingServiceConnection();
    private ChatClientManager chatClientManager;
    private ChannelManager channelManager;
    private RelativeLayout layout_chat;
    private ImageButton action_chat;
    private TextView text_group_channel_list_unread_count;
    /**
     * Set when the chat screen is opened and cleared in onResume. While it is set,
     * showChatIndicator keeps the unread badge hidden.
     */
    private boolean onChatScreen;
    /**
     * Set once connectClient succeeds, so later scenario reloads don't connect again.
     */
    private boolean chatConnected;
    private String senderInfoRoomId;
    private boolean  goToChat;
    private TrackingService.LocalBinder mBinder;
    /**
     * True from the bindService call until unbindService. It keeps binding and unbinding from
     * happening twice.
     */
    private boolean bound;
    /**
     * True only between onResume and onPause; the update dialog is shown only in that window.
     */
    private boolean canShowDialog;
    /**
     * Chooses between the detail screen and the routes screen. It is set by the kind of tap and
     * carried through the messages screen and VehicleTask to onScenarioSelected.
     */
    private boolean goToDetails;
    /**
     * Scenario held while MessagesActivity is open; onActivityResult resumes with it.
     */
    private Scenario currentScenario;

    /**
     * Messages from the last successful scenario reload. A non-empty list sends taps on unstarted
     * scenarios to MessagesActivity first.
     */
    private ArrayList<Message> messages = new ArrayList<>();

    private static final int REQUEST_CODE_MESSAGES = 302;

    /**
     * Registered through LocalBroadcastManager only between onResume and onPause. A broadcast
     * carrying the "action.refresh" string extra shows that text in a dialog and reloads the list;
     * one without the extra is ignored.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String message;
            if (intent != null) {
                final String action = intent.getAction();
                switch (action) {
                    case "action.refresh":
                        if (intent.getStringExtra("action.refresh") != null) {
                            message = intent.getStringExtra("action.refresh");
                            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin), message, null, true).show(getSupportFragmentManager(), "message");
                            refresh();
                        }
                        break;
                    default:
                        break;
                }
            }
        }};

    /**
     * Launch intent with an empty scenario list; the list fills on the first onResume reload.
     */
    public static Intent getIntent(final Context context, final Vehicle vehicle) {
        final Intent intent = new Intent(context, ScenariosActivity.class);
        intent.putExtra(KEY_VEHICLE, (Parcelable) vehicle);
        intent.putParcelableArrayListExtra(KEY_ROUTES, new ArrayList<Scenario>());
        return intent;
    }

    /**
     * Launch intent that preloads scenarios, so rows appear before the first reload finishes.
     */
    public static Intent getIntent(final Context context, final Vehicle vehicle, final ArrayList<Scenario> scenarios) {
        final Intent intent = new Intent(context, ScenariosActivity.class);
        intent.putExtra(KEY_VEHICLE, (Parcelable) vehicle);
        intent.putParcelableArrayListExtra(KEY_ROUTES, scenarios);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenarios);

        mVehicle = (Vehicle) getIntent().getParcelableExtra(KEY_VEHICLE);
        mScenarioList = getIntent().getParcelableArrayListExtra(KEY_ROUTES);
        // Falls back to an empty list when the extra is absent, so the adapter and
        // showMessageNoPlan always receive a list.
        if (null == mScenarioList) mScenarioList = new ArrayList<Scenario>();

        customProgressDialog = new CustomProgressDialog();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mListview = findViewById(android.R.id.list);
        mListview.setDivider(null);
        mListview.setDividerHeight(0);

        mTextView = findViewById(R.id.mTextView);
        adapter = new ScenariosAdapter(this, mScenarioList, this);
        showMessageNoPlan(mScenarioList);
        mListview.setAdapter(adapter);

        final TextView textViewPlate = findViewById(R.id.textView20);

        // Shows a placeholder text when the vehicle has no full name.
        textViewPlate.setText((mVehicle.getFullName() != null)? mVehicle.getFullName() : getString(R.string.not_specified));
        mButton_refresh = findViewById(R.id.mButton_refresh);
        mButton_refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                // The button stays disabled until onTaskCompleteScenariosTask or the
                // missing-account path re-enables it, so reloads can't stack.
                mButton_refresh.setEnabled(false);
                refresh();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture already shows the spinner, so this calls refreshScenarios
                // directly instead of refresh.
                refreshScenarios();
            }
        });

        layout_chat = findViewById(R.id.layout_chat);
        action_chat = findViewById(R.id.action_chat);
        text_group_channel_list_unread_count = findViewById(R.id.text_group_channel_list_unread_count);
        action_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the badge before the chat screen opens; onChatScreen keeps it hidden until
                // onResume clears the flag.
                showChatIndicator(false);
                onChatScreen = true;
                Intent intent = new Intent(ScenariosActivity.this, GroupChannelActivity.class);
                startActivity(intent);
            }
        });

        // Asks for storage permission with request code 1. onRequestPermissionsResult has no
        // branch for that code, so the answer changes nothing here.
        if (getApplicationContext() != null && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Removes old pictures using the keep-log value from the cached AppSettings, so the cache
        // must already hold settings.
        DrivinDirectoryManager.deleteOldPictures(SessionCache.getCache(this).getAppSettings().getmKeepLog(), getApplicationContext());
        // Starts the asynchronous Remote Config fetch; the version check follows only if that
        // fetch succeeds.
        setRemoteConfigParameters();
        // A group channel URL in the intent marks that chat was the launch target.
        senderInfoRoomId = getIntent().getStringExtra("GROUP_CHANNEL_URL");
        if (senderInfoRoomId != null){
            goToChat = true;
        }
        try{
            // Tags crash reports with the vehicle's user id. Any exception is printed and
            // swallowed so onCreate goes on.
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(mVehicle.getmUserId()));
        }catch (Exception e){
            e.printStackTrace();
        }

        bindViews();
    }

    private void bindViews(){
        buttonSetAvailability = findViewById(R.id.buttonSetAvailability);
        buttonSetAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvailabilityActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including returns from screens opened for a result.
        refresh();
        onChatScreen = false;
        canShowDialog = true;
        // Paired with the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("action.refresh"));
        // The service is started before binding because bindService below uses flags 0 (no
        // BIND_AUTO_CREATE), which connects only to a running service.
        startLiteTrackingService();
        bindTrackingService();
    }

    private void startLiteTrackingService() {
        final Intent intent = TrackingService.getIntentLite(this);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        canShowDialog = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        doUnbindService();
    }

    private void bindTrackingService() {
        final Intent intent = TrackingService.getBindingIntent(this);
        // Skips the call when already bound. mBinder arrives later through
        // TrackingServiceConnection.
        if (!bound) {
            bindService(intent, mConnection, 0);
            Log.i(TAG, "bindTrackingService: BOUND");
            bound = true;
        }
    }

    private void doUnbindService() {
        // Unbinds whenever bindService has been called, even before onServiceConnected arrives.
        if (bound) {
            unbindService(mConnection);
            Log.i(TAG, "bindTrackingService: NOT BOUND");
            bound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the ChannelManager singleton, so new notifications don't
        // reach a destroyed screen.
        if (channelManager != null) {
            channelManager.setNotificationListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        mMenu = menu;
        SessionCache.getCache(this).getAppSettings();
        getMenuInflater().inflate(R.menu.menu_scenarios, menu);
        // The pending-images item is always shown; OnScenarioComplete toggles the other items once
        // settings arrive.
        menu.findItem(R.id.action_show_pending_images).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_logout) {
            logout();
        }
        else if (id == R.id.action_receive) {
            startActivity(new Intent(this, ReceiveActivity.class));
        }
        else if (id == R.id.action_assign_route) {
            // Camera permission is requested with code 500. onRequestPermissionsResult opens
            // AssignRouteActivity when it is granted, and returns false here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 500);
                return false;
            }
            goToAssignRoute();
        }
        else if (id == R.id.action_be_available) {
            openAvailabilityActivity();
        } else if (id == R.id.action_assign_order){
            showSchemeDialog();
        } else if (id == R.id.action_show_pending_images){
            goToUploadActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAvailabilityActivity(){
        startActivityForResult(new Intent(ScenariosActivity.this, AvailabilityActivity.class), AVAILABILITY_CODE);
    }

    private void goToUploadActivity(){
        // Opens the upload screen only when at least one unfinished upload still has its file on
        // disk; otherwise it shows a dialog.
        ArrayList<String> missingImages = checkIfThereArePendingUploads();
        if (missingImages.size() > 0){
            Log.i("TAG", "Amazon counts missing: " + missingImages.size());
            openUploadActivity();
        } else {
            MessageDialogFragment.newInstance(getString(R.string.title_dialog_drivin), getString(R.string.no_pending_files_upload), null, true).show(getSupportFragmentManager(), "msg");
        }
    }

    private void openUploadActivity(){
        startActivity(new Intent(this, UploadActivity.class));
    }

    /**
     * Collects the paths of S3 upload transfers whose state is not COMPLETED and whose local file
     * still exists. refresh() loads each transfer's current state before it is read. Example: of
     * three uploads, one completed, one failed with its file deleted and one in progress with its
     * file present, only the last path is returned.
     */
    private ArrayList<String> checkIfThereArePendingUploads(){
        ArrayList<String> missingList = new ArrayList<>();
        UtilS3 utilS3 = new UtilS3(this);
        TransferUtility transferUtility = utilS3.getDefaultTransferUtility();
        List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        for (TransferObserver observer: observers){
            observer.refresh();
            if (!observer.getState().equals(TransferState.COMPLETED)){
                File file = new File(observer.getAbsoluteFilePath());
                if (file.exists()){
                    missingList.add(observer.getAbsoluteFilePath());
                }
            }
        }
        return missingList;
    }

    private void showSchemeDialog(){
        ChooseSchemeDialog dialogSchemes = ChooseSchemeDialog.newInstance(new ChooseSchemeDialog.ChooseSchemaDialogListener() {
            @Override
            public void onDialogPositiveClick(Schema schema) {
                // Passes the chosen schema's id to AssignOrderActivity.
                goToAssignActivity(schema);
            }
        });
        dialogSchemes.show(getSupportFragmentManager(), "scheme");
    }

    private void goToAssignActivity(Schema schema){
        Intent intent = new Intent(this, AssignOrderActivity.class);
        intent.putExtra("schema_id", schema.getId());
        startActivity(intent);
    }

    private void showChatIndicator(final boolean show) {
        // The badge is visible only when show is true and the chat screen is not open; otherwise
        // it becomes INVISIBLE.
        text_group_channel_list_unread_count.setVisibility(show && !onChatScreen ? View.VISIBLE : View.INVISIBLE);
    }

    public void refresh() {
        // setRefreshing is posted so the spinner starts after layout, even when this runs from
        // onResume.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        refreshScenarios();
    }

    private void refreshScenarios() {
        // Blocks taps and empties the list until the task reports back.
        clickScenarioEnabled = false;
        adapter.clear();
        final SessionCache sessionCache = SessionCache.getCache(this);
        final String name = sessionCache.getActiveSession().name;

        // The task runs only when the active session's account still exists on the device.
        // Otherwise the button, tap gate and spinner are restored with no reload.
        if (AccountUtils.accountExists(this, name)) {
            mScenarioTask = new ScenarioTask(this, mVehicle, this);
            mScenarioTask.execute();
        } else {
            mButton_refresh.setEnabled(true);
            clickScenarioEnabled = true;
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Re-enables taps, then checks the tracking preconditions. On OK it shows the progress dialog
     * and starts VehicleTask, which answers in onTaskCompleteRoutesTask; any other status goes to
     * handleError.
     */
    public void onScenarioSelected(final Scenario scenario) {
        clickScenarioEnabled = true;
        final DrivinErrorManager.Status status = Preconditions.checkTrackingPreconditions(this);
        if (DrivinErrorManager.Status.OK == status) {
            customProgressDialog.show(getSupportFragmentManager(), "drivin_custom_dialog");
            new VehicleTask(this, mVehicle, scenario, this).execute();
        }
        else {
            handleError(status, scenario);
        }
    }

    /**
     * Three statuses are handled: PERMISSIONS_DENIED keeps the scenario so it can be retried after
     * the grant, GPS_DISABLED offers location settings, and ACCOUNT_DELETED shows an alert. Other
     * statuses leave the screen as it is.
     */
    private void handleError(final DrivinErrorManager.Status status, final Scenario scenario) {
        if (status == DrivinErrorManager.Status.PERMISSIONS_DENIED) {
            mTempScenario = scenario;
            // All four permissions are requested together, but only the fine-location answer
            // decides the retry.
            final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.SYSTEM_ALERT_WINDOW};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
        }
        else if (status == DrivinErrorManager.Status.GPS_DISABLED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_alert_gps_not_enabled_message)
                    .setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialogInterface, final int i) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        else if (status == DrivinErrorManager.Status.ACCOUNT_DELETED){
            final AlertDialogFragment fragment =
                    AlertDialogFragment.getAlertDialog(this, REQUEST_CODE_DIALOG_ACCOUNT_DELETED, getString(R.string.dialog_title_warning), getString(R.string.dialog_alert_missing_account));
            fragment.show(getSupportFragmentManager(), "fragment_dialog_permissions");
        }
    }

    /**
     * Shows the empty-plan text for a null or empty list and hides it otherwise.
     */
    private void showMessageNoPlan(ArrayList<Scenario> mScenarioList){
        if( mScenarioList != null && mScenarioList.size() > 0){
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gathers the cached addresses flagged for update, keeping one of each by equals, and sends
     * them for this scenario and vehicle. On a response, or when nothing is pending, it moves on
     * to onScenarioSelected. On an error it re-enables taps and shows a toast, and the scenario is
     * not opened.
     */
    public void updatePOD(final Scenario scenario, boolean showDetails) {
        clickScenarioEnabled = false;
        goToDetails = showDetails;
        final List<Address> addresses = SessionCache.getCache(this).getAddressList();
        final ArrayList<Address> addressesToSend = new ArrayList<>();

        for (Address address : addresses){
            if (address.getShouldUpdate()){
                if (!addressesToSend.contains(address))
                    addressesToSend.add(address);
            }
        }

        // Nothing to send, so the network call is skipped.
        if (addressesToSend.size() == 0){
            onScenarioSelected(scenario);
            return;
        }

        final PodApi api = new PodApi(this, addressesToSend, scenario.getId(), mVehicle.getVehicleId());
        api.setListener(new Response.Listener<ApiResponse<PodApi.PodResponse>>() {
            @Override public void onResponse(final ApiResponse<PodApi.PodResponse> response) {
                onScenarioSelected(scenario);
            }
        });

        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                clickScenarioEnabled = true;
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.offline_pod_error), Toast.LENGTH_SHORT).show();
            }
        });

        final NetworkManager networkManager = NetworkManager.getNetworkManager(this);
        networkManager.executeRequest(api);
    }

    private void goToAssignRoute() {
        startActivityForResult(new Intent(this, AssignRouteActivity.class), ASSIGN_CODE);
    }

    private void logout() {
        SessionManager.logout(this);
    }

    /**
     * Stores the VehicleTask result in SessionCache and picks the next screen. The cached address
     * list is cleared only when the selected scenario differs from the active one. Example: with
     * scenario 12 active, picking 12 keeps pending address edits, while picking 15 clears them.
     */
    public void onScenarioSelected(final Scenario scenario, final ArrayList<Route> routes, final AppSettings appSettings, final Vehicle vehicle, final boolean goToDetails) {
        final SessionCache cache = SessionCache.getCache(this);
        if (cache.getActiveScenario() == null || scenario.getId() != cache.getActiveScenario().getId())
            cache.setAddressList(new ArrayList<Address>());

        cache.setActiveVehicle(vehicle);
        cache.setActiveScenario(scenario);
        cache.setRouteList(routes);
        cache.setAppSettings(appSettings);

        // Reads the first route, so routes must be non-empty. The accept-plan dialog is needed
        // when the setting allows accepting and that route isn't accepted yet.
        final boolean shouldShowAcceptPlanDialog = cache.getAppSettings().isAllow_accept_route() && !routes.get(0).isIs_accepted();

        // The detail screen is opened for a result with mRequestCode, so a return carrying data
        // reloads the list.
        if (shouldShowAcceptPlanDialog || goToDetails)
            startActivityForResult(DetailScenarioActivity.getIntent(this, scenario, vehicle), mRequestCode);
        else
            startActivity(RoutesActivity.getIntent(this, vehicle, scenario));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Log.i("TAG", "onRequestPermissionsResult: " + requestCode);
        // Camera answer: permission counts as denied only if a CAMERA entry isn't granted, so
        // empty result arrays leave the flag true.
        if (requestCode == 500){
            boolean permissionsGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    permissionsGranted &= false;
            }
            if (permissionsGranted) {
                goToAssignRoute();
            } else {
                Toast.makeText(this, R.string.enable_permissions, Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == REQUEST_CODE_PERMISSIONS) {
            // Location answer: a granted fine-location entry is enough, and the coarse and
            // background answers are not checked.
            boolean permissionsGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    permissionsGranted |= true;
            }
            if (permissionsGranted) {
                onScenarioSelected(mTempScenario);
            } else {
                final AlertDialogFragment fragment =
                        AlertDialogFragment.getAlertDialog(this, 0, getString(R.string.dialog_title_warning), getString(R.string.dialog_alert_gps_permissions_not_granted_message));
                fragment.show(getSupportFragmentManager(), "fragment_dialog_permissions");
            }
        }
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch needs non-null data. onResume reloads on every return anyway.
        if (requestCode == ASSIGN_CODE && data != null) {
            refresh();
        }
        else if (requestCode == mRequestCode && data != null) {
            refresh();
        }
        else if (requestCode == AVAILABILITY_CODE && data != null) {
            refresh();
        }
        else if (requestCode == REQUEST_CODE_MESSAGES && resultCode == RESULT_OK){
            // After the messages screen returns RESULT_OK, the stored tap resumes with its
            // scenario and screen choice.
            updatePOD(currentScenario, goToDetails);
        }
    }

    @Override
    public void onAlertDialogDismiss(final int requestCode) {
    }

    /**
     * Applies the settings from a reload to the menu and the chat area. It does nothing before
     * onCreateOptionsMenu has stored mMenu. The availability button shows only when allowed and
     * the list is empty. Chat needs both the app setting and the vehicle's flag; otherwise the
     * chat layout is hidden.
     */
    public void OnScenarioComplete(final AppSettings appSettings) {
        if(appSettings != null && mMenu != null){
            mMenu.findItem(R.id.action_receive).setVisible(true);
            mMenu.findItem(R.id.action_assign_route).setVisible(appSettings.ismAssignRoute());
            mMenu.findItem(R.id.action_be_available).setVisible(appSettings.getAllow_set_availability() != null && appSettings.getAllow_set_availability());
            mMenu.findItem(R.id.action_assign_order).setVisible(appSettings.isAllow_self_assign_orders() != 0);
            buttonSetAvailability.setVisibility((appSettings.getAllow_set_availability() != null && appSettings.getAllow_set_availability()) && mScenarioList != null && mScenarioList.size() == 0 ? View.VISIBLE : View.GONE);
            if (appSettings.ismChat() && mVehicle.isHas_chat()){
                try{
                    // Connects once per activity; exceptions are printed and swallowed.
                    if (!chatConnected) checkTwilioClient();
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                layout_chat.setVisibility(View.GONE);
            }
        }
    }

    private void checkTwilioClient(){
        // Reuses the application's chat client when it exists and connects a new one otherwise.
        chatClientManager  = MainApplication.get().getChatClientManager();
        if (chatClientManager.getChatClient() == null){
            initializeClient();
        } else {
            layout_chat.setVisibility(View.VISIBLE);
            setChatListener();
        }
    }

    private void initializeClient(){
        // Uses the organization id of the cached active vehicle. onError leaves chatConnected
        // false, so the next reload tries again.
        chatClientManager.connectClient(SessionCache.getCache(getApplicationContext()).getActiveVehicle().getOrganizationId(), new TaskCompletionListener<Void, String>() {
            @Override
            public void onSuccess(Void result) {
                layout_chat.setVisibility(View.VISIBLE);
                chatConnected = true;
                setChatListener();
            }

            @Override
            public void onError(String message) {
            }
        });

    }

    private void setChatListener(){
        // Replaces the singleton's listener each time; every new channel notification shows the
        // badge.
        channelManager = ChannelManager.getInstance();
        channelManager.setNotificationListener(new NotificationListener() {
            @Override
            public void onChannelsnewNotif() {
                showChatIndicator(true);
            }
        });
    }

    @Override
    public void onTaskCompleteScenariosTask(final DrivinErrorManager.Status status, final Vehicle vehicle, final ArrayList<Scenario> scenarios, final AppSettings appSettings, final String errorMessage, final ArrayList<Message> messages) {
        mButton_refresh.setEnabled(true);
        // Only OK refills the list, updates the settings-driven views and refreshes messages. Any
        // other status keeps the list emptied by refreshScenarios.
        if (status == DrivinErrorManager.Status.OK) {
            adapter.clear();
            adapter.addAll(scenarios);
            adapter.notifyDataSetChanged();
            OnScenarioComplete(appSettings);
            showMessageNoPlan(scenarios);

            // Hands the list to the tracking service when its binder is connected, and rebinds
            // when not. bindTrackingService does nothing while bound is already true.
            if (mBinder != null) mBinder.setScenarioList(scenarios);
            if (mBinder == null || !bound) {
                bindTrackingService();
            }

            this.messages.clear();
            // The task's list replaces the reference, so a null from the task turns off the
            // messages detour.
            this.messages = messages;
        }
        else if (status == DrivinErrorManager.Status.INVALID_CREDENTIALS){
            Toast.makeText(this, getString(R.string.expired_session), Toast.LENGTH_LONG).show();
            // Expired credentials end the session through custom_logout.
            SessionManager.custom_logout(this);
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        // For every status the spinner stops and taps are re-enabled.
        mSwipeRefreshLayout.setRefreshing(false);
        clickScenarioEnabled = true;
    }

    @Override
    public void onTaskCompleteRoutesTask(final DrivinErrorManager.Status status,
                                         final Vehicle vehicle,
                                         final Scenario scenario,
                                         final ArrayList<Route> routes,
                                         final ArrayList<Address> addresses,
                                         final AppSettings appSettings,
                                         final String errorMessage,
                                         final long eventTypeVersion,
                                         final ArrayList<EventType> eventTypes) {
        // The progress dialog closes for any status.
        customProgressDialog.dismissDialog();
        if (status == DrivinErrorManager.Status.OK) {
            // goToDetails is the value set when the row was tapped.
            onScenarioSelected(scenario, routes, appSettings, vehicle, goToDetails);
        }
        else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(Scenario mRoute) {
        // Debounce example: a tap at 5000 ms is accepted, one at 5600 ms is dropped, and one at
        // 6100 ms is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (clickScenarioEnabled) {
            // An unstarted scenario with pending messages goes through the messages screen first;
            // otherwise the POD upload path runs directly.
            if (!mRoute.getIs_started() && messages != null && messages.size() > 0){
                currentScenario = mRoute;
                goToDetails = false;
                goToMessagesActivity();
            } else {
                updatePOD(mRoute, false);
            }
        }
    }

    @Override
    public void onInfoClick(Scenario mRoute) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (clickScenarioEnabled) {
            // Same flow as onClick, except the detail screen is the target.
            if (!mRoute.getIs_started() && messages != null && messages.size() > 0){
                currentScenario = mRoute;
                goToDetails = true;
                goToMessagesActivity();
            } else {
                updatePOD(mRoute, true);
            }
        }
    }

    private void goToMessagesActivity(){
        Intent intent = new Intent(this, MessagesActivity.class);
        // Sends the messages as a parcelable list; RESULT_OK resumes the stored tap.
        intent.putParcelableArrayListExtra("messages", messages);
        startActivityForResult(intent, REQUEST_CODE_MESSAGES);
    }

    @Override
    public void onUpdateNeeded(String updateUrl) {
        // The update dialog is shown only while the activity is resumed.
        if (!canShowDialog) return;
        showDialogUpdateVersion(updateUrl);
    }

    private void showDialogUpdateVersion(String updateUrl) {
        final YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(getString(R.string.new_version_available),
                getString(R.string.update_version_msg),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(final DialogFragment dialog) {
                        // Opens the URL supplied by ForceUpdateChecker.
                        redirectStore(updateUrl);
                    }
                    @Override
                    public void onYesNoDialogNegativeClick() {
                    }
                }, getString(R.string.update), getString(R.string.no_thanks));
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void redirectStore(final String updateUrl) {
        try {
            // Any failure to open the URL, such as no app handling it, is shown as a toast instead
            // of crashing.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            // NEW_TASK opens the store view in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setRemoteConfigParameters(){
        // Defaults apply until a fetch is activated.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("force_update_required", false);
        defaults.put("force_update_current_version", "2.7.0");
        defaults.put("force_update_store_url", "https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER");
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(defaults);

        // Minimum fetch interval in seconds (7200 s = 2 h); launches within it use cached values.
        int cacheExpiration = 7200;
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // The version check runs only after a successful fetchAndActivate. A
                        // failure is logged and the check skipped.
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            callVersionChecker();
                        } else {
                            Log.d(TAG, "Error params updated: ");
                        }
                    }
                });
    }

    private void callVersionChecker(){
        // ForceUpdateChecker reports back through this activity's onUpdateNeeded.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }

    /**
     * Keeps the tracking service binder while connected and sets it to null on disconnect, which
     * onTaskCompleteScenariosTask checks before using it.
     */
    private class TrackingServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            mBinder = (TrackingService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.i(TAG, TAG + " onServiceDisconnected: ");
            mBinder = null;
        }
    }

}

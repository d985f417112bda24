/*
 * Runs the sign-in screen. A login click first fetches a push token from Firebase Messaging, or
 * falls back to a Firebase installation token. Once phone-state and storage permissions are
 * granted, it passes the username, password and token to a LoginTaskFragment and shows a progress
 * dialog. The fragment answers through onTaskComplete, which either toasts the failure or calls
 * onLoginSuccess. When Play services is available, onLoginSuccess moves on to
 * ChangePasswordActivity (temporary password) or ScenariosActivity, and after a password change
 * onActivityResult replays the stored answer. A separate link sends a ResetPasswordApi request
 * through NetworkManager.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.AlertDialogFragment;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.network.apis.ResetPasswordApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.LoginTaskFragment;
import com.evnetra.drivin.app.utils.DrivinDirectoryManager;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so the alert dialogs and the login task fragment report back
 * into this activity; the fragment listener is set again on every onCreate.
 */
public class LoginActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogListener,
        LoginTaskFragment.LoginTaskFragmentListener {

    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "adding_new_account";

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code for the fine-location request in handleError, matched in
     * onRequestPermissionsResult; the login permission request uses the literal 1 instead.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Given to the account-deleted alert so that onAlertDialogDismiss knows to clear the whole
     * session cache for that dialog only.
     */
    private static final int REQUEST_CODE_DIALOG_ACCOUNT_DELETED = 202;

    /**
     * Request code handed to the Play services error dialog shown by checkGooglePlayServices.
     */
    private static final int PLAY_SERVICES_DIALOG_REQUEST_CODE = 100;

    public static final String KEY_ACCOUNT_TYPE = "account_type";
    public static final String KEY_TOKEN_TYPE = "token_type";
    /**
     * These fields hold the last successful login answer so onActivityResult can still reach the
     * scenarios screen after the password change; onSaveInstanceState and onCreate keep them
     * across recreation.
     */
    private String mEmail;
    String mFullName;
    private String mToken;
    private int mUserId;

    private ArrayList<Scenario> mScenarios;
    private EditText mEditUsername;
    private EditText mEditPassword;
    private TextView mTextView_version;
    private Button layoutLogin;
    /**
     * Only the first entry is ever read, in showNextActivity, so a successful login must carry at
     * least one role.
     */
    private ArrayList<LoginApi.LoginResponse.Roles> roles;

    private AccountManager mAccountManager;

    /**
     * Found by the tag "fragment_login_task" in onCreate, so a recreated activity reuses the
     * fragment already added instead of adding a second one.
     */
    private LoginTaskFragment mLoginTaskFragment;
    private String mTokenType;
    private String mAccountType;
    private CustomProgressDialog customProgressDialog;
    /**
     * Application context, used for toasts, permission checks and the package lookup, so late
     * callbacks do not hold the activity itself.
     */
    private Context mContext;
    private NetworkManager mNetworkManager;
    /**
     * Time of the last accepted login click from SystemClock.elapsedRealtime; it starts at zero,
     * so the first click passes the one-second guard.
     */
    private long mLastClickTime;

    /**
     * Static factory for an explicit intent; it is not the inherited no-argument getIntent() that
     * onLoginSuccess reads the authenticator response from.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mContext = getApplicationContext();
        customProgressDialog = new CustomProgressDialog();
        //restore state
        if (savedInstanceState != null) {
            mScenarios = savedInstanceState.getParcelableArrayList("scenarios");
            mEmail = savedInstanceState.getString("email");
            mFullName = savedInstanceState.getString("full_name");
            mToken = savedInstanceState.getString("token");
            mUserId = savedInstanceState.getInt("user_id");
            // The list was stored with putSerializable, so it comes back as a Serializable and has
            // to be cast back unchecked.
            roles = (ArrayList<LoginApi.LoginResponse.Roles>) savedInstanceState.getSerializable("roles");
        }
        mLoginTaskFragment = (LoginTaskFragment) getSupportFragmentManager()
                .findFragmentByTag("fragment_login_task");

        if (mLoginTaskFragment == null) {
            // add the fragment
            mLoginTaskFragment = new LoginTaskFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mLoginTaskFragment, "fragment_login_task");
            // commit is asynchronous, but the fragment object is already in the field, so the
            // listener can be set on it further down in the same call.
            transaction.commit();
        }
        mNetworkManager =NetworkManager.getNetworkManager(this);
        mEditUsername = (EditText) findViewById(R.id.edit_username);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mTextView_version = (TextView) findViewById(R.id.mTextView_version);
        layoutLogin = (Button) findViewById(R.id.layout_login);
        layoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The button stays disabled while a token is fetched; if the messaging token fails
                // it stays disabled until the installation-token callback re-enables it.
                layoutLogin.setEnabled(false);

                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                // Fall back to the installation token if the messaging token fails
                                if (!task.isSuccessful()) {
                                    tryGettingTokenSecondOption();
                                } else {
                                    // Re-enabled before the login starts, so a later permission
                                    // grant can replay the click on it.
                                    layoutLogin.setEnabled(true);
                                    String token = task.getResult();
                                    Log.i(TAG, "onComplete: token received");
                                    startLoginTask(token);
                                }
                            }
                        });

            }
        });

        // Set on every creation so results from a fragment that outlived an old activity instance
        // reach the current one.
        mLoginTaskFragment.setLoginTaskFragmentListener(this);

        final TextView txtResetPassword = (TextView) findViewById(R.id.txt_reset_password);
        txtResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed here and in startLoginTask; the password is read
                // untrimmed.
                final String username = mEditUsername.getText().toString().trim();

                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.login_password_reset_no_username), Toast.LENGTH_LONG).show();
                } else {
                    // Only built for a non-empty username; success and error both arrive through
                    // the Volley listeners set below.
                    final ResetPasswordApi api = new ResetPasswordApi(getApplicationContext(), username);
                    api.setListener(new Response.Listener<ApiResponse<Void>>() {
                        @Override
                        public void onResponse(ApiResponse<Void> response) {
                            onResetPasswordSuccess();
                        }
                    });
                    api.setErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onResetPasswordError(volleyError);
                        }
                    });

                    mNetworkManager.executeRequest(api);
                }
            }
        });

        setVersionName();
    }

    /**
     * Second token source, used only after the messaging token fails. It forces a fresh
     * installation token and re-enables the button before checking the outcome, so every result
     * leaves it clickable. On failure it toasts the exception message plus the Play services hint,
     * or a fixed text when no exception is attached, and no login starts; an exception without a
     * message gives no toast.
     */
    private void tryGettingTokenSecondOption() {

        FirebaseInstallations.getInstance().getToken(true)
                .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstallationTokenResult> task) {
                        layoutLogin.setEnabled(true);

                        if (!task.isSuccessful()) {
                            if (task.getException() != null) {
                                task.getException().printStackTrace();
                                if (task.getException().getLocalizedMessage() != null) {
                                    Log.e(TAG, "onComplete: " + task.getException().getLocalizedMessage());
                                    String message = getString(R.string.google_play_serv_msg);
                                    String showMsg = task.getException().getLocalizedMessage() + "\n" + message;
                                    Toast.makeText(mContext, showMsg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Error Firebase server", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        String token = task.getResult().getToken();
                        Log.i(TAG, "onComplete: token received");
                        startLoginTask(token);
                    }
                });
    }

    /**
     * Shows the label as "V-" followed by versionName; if the package lookup throws
     * NameNotFoundException the label is hidden instead.
     */
    private void setVersionName() {

        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    mContext.getPackageName(), 0);
            String version = info.versionName;
            mTextView_version.setText(String.format("V-%s", version));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mTextView_version.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The login answer that onActivityResult needs after the password change.
        outState.putParcelableArrayList("scenarios", mScenarios);
        outState.putString("email", mEmail);
        outState.putString("full_name", mFullName);
        outState.putString("token", mToken);
        outState.putInt("user_id", mUserId);
        outState.putSerializable("roles", roles);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the login only when READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are both granted.
     * Otherwise it asks for both with request code 1 and returns. onRequestPermissionsResult then
     * replays the button click, which fetches a token again. The push token goes into SessionCache
     * as soon as the task starts, before its result is known.
     */
    protected void startLoginTask(String token) {
        if (ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final String login = mEditUsername.getText().toString().trim();
            final String password = mEditPassword.getText().toString();
            showProgressDialog();
            // isAccountCreationProcess decides the account-creation flag the task receives; here
            // it is always false.
            mLoginTaskFragment.startTask(login, password, isAccountCreationProcess(), token);
            SessionCache cache = SessionCache.getCache(getApplicationContext());
            cache.setTokenPush(token);
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                    {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onTaskProgress(LoginTaskFragment.LoginTaskProgress progress) {
    }

    /**
     * Errors from showing the dialog, such as showing it after the state was saved, are only
     * logged so the login request still goes ahead.
     */
    private void showProgressDialog() {
        try {
            customProgressDialog.show(getSupportFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dissmissDialog() {
        try {
            // dismissAllowingStateLoss lets the dismissal run even when the task answers after the
            // activity state was saved.
            customProgressDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResetPasswordSuccess() {
        Toast.makeText(mContext, getString(R.string.login_password_reset_success), Toast.LENGTH_LONG).show();
    }

    private void onResetPasswordError(VolleyError volleyError) {
        if (mContext != null) {
            // A null networkResponse means Volley got no HTTP answer at all, for example no
            // connection or a timeout.
            if (volleyError.networkResponse == null) {
                Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, getString(R.string.login_password_reset_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for any other code it shows the resolution
     * dialog when Google supplies one and returns false.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            Dialog dialog = googleAPI.getErrorDialog(this, result, PLAY_SERVICES_DIALOG_REQUEST_CODE);
            if (dialog != null) {
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Called by onTaskComplete for an OK status. It answers a waiting authenticator, saves the
     * keep-log value and stores the login answer in fields. When Play services is available it
     * continues to the next screen; otherwise it clears the cached data of the old user for this
     * account. Old pictures are removed last, and only with storage permission.
     */
    public void onLoginSuccess(Account account, ArrayList<Scenario> scenarios,
                               String email, String fullname, boolean isPasswordTemporary, String token,
                               int mKeepLog, int mUserId, ArrayList<LoginApi.LoginResponse.Roles> roles) {
        // Opened by the authenticator (adding an account, or a token that needs the user): answer it
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            response.onResult(result);
        }
        SessionCache cache = SessionCache.getCache(this);
        // Read, change and write back the whole settings object, so the other settings keep their
        // cached values.
        AppSettings appSettings = cache.getAppSettings();
        appSettings.setmKeepLog(mKeepLog);
        cache.setAppSettings(appSettings);

        mScenarios = scenarios;
        mEmail = email;
        mFullName = fullname;
        this.mUserId = mUserId;
        mToken = token;
        this.roles = roles;
        if (checkGooglePlayServices()) {
            showNextActivity(scenarios, email, fullname, isPasswordTemporary, token, mUserId, roles);
        } else {
            SessionCache.getCache(this).clearOldUserCache(account);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // delete old pictures based on account settings
        DrivinDirectoryManager.deleteOldPictures(mKeepLog, getApplicationContext());
    }

    private void handleError(DrivinErrorManager.Status status, final Vehicle selectedVehicle) {
        if (status == DrivinErrorManager.Status.PERMISSIONS_DENIED) {
            // Ask for the location permission again
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS);
        } else if (status == DrivinErrorManager.Status.GPS_DISABLED) {
            // If GPS is disabled, show a dialog with specific error info
            AlertDialogFragment
                    .getAlertDialog(this, 0,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_gps_not_enabled_message))
                    .show(getSupportFragmentManager(), "fragment_dialog_permissions");
        } else if (status == DrivinErrorManager.Status.ACCOUNT_DELETED) {
            // account was deleted. clear cache
            AlertDialogFragment.getAlertDialog(this, REQUEST_CODE_DIALOG_ACCOUNT_DELETED,
                            getString(R.string.dialog_title_warning),
                            getString(R.string.dialog_alert_missing_account))
                    .show(getSupportFragmentManager(), "fragment_dialog_permissions");
        }
    }

    /**
     * Reads only roles.get(0), so an empty roles list throws IndexOutOfBoundsException here. With
     * a temporary password it opens ChangePasswordActivity for a result with request code 1 and
     * keeps this activity alive. Otherwise it builds the active Vehicle from the first role plus
     * the email and name, caches it with the scenarios and opens ScenariosActivity.
     */
    private void showNextActivity(ArrayList<Scenario> scenarios, String email,
                                  String fullname, boolean isPasswordTemporary, String token, int id, ArrayList<LoginApi.LoginResponse.Roles> roles) {
        SessionCache cache = SessionCache.getCache(this);

        if (isPasswordTemporary) {
            Intent changePasswordIntent = ChangePasswordActivity.getIntent(this);
            // No vehicle is saved yet, so the change-password request takes the organization from here
            changePasswordIntent.putExtra("organization_id", roles.get(0).getOrganization_id());
            startActivityForResult(changePasswordIntent, 1);
        } else {
            Vehicle vehicle = new Vehicle();
            vehicle.setOrganization_country(roles.get(0).getOrganization_country());
            vehicle.setOrganizationId(roles.get(0).getOrganization_id());
            vehicle.setHas_chat(roles.get(0).isChat());
            vehicle.setIs_assistant(roles.get(0).isIs_assistant());
            vehicle.setEmail(email);
            vehicle.setFullName(fullname);
            // The user id stored on the vehicle is the first role's id, not the id parameter of
            // this method.
            vehicle.setmUserId(roles.get(0).getId());

            cache.setActiveVehicle(vehicle);
            cache.setScenarioList(scenarios);

            final Intent scenariosActivityIntent = ScenariosActivity.getIntent(this, vehicle, scenarios);
            // NEW_TASK with CLEAR_TASK starts ScenariosActivity in a fresh task, so Back cannot
            // return to the login screen.
            scenariosActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LoginActivity.this.startActivity(scenariosActivityIntent);

            LoginActivity.this.finish();
        }
    }

    /**
     * Handles two requests: the location request from handleError and the phone-state and storage
     * request (code 1) from startLoginTask.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean granted = false;
            // Location counts as granted if any returned entry is ACCESS_FINE_LOCATION with
            // PERMISSION_GRANTED; otherwise a warning dialog explains the missing permission.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            }

            if (!granted) {
                AlertDialogFragment
                        .getAlertDialog(this, 0,
                                getString(R.string.dialog_title_warning),
                                getString(R.string.dialog_alert_gps_permissions_not_granted_message))
                        .show(getSupportFragmentManager(), "fragment_dialog_permissions");
            }
        } else if (requestCode == 1) {
            // An empty result array means the request was interrupted, and then nothing happens.
            // Otherwise every phone-state or storage entry must be granted. The click is then
            // replayed through performClick, so the one-second guard and token fetch run again. A
            // grant answered less than a second after the first click is dropped by that guard.
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    if ((permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            permission.equals(Manifest.permission.READ_PHONE_STATE))
                            && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }

                }

                if (granted) {
                    layoutLogin.performClick();
                } else {
                    Toast.makeText(mContext, com.evnetra.drivin.app.R.string.enable_permissions, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onAlertDialogDismiss(int requestCode) {
        // Only the account-deleted dialog clears the session cache; other alerts such as the GPS
        // warnings just close.
        if (requestCode == REQUEST_CODE_DIALOG_ACCOUNT_DELETED) {
            final SessionCache cache = SessionCache.getCache(this);
            cache.clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // Code 1 here is the change-password activity, not the permission request of the same
        // number; the two arrive in different callbacks.
        if (requestCode == 1) {
            if (responseCode == RESULT_OK) {
                // Passes false for the temporary-password flag, so this call always goes to the
                // scenarios screen, using the fields stored by onLoginSuccess or restored in
                // onCreate.
                showNextActivity(mScenarios, mEmail, mFullName, false, mToken, mUserId, roles);
            }
        }
    }

    /**
     * Protected, so a subclass can return true; the value is passed straight to
     * LoginTaskFragment.startTask.
     */
    protected boolean isAccountCreationProcess() {
        return false;
    }

    @Override
    public void onTaskComplete(DrivinErrorManager.Status status, Account account, ArrayList<Scenario> scenarios, String email,
                               String fullname, String message, boolean isPasswordTemporary, String token,
                               int mKeepLogTime, int id, ArrayList<LoginApi.LoginResponse.Roles> roles) {
        // The progress dialog is dismissed before either outcome, so it never stays up after the
        // task answers.
        dissmissDialog();
        if (status == DrivinErrorManager.Status.OK) {
            onLoginSuccess(account, scenarios, email, fullname, isPasswordTemporary, token, mKeepLogTime, id, roles);
        } else {
            // On any non-OK status the task's message is shown, else the status's own message
            // (the task has none when the app's own checks stop the login); handleError is not
            // called here.
            Toast.makeText(mContext, message != null ? message : status.getUserMessage(mContext), Toast.LENGTH_LONG).show();
        }
    }
}

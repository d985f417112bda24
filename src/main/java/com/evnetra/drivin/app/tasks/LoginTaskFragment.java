/*
 * Runs the login flow off the main thread from a retained headless fragment and reports the
 * outcome to a registered listener. startTask builds a LoginTask, which first calls the login API
 * and stores the token, user data and roles in this fragment's fields. Unless onlyLogin is set, it
 * then finds or creates the device account for the username, stores the token on it, makes it the
 * active session and schedules periodic sync. onPostExecute reads all those fields back and passes
 * them to the listener in one call. onActivityCreated loads the timeout that the account step
 * waits with.
 */
package com.evnetra.drivin.app.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.auth.DrivinAuthenticator;
import com.evnetra.drivin.app.model.Scenario;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LoginTaskFragment extends Fragment {

    public static final String TAG = "fragment_login_task";

    private LoginTask mLoginTask;
    private LoginTaskFragmentListener mLoginTaskFragmentListener;

    private String mEmail;
    private String mFullName;
    private String mToken;
    private String mMessage;
    private boolean mRequireChangePassword;
    private int keep_log;
    private ArrayList<LoginApi.LoginResponse.Roles> roles;

    private int mDefaultTimeout;
    private int mUserId;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps this fragment, and the fields the running task writes to,
        // alive when the activity is recreated.
        setRetainInstance(true);
        // Timeout in milliseconds used when waiting for account creation in checkUserAccount.
        mDefaultTimeout = getResources().getInteger(R.integer.default_request_timeout_ms);
    }

    /**
     * Each call starts a new task and replaces the stored reference. All tasks write to this
     * fragment's shared result fields.
     */
    public void startTask(String username, String password, boolean onlyLogin, String tokenPush) {
        mLoginTask = new LoginTask(getActivity(), username, password, onlyLogin, tokenPush);
        mLoginTask.execute();
    }

    /**
     * The listener is checked only when progress or completion arrives. A result that completes
     * while it is null is not kept for later.
     */
    public void setLoginTaskFragmentListener(LoginTaskFragmentListener listener) {
        mLoginTaskFragmentListener = listener;
    }

    /**
     * Performs the network login and account setup on a background thread and writes its results
     * into the enclosing fragment's fields.
     */
    private class LoginTask extends AsyncTask<Void, LoginTaskProgress, DrivinErrorManager.Status> {

        private Context mContext;

        private String mUsername;
        private String mPassword;
        private String mTokenPush;

        private ArrayList<Scenario> mScenarios;
        private Account mAccount;

        private AccountManager mAccountManager;

        /**
         * Indicates whether this task should execute the user account search
         */
        private boolean mOnlyLogin;

        /**
         * Constructor responsible for setting up data required to run a login task.
         *
         * @param context      calling activity context
         * @param username     selected user
         * @param password     password requested when credentials validations fails
         * @param onlyLogin    indicates whether this task should execute the user account search
         * @param tokenPush    push token sent along with the login request
         */
        public LoginTask(Context context, String username, String password, boolean onlyLogin, String tokenPush) {
            mContext = context;
            mUsername = username;
            mPassword = password;
            mOnlyLogin = onlyLogin;
            mScenarios = new ArrayList<>();

            // The AccountManager is taken from the activity context given to the constructor.
            mAccountManager = AccountManager.get(mContext);
            mTokenPush = tokenPush;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected DrivinErrorManager.Status doInBackground(Void... voids) {
            // Steps short-circuit. A failed login returns its status before any account work, and
            // with onlyLogin an OK status returns at once, so mAccount stays null for the callback
            // in both cases.
            DrivinErrorManager.Status status = executeLogin();
            if (status != DrivinErrorManager.Status.OK) return status;

            if (mOnlyLogin) return status;

            status = checkUserAccount();
            if (status != DrivinErrorManager.Status.OK) return status;

            return status;
        }

        @Override
        protected void onProgressUpdate(LoginTaskProgress... values) {
            // Forwards only the first progress value to the listener, on the main thread.
            if (mLoginTaskFragmentListener != null) {
                mLoginTaskFragmentListener.onTaskProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(final DrivinErrorManager.Status status) {
            if (mLoginTaskFragmentListener != null) {
                // The scenario list passed here is the one created empty in the constructor. User
                // fields keep their earlier values, or Java defaults on a first run, when the
                // login call did not succeed.
                mLoginTaskFragmentListener.onTaskComplete(status, mAccount, mScenarios, mEmail, mFullName, mMessage,
                        mRequireChangePassword, mToken, keep_log, mUserId, roles);
            }
        }

        private DrivinErrorManager.Status executeLogin() {
            // The status from LoginApi is returned unchanged. On OK the body is parsed into
            // fields; on other statuses the server's message, when a body exists, is kept in
            // mMessage for the listener.
            TaskResponse<LoginApi.LoginResponse> responseTaskResponse = LoginApi.executeLogin(mContext, mUsername, mPassword, mTokenPush);
            if (responseTaskResponse.getTaskStatus() == DrivinErrorManager.Status.OK) {
                parseLoginResponse(responseTaskResponse.getResponse().getBody());
            } else if (responseTaskResponse != null && responseTaskResponse.getResponse() != null && responseTaskResponse.getResponse().getBody() != null) {
                mMessage = responseTaskResponse.getResponse().getBody().getMessage();
            }
            return responseTaskResponse.getTaskStatus();
        }

        /**
         * Copies token, email, full name, user id, password-change flag, keep_log and roles into
         * the fragment fields, and stores the server time in SettingsCache.
         */
        private void parseLoginResponse(LoginApi.LoginResponse loginResponse) {
            mToken = loginResponse.getAuthToken().getToken();
            mEmail = loginResponse.getUser().getEmail();
            mFullName = loginResponse.getUser().getFullName();
            mUserId = loginResponse.getUser().getUserId();
            mRequireChangePassword = loginResponse.getRequireChangePassw();
            keep_log = loginResponse.getKeep_log();
            roles = loginResponse.getRoles();
            // Requires at least one role. The first role is given the user's organization country.
            roles.get(0).setOrganization_country(loginResponse.getUser().getOrganization_country());
            SettingsCache settingsCache = SettingsCache.getCache(mContext);
            settingsCache.setServerTime(loginResponse.getParsedDateTime());
            Log.i(TAG, "parseLoginResponse: "+loginResponse.getParsedDateTime());
        }

        /**
         * Checks whether there is a user account associated to the selected username,
         * creating it when missing.
         *
         * @return <b>OK</b> if the user account is available, <b>ACCOUNT_DELETED</b> if it could not be created
         */
        private DrivinErrorManager.Status checkUserAccount() {
            Account userAccount = AccountUtils.getUserAccount(mContext, mUsername);

            if (userAccount == null) {
                Bundle info = new Bundle();
                info.putString("username", mUsername);
                info.putString("password", mPassword);

                // Options carry the username and password for the authenticator of this app's
                // account type. No activity is passed, so the returned future is awaited on this
                // background thread instead of launching any UI.
                AccountManagerFuture<Bundle> future =
                        mAccountManager.addAccount(DrivinAuthenticator.getAccountType(mContext),
                                "token_default", null, info, null,
                                null, null);

                try {
                    // Blocks for up to mDefaultTimeout ms, then looks the account up again by the
                    // name the authenticator returned.
                    Bundle result = future.getResult(mDefaultTimeout, TimeUnit.MILLISECONDS);
                    String authAccount = result.getString(AccountManager.KEY_ACCOUNT_NAME);

                    userAccount = AccountUtils.getUserAccount(mContext, authAccount);
                } catch (OperationCanceledException | AuthenticatorException | IOException exception) {
                    return DrivinErrorManager.Status.ACCOUNT_DELETED;
                }
            } else {
                Bundle info = new Bundle();
                info.putString("password", mPassword);
                // For an existing account, the new password is sent through updateCredentials, and
                // the returned future is not awaited.
                mAccountManager
                        .updateCredentials(userAccount, "token_default", info, null,
                                null, null);
            }


            // Update Session authToken
            mAccountManager.setAuthToken(userAccount, "token_default", mToken);

            // Set the active account for this session
            mAccount = userAccount;
            // The cache receives the new account in clearOldUserCache before the token, password
            // and active session are written into it.
            SessionCache cache = SessionCache.getCache(mContext);
            cache.clearOldUserCache(mAccount);
            cache.setmTokenDrivin(mToken);
            cache.setmPassword(mPassword);
            cache.setActiveSession(userAccount);
            // Android runs the account's sync adapter (uploads of the stored rows) periodically.
            String authority = mContext.getString(R.string.drivin_content_authority);
            ContentResolver.setSyncAutomatically(userAccount, authority, true);
            // sync_interval_ms is in milliseconds and addPeriodicSync takes seconds, hence the
            // division; for example 900000 ms becomes 900 s.
            ContentResolver.addPeriodicSync(userAccount, authority, Bundle.EMPTY, mContext.getResources().getInteger(R.integer.sync_interval_ms) / 1000);

            return DrivinErrorManager.Status.OK;
        }
    }

    public interface LoginTaskFragmentListener {

        void onTaskProgress(LoginTaskProgress progress);

        /**
         * Receives every result in a single call. account is null when onlyLogin was set or when
         * the login or account step failed.
         */
        void onTaskComplete(DrivinErrorManager.Status status, Account account, ArrayList<Scenario> scenarios,
                            String email, String fullname, String message, boolean change, String token, int keep_log, int user_id, ArrayList<LoginApi.LoginResponse.Roles> roles);
    }

    /**
     * Pairs a title and a message string resource for each progress step; getTitle and getMessage
     * resolve them against the context passed in.
     */
    public enum LoginTaskProgress {
        CREDENTIALS_BEGIN(R.string.progress_processing, R.string.progress_authenticating),
        FETCHING_ROUTES(R.string.progress_processing, R.string.progress_fetching_routes);

        private int mTitleId;
        private int mMessageId;

        LoginTaskProgress(int titleId, int messageId) {
            this.mTitleId = titleId;
            this.mMessageId = messageId;
        }

        public String getTitle(Context context) {
            return context.getString(mTitleId);
        }

        public String getMessage(Context context) {
            return context.getString(mMessageId);
        }
    }

}

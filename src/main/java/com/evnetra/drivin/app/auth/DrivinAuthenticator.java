/*
 * Connects the app's account type to Android's AccountManager. The system or the app calls
 * addAccount, getAuthToken and updateCredentials, and each answers with a Bundle holding a result,
 * an error code or an Intent for LoginActivity. addAccount stores the username, password and
 * optional token passed in options. getAuthToken reuses a cached token, or else logs in again
 * synchronously with the stored password through LoginApi and NetworkManager, and copies any token
 * it gets into SessionCache. When no token can be had, the KEY_NO_UI option decides whether the
 * caller gets an error or the login screen.
 */
package com.evnetra.drivin.app.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LoginApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.AccountUtils;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.util.concurrent.ExecutionException;

public class DrivinAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Option key read by addAccount; together with KEY_USERNAME and KEY_PASSWORD it lets the app
     * add an account directly, without the login screen.
     */
    public static final String KEY_TOKEN = "token";

    public static final String KEY_USERNAME = "username";

    /**
     * Password option read by both addAccount and updateCredentials.
     */
    public static final String KEY_PASSWORD = "password";

    /**
     * Token type under which addAccount stores a passed-in token, whatever authTokenType the
     * caller asked for; getAuthToken looks up the type its own caller gives.
     */
    public static final String TOKEN_TYPE_DEFAULT = "token_default";

    /**
     * getAuthToken option: when true, a failed lookup returns an error Bundle instead of a login
     * Intent, except for a deleted account.
     */
    public static final String KEY_NO_UI = "no_ui";

    private static final String TAG = "Drivin Authenticator";

    private Context mContext;

    private NetworkManager mNetworkManager;

    private AccountManager mAccountManager;

    /**
     * The NetworkManager and AccountManager are fetched once here and reused by every call on this
     * authenticator.
     */
    public DrivinAuthenticator(Context context) {
        super(context);

        mContext = context;
        mNetworkManager = NetworkManager.getNetworkManager(context);
        mAccountManager = AccountManager.get(context);
    }

    /**
     * The type comes from a string resource; updateCredentials reports this value rather than the
     * type stored on the account.
     */
    public static String getAccountType(Context context) {
        return context.getString(R.string.drivin_account_type);
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
                                           Account account) throws NetworkErrorException {
        // Always answers false, so AccountManager refuses to remove accounts of this type through
        // this authenticator.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        // This method may be called by the Android system. Also it can be called by app to add
        // this account.
        String username = options.getString(KEY_USERNAME);
        String password = options.getString(KEY_PASSWORD);
        String token = options.getString(KEY_TOKEN);
        Bundle accountAddResult = new Bundle();
        // Both username and password are required to add directly; if either is missing, the
        // caller gets only an Intent that opens the login screen with the account type, token
        // type, pending response and a new-account flag.
        if ((username == null || password == null)) {
            // Spawn login UI.
            Intent loginIntent = new Intent(mContext, LoginActivity.class);
            loginIntent.putExtra("account_type", accountType);
            loginIntent.putExtra("token_type", authTokenType);
            loginIntent.putExtra("adding_new_account", true);
            loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            accountAddResult.putParcelable(AccountManager.KEY_INTENT, loginIntent);
        } else {
            // Add account to account manager
            Account account = new Account(username, accountType);
            // addAccountExplicitly returns false when the account cannot be added, for example
            // when it already exists; every false is reported as "Account already exists" with
            // ERROR_CODE_BAD_ARGUMENTS.
            boolean addingAccount = mAccountManager.addAccountExplicitly(account, password, null);
            if (addingAccount) {
                Log.i(TAG, "Added new drivin account for user "+username);
                // A token is stored only for a newly added account, and always under
                // TOKEN_TYPE_DEFAULT.
                if (token != null) {
                    mAccountManager.setAuthToken(account, TOKEN_TYPE_DEFAULT, token);
                }
                accountAddResult.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                accountAddResult.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            } else {
                Log.i(TAG, "Failed to add new drivin account for user "+username);
                accountAddResult.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                accountAddResult.putString(AccountManager.KEY_ERROR_MESSAGE, "Account already exists");
            }
        }
        return accountAddResult;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(mContext);

        // peekAuthToken reads only what AccountManager has cached and never contacts the server.
        String authToken = am.peekAuthToken(account, authTokenType);

        // Stays UNKNOWN_ERROR unless the login branch below refines it, and becomes the message of
        // the no-UI error.
        DrivinErrorManager.Status errorStatus = DrivinErrorManager.Status.UNKNOWN_ERROR;
        boolean accountDeleted = false;
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            if (password != null) {
                LoginApi loginRequest = new LoginApi(mContext, account.name, password, null,
                        false);
                RequestFuture<ApiResponse<LoginApi.LoginResponse>> future =
                        mNetworkManager.executeSyncRequest(loginRequest, Request.Method.POST);
                try {
                    ApiResponse<LoginApi.LoginResponse> result = future.get();
                    LoginApi.LoginResponse loginResponse = result.getBody();
                    // An unsuccessful body leaves authToken empty, so the code falls through to
                    // the error or login path with UNKNOWN_ERROR.
                    if (loginResponse.isSuccess()) {
                        authToken = loginResponse.getAuthToken().getToken();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new NetworkErrorException();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Throwable throwable = e.getCause();
                    if (throwable instanceof VolleyError) {
                        errorStatus = DrivinErrorManager.Status.SERVER_ERROR;
                        VolleyError error = (VolleyError) throwable;
                        if (error.networkResponse == null) {
                            throw new NetworkErrorException();
                        } else {
                            switch (error.networkResponse.statusCode) {
                                case 422:
                                    errorStatus = DrivinErrorManager.Status.INVALID_CREDENTIALS;
                                    break;
                            }
                        }
                    } else {
                        throw new NetworkErrorException();
                    }
                }
            } else if (!AccountUtils.accountExists(mContext, account.name)) {
                errorStatus = DrivinErrorManager.Status.ACCOUNT_DELETED;
                accountDeleted = true;
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            // Both a cached token and a freshly fetched one are copied into SessionCache before
            // being returned.
            SessionCache.getCache(mContext).setmTokenDrivin(authToken);
            final Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return bundle;
        }

        final Bundle bundle = new Bundle();
        // Without UI an error is returned, except for a deleted account, which always gets the login screen
        if (options.getBoolean(KEY_NO_UI, false) && !accountDeleted) {
            bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorStatus.getStatusMessage());
        } else {
            // The literal key "intent" is the same string as AccountManager.KEY_INTENT. Unlike
            // addAccount, no new-account flag is set here.
            final Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("account_type", account.type);
            intent.putExtra("token_type", authTokenType);
            bundle.putParcelable("intent", intent);
        }
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        AccountManager am = AccountManager.get(mContext);
        // Only the password option is used; authTokenType is ignored.
        String password = options.getString(KEY_PASSWORD);
        if (password != null) {
            String oldPassword = am.getPassword(account);
            // String.equals returns false for a null old password, so a password is always set on
            // an account that had none.
            if (!password.equals(oldPassword)) {
                am.setPassword(account, password);
            }
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType(mContext));
        } else {
            // A missing password changes nothing and comes back as ERROR_CODE_BAD_ARGUMENTS.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Missing password argument");
        }
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        return null;
    }
}

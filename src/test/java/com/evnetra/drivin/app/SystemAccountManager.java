/*
 * A Robolectric shadow for AccountManager that answers addAccount, getAuthToken, updateCredentials
 * and blockingGetAuthToken by calling a DrivinAuthenticator directly. Each call runs
 * synchronously. The resulting Bundle, or the exception thrown, is wrapped in a future that is
 * already finished. answer posts the caller's callback to the main looper, so callbacks run only
 * when the test idles that looper. Other AccountManager calls keep the inherited
 * ShadowAccountManager behaviour.
 */
package com.evnetra.drivin.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.evnetra.drivin.app.auth.DrivinAuthenticator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Test support standing in for what Android's account service does and Robolectric leaves out:
 * requests for the app's account type go to the app's authenticator (the one
 * DrivinAuthenticatorService hands the system). Registered in robolectric.properties.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /**
     * Each call builds a new authenticator on the test application, so no authenticator instance
     * state carries between calls.
     */
    private static DrivinAuthenticator authenticator() {
        return new DrivinAuthenticator(RuntimeEnvironment.getApplication());
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        try {
            // The response argument is null because the authenticator's bundle is returned
            // directly rather than delivered through one. Null options become an empty Bundle
            // before the call.
            return answer(new Done(authenticator().addAccount(null, accountType, authTokenType, requiredFeatures,
                    options == null ? new Bundle() : options), null), callback);
        } catch (Exception e) {
            // Any exception, runtime ones included, becomes a future whose getResult throws an
            // AuthenticatorException wrapping it.
            return answer(new Done(null, e), callback);
        }
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        try {
            // This method has the same shape as addAccount: the result or failure is wrapped in
            // Done, and options are passed through unchanged here.
            return answer(new Done(authenticator().getAuthToken(null, account, authTokenType, options), null), callback);
        } catch (Exception e) {
            return answer(new Done(null, e), callback);
        }
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
                                                             Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        try {
            return answer(new Done(authenticator().updateCredentials(null, account, authTokenType, options), null), callback);
        } catch (Exception e) {
            return answer(new Done(null, e), callback);
        }
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        // A non-empty token already stored in the shadow is returned without asking the
        // authenticator.
        String token = peekAuthToken(account, authTokenType);
        if (!TextUtils.isEmpty(token)) return token;
        try {
            // Without a stored token, the authenticator's bundle is read under KEY_AUTHTOKEN. Any
            // failure is swallowed and returns null instead of throwing.
            return authenticator().getAuthToken(null, account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return null;
        }
    }

    private static Done answer(Done future, AccountManagerCallback<Bundle> callback) {
        // The handler the caller passed is ignored; the callback always goes through a main-looper
        // Handler, after the future has been returned.
        if (callback != null) new Handler(android.os.Looper.getMainLooper()).post(() -> callback.run(future));
        return future;
    }

    /**
     * A future that is done from construction: it never cancels, and the timed getResult ignores
     * its timeout.
     */
    private static class Done implements AccountManagerFuture<Bundle> {
        private final Bundle result;
        private final Exception error;

        Done(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // The error is checked first, so a Done built with an error never returns its result.
            if (error != null) throw new AuthenticatorException(error);
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}

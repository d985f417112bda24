/*
 * A JacksonRequest that adds the active session account's email and auth token to its headers and
 * installs DefaultDrivinRetryPolicy. The account is taken from SessionCache once, at construction.
 * getHeaders asks AccountManager for the "token_default" token each time Volley builds headers.
 * Because of this, a token invalidated after a 401 is fetched again on the retry.
 */
package com.evnetra.drivin.app.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.session.SessionCache;

import java.io.IOException;
import java.util.Map;

public class JacksonAuthenticatedRequest<T> extends JacksonRequest<T> {

    private Account mAccount;

    private static final String HEADER_USER_EMAIL = "X-User-Email";
    private static final String HEADER_USER_TOKEN = "Authorization";

    public JacksonAuthenticatedRequest(Context context, int method, String url, Class<T> returnType, String body, Response.Listener<ApiResponse<T>> responseListener, Response.ErrorListener errorListener) {
        super(context, method, url, returnType, body, responseListener, errorListener);
        // The account is captured once, so a session change after construction does not affect
        // this request.
        mAccount = SessionCache.getCache(context).getActiveSession();
        if (body != null) {
            Log.d("Drivin Network", "JacksonAuthenticatedRequest: " + body);
        }
        // The retry policy gets the same account, so on a 401 it invalidates the token that this
        // request sent.
        setRetryPolicy(new DefaultDrivinRetryPolicy(mContext, mAccount));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        AccountManager accountManager = AccountManager.get(mContext);
        Bundle options = new Bundle();
        options.putBoolean("no_ui", true);

        // With a null activity, an authenticator that needs user input returns an intent instead
        // of a token. The token lookup below then finds no token and throws AuthFailureError.
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(
                mAccount,
                "token_default",
                options,
                null, null, null);
        try {
            // Blocks until the authenticator answers.
            Bundle result = future.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new AuthFailureError();
            }
            // The parent's headers are extended, so any headers the parent supplies are kept. The
            // token goes into Authorization as-is, with no scheme prefix.
            Map<String, String> headers = super.getHeaders();
            headers.put(HEADER_USER_EMAIL, mAccount.name);
            headers.put(HEADER_USER_TOKEN, token);
            return headers;
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            e.printStackTrace();
            // Account errors are turned into AuthFailureError, which carries the original message.
            throw new AuthFailureError(e.getMessage());
        }
    }
}

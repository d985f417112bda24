/*
 * A Volley retry policy with a 60-second timeout, one retry and a backoff multiplier of 1.0. On an
 * HTTP 401 it first invalidates the account's cached "token_default" token.
 * JacksonAuthenticatedRequest asks AccountManager for the token each time it builds headers, so
 * the retried attempt gets a new token rather than the rejected one.
 */
package com.evnetra.drivin.app.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.auth.DrivinAuthenticator;

import java.io.IOException;

public class DefaultDrivinRetryPolicy extends DefaultRetryPolicy {

    private Context mContext;
    private Account mAccount;

    public DefaultDrivinRetryPolicy(Context context, Account account) {
        // With the multiplier at 1.0, Volley's backoff raises the timeout from 60000 ms to 60000 +
        // 60000 × 1.0 = 120000 ms for the single retry.
        super(
                60000,
                1,
                1.0F);
        mContext = context;
        mAccount = account;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // On 401 the cached token is invalidated so the next attempt fetches a fresh one
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            AccountManager accountManager = AccountManager.get(mContext);
            try {
                // Blocks the calling thread to fetch the token that is currently cached. It passes
                // false so that no auth-failure notification is shown. The token must be fetched
                // before it can be invalidated.
                String token = accountManager.blockingGetAuthToken(mAccount, "token_default",
                        false);
                accountManager.invalidateAuthToken(DrivinAuthenticator.getAccountType(mContext), token);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                // Failures are only logged; the retry still goes ahead.
                e.printStackTrace();
            }
        }
        // The base policy counts the attempt and rethrows the error once the single retry is used
        // up, which delivers the failure to the request.
        super.retry(error);
    }
}

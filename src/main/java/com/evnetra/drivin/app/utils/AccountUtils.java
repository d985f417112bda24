/*
 * Looks up accounts of the app's authenticator type in AccountManager by name, and checks whether
 * the session cached in SessionCache still points to an account on the device.
 */
package com.evnetra.drivin.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.evnetra.drivin.app.auth.DrivinAuthenticator;
import com.evnetra.drivin.app.session.SessionCache;

public class AccountUtils {

    /**
     * Returns the first account whose name equals username exactly (case-sensitive), or null when
     * username is null or nothing matches.
     */
    public static Account getUserAccount(Context context, String username) {
        Account account = null;

        if (username == null)
            return null;

        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccountsByType(DrivinAuthenticator.getAccountType(context));
        for (Account user : accounts) {
            if (user.name.equals(username)) {
                account = user;
                break;
            }
        }

        return account;
    }

    public static boolean accountExists(Context context, String username) {
        return getUserAccount(context, username) != null;
    }

    /**
     * A cached session is not enough on its own, since its account may have been removed since, so
     * the name is looked up again.
     */
    public static boolean isActiveSessionValid(Context context) {
        Account activeSession = SessionCache.getCache(context).getActiveSession();
        return activeSession != null && accountExists(context, activeSession.name);
    }
}

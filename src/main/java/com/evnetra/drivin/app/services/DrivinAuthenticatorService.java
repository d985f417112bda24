/*
 * Bound service that hands the system the binder of a DrivinAuthenticator, created anew on each
 * onBind with this service as its context.
 */
package com.evnetra.drivin.app.services;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evnetra.drivin.app.auth.DrivinAuthenticator;

public class DrivinAuthenticatorService extends Service {

	private Account activeAccount;

	public Account accountToDelete;

	private Account accountToCheck;

	private DrivinAuthenticatorService mContext;

	public DrivinAuthenticatorService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Get the authenticator
		DrivinAuthenticator authenticator = new DrivinAuthenticator(this);
		// Return its binder
		return authenticator.getIBinder();
	}
}

/*
 * Builds the sync adapter once per process and returns its binder to every client that binds.
 */
package com.evnetra.drivin.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the DrivinSyncAdapter (registered in the manifest with res/xml/syncadapter.xml).
 */
public class DrivinSyncService extends Service {

    private static DrivinSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (DrivinSyncService.class) {
            if (sSyncAdapter == null) {
                // The class lock keeps two services from building two adapters; it gets the
                // application context, not this service.
                sSyncAdapter = new DrivinSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}

/*
 * Keeps one process-wide instance that generates a random UUID the first time and stores it in
 * private preferences, so every later call and app start returns the same installation ID until
 * the app's data is cleared.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The class {@link DeviceUtils} is a util for device info retrieve data
 * <p/>
 */
public class DeviceUtils {

    private static final String PREFERENCES_FILE_NAME = "device_utils.prefs";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static DeviceUtils sInstance;

    private SharedPreferences mSharedPreferences;
    private Context mContext;

    /**
     * Synchronized so that two threads arriving first cannot build two instances; once built, the
     * context argument is ignored.
     */
    public static synchronized DeviceUtils getInstance(Context context){
        if (sInstance == null){
            sInstance = new DeviceUtils(context);
        }

        return sInstance;
    }

    private DeviceUtils(Context context){
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (!mSharedPreferences.contains(KEY_INSTALLATION_ID)) {
            // commit writes synchronously, so the ID is stored before the constructor returns.
            mSharedPreferences.edit().putString(KEY_INSTALLATION_ID, UUID.randomUUID().toString()).commit();
        }
    }

    /**
     * Returns a unique installation ID for this device
     */
    public String getInstallationId() {
        return mSharedPreferences.getString(KEY_INSTALLATION_ID, null);
    }

}

/*
 * Keeps a per-installation identifier in private shared preferences and creates random transaction
 * identifiers. init must run before the preference methods, because they read the static context
 * it stores.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PreferenceUUIDUtils {
    private static Context mAppContext;
    private static final String PREFERENCE_KEY_ID = "installationid";

    //Not instantiable
    private PreferenceUUIDUtils() {
    }

    public static void init(Context pContext) {
        mAppContext = pContext;
    }

    private static SharedPreferences getSharedPreferences() {
        return mAppContext.getSharedPreferences("uuidpref", Context.MODE_PRIVATE);
    }

    public static void setInstallationId(String pId) {
        // apply writes to disk asynchronously, while the in-memory preferences already hold the
        // new value.
        getSharedPreferences().edit().putString(PREFERENCE_KEY_ID, pId).apply();
    }

    /**
     * On the first read, or after an empty value was stored, a random UUID is generated and saved,
     * so later calls return that same value.
     */
    public static String getInstallationId() {
        String pId = getSharedPreferences().getString(PREFERENCE_KEY_ID, "");
        if (pId == null || pId.equals("")) {
            pId = UUID.randomUUID().toString();
            setInstallationId(pId);
        }
        return pId;
    }

    public static String createTransactionID() {
        String pId = UUID.randomUUID().toString();
        // Removing the hyphens and uppercasing gives 32 hexadecimal characters.
        return pId.replaceAll("-", "").toUpperCase();
    }
}

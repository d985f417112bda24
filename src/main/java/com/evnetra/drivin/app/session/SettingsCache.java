/*
 * Keeps a server timestamp paired with the device's elapsed-realtime reading in a private
 * preferences file, so current server time can be estimated later without another request.
 * setServerTime records the pair, getServerTime and isSyncedWithServer derive from it, and clear
 * returns the cache to the unsynced state. getCache returns one shared instance, though the public
 * constructor allows others backed by the same file.
 */
package com.evnetra.drivin.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class SettingsCache extends AbstractCache {
    private static final String PREFERENCES = "settings.preferences";

    private static final String KEY_BOOT_TIME = "boot_time.cache";
    private static final String KEY_SERVER_TIME = "server_time.cache";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private static SettingsCache sCache;

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized SettingsCache getCache(Context context) {
        if(sCache == null) {
            sCache = new SettingsCache(context);
        }
        return sCache;
    }

    public SettingsCache(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the file, so getServerTime returns 0 until setServerTime runs again.
     */
    public void clear() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns 0 when never synced, or when elapsed realtime is behind the saved value after a
     * reboot. Otherwise it advances the stored server time by the elapsed
     * realtime since it was saved: server 1,000,000 saved at elapsed 5,000, with elapsed now
     * 8,000, gives 1,003,000.
     */
    public long getServerTime() {
        long bootTime = mSharedPreferences.getLong(KEY_BOOT_TIME, 0);
        long serverTime = mSharedPreferences.getLong(KEY_SERVER_TIME, 0);
        if(bootTime == 0 || serverTime == 0) {
            return 0L;
        }

        long elapsed = SystemClock.elapsedRealtime() - bootTime;
        if(elapsed < 0) {
            return 0L;
        }
        return serverTime + elapsed;
    }

    /**
     * Becomes false after clear, or after a reboot when the elapsed clock is below the saved
     * reading.
     */
    public boolean isSyncedWithServer() {
        long time = getServerTime();
        return time != 0L;
    }

    public void setServerTime(long serverTime) {
        // Elapsed realtime counts milliseconds since boot and is unaffected by changes to the wall
        // clock, which keeps the later offset consistent.
        long bootTime = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_BOOT_TIME, bootTime);
        editor.putLong(KEY_SERVER_TIME, serverTime);
        editor.apply();
    }
}

/*
 * Decides from remote config whether the installed app must be updated. When the required flag is
 * on and the configured version is newer than the installed version name, it passes the configured
 * store URL to the listener. Build it with with(context), attach a listener through
 * onUpdateNeeded, then call check. check reads the config values already active, and does nothing
 * when the flag is off.
 */
package com.evnetra.drivin.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Compares the installed version name with the version that remote config requires and, when an
 * update is required and the installed one is older, hands the store URL to the listener.
 */
public class ForceUpdateChecker {

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();

    /**
     * Remote config keys for the flag, the minimum version and the store link.
     */
    private static final String KEY_UPDATE_REQUIRED = "force_update_required";
    private static final String KEY_CURRENT_VERSION = "force_update_current_version";
    private static final String KEY_UPDATE_URL = "force_update_store_url";

    private Context mContext;
    private OnUpdateNeededListener mListener;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    private ForceUpdateChecker(Context context) {
        mContext = context;
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener listener) {
        mListener = listener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // A flag that is off or unset means no update, whatever the versions are.
        if (!remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            return;
        }
        String requiredVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
        String installedVersion = getAppVersion();
        Log.d(TAG, "check: installed " + installedVersion + ", required " + requiredVersion);
        // Only a strictly newer required version triggers an update. "2.3" and "2.3.0" compare
        // equal. Without a listener nothing happens.
        if (compareVersions(requiredVersion, installedVersion) > 0 && mListener != null) {
            mListener.onUpdateNeeded(remoteConfig.getString(KEY_UPDATE_URL));
        }
    }

    private String getAppVersion() {
        try {
            String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            // An empty name compares as all zeros, so any required version with a nonzero part
            // triggers an update.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Compares dot-separated versions part by part as numbers, so "2.10.0" is newer than "2.9.1".
     * Missing or non-numeric parts count as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // For "2.10.0" against "2.9.1", the first parts tie at 2, then 10 beats 9, so the
            // result is positive at the second part.
            int diff = Long.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        // Non-digits are stripped, so "3-beta" counts as 3 and "rc" counts as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

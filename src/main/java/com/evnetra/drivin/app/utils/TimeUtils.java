/*
 * Returns the server time cached in SettingsCache; when none is cached (zero) and the caller
 * allows it, falls back to the device's current epoch milliseconds.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.session.SettingsCache;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {

    public static long getServerTime(Context context, boolean returnLocalTime){
        long serverTime =  SettingsCache.getCache(context).getServerTime();
        if(returnLocalTime && serverTime == 0){
            // return localTime
            Calendar greenwich = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            return greenwich.getTimeInMillis();
        }
        return serverTime;
    }
}

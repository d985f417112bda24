package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.evnetra.drivin.app.session.SettingsCache;

import java.util.Calendar;
import java.util.TimeZone;

public class DrivinTimeUtils {

    /**
     * Returns the server time stored in the settings cache
     * @param context A Context
     * @param includeLocalTimeWhenNotInCache When true the local time at GMT timezone will be returned when no other has been cached
     * @return the server time
     */
    public static long getServerTime(Context context, boolean includeLocalTimeWhenNotInCache) {
        SettingsCache cache = SettingsCache.getCache(context);
        long time = cache.getServerTime();
        // In case no server time is found in Cache return now on GMT timeZone
        if(includeLocalTimeWhenNotInCache && time == 0) {
            return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        }else{
            return time;
        }
    }
}

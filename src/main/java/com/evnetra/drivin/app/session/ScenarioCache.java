/*
 * Deletes cached scenario files that no longer belong to a listed scenario. getCache builds one
 * shared instance from the first context given, and clearCacheOfScenariosNotInList scans the
 * scenarios folder under that context's files directory, keeping only names built from a listed
 * id.
 */
package com.evnetra.drivin.app.session;

import android.content.Context;

import com.evnetra.drivin.app.model.Scenario;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Per-scenario cache files, kept in the scenarios folder as scenario_<id>.cache.
 */
public class ScenarioCache extends AbstractCache {

    private static final String SCENARIO_CACHE_FOLDER = "scenarios";
    private static final String SCENARIO_PATH_FORMAT = "scenario_%d.cache";

    private static ScenarioCache instance;
    private Context mContext;

    /**
     * Later calls ignore their context and reuse the first one.
     */
    public static synchronized ScenarioCache getCache(Context context) {
        if (instance == null) {
            instance = new ScenarioCache(context);
        }
        return instance;
    }

    public ScenarioCache(Context con) {
        this.mContext = con;
    }

    /**
     * Deletes every cached scenario file that does not belong to one of the given scenarios.
     */
    public void clearCacheOfScenariosNotInList(List<Scenario> scenarios) {
        File[] files = new File(mContext.getFilesDir(), SCENARIO_CACHE_FOLDER).listFiles();
        // listFiles gives null when the folder does not exist, so nothing is deleted.
        if (files != null) {
            for (File f : files) {
                boolean delete = true;
                for (Scenario s : scenarios) {
                    // Locale.US keeps the digits ASCII whatever the device locale; id 7 keeps
                    // scenario_7.cache, and an empty list deletes every file.
                    if (f.getName().equals(String.format(Locale.US, SCENARIO_PATH_FORMAT, s.getId()))) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    f.delete();
                }
            }
        }
    }
}

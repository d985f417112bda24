// Stand-in for FirebaseRemoteConfig (com.google.firebase:firebase-config), whose values come from
// Firebase's servers, which can't be had here. The "server" is a properties file (key=value, UTF-8)
// named by the system property firebase.remoteconfig.file; without it the server holds no values.
// fetchAndActivate reads the file (on every call: the minimum fetch interval is not applied) and
// activates its values; a value not activated falls back to the defaults the app set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String CONFIG_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActivated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the defaults; each value is kept as its string form.
     */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /**
     * Nothing in the settings applies here: the file is read on every fetch.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Succeeds with true when the values fetched differ from those active before (and are now
     * active), with false when they are the same; fails when the file named can't be read.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            for (String key : properties.stringPropertyNames()) {
                fetched.put(key, properties.getProperty(key));
            }
        }
        synchronized (this) {
            boolean changed = !fetched.equals(mActivated);
            mActivated = fetched;
            return Tasks.forResult(changed);
        }
    }

    /**
     * The active value, else the default, else "".
     */
    public synchronized String getString(String key) {
        String value = mActivated.containsKey(key) ? mActivated.get(key) : mDefaults.get(key);
        return value != null ? value : "";
    }

    /**
     * True for the string values 1, true, t, yes, y and on (in any case); false otherwise.
     */
    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }
}

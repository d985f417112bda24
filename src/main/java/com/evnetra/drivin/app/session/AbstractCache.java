package com.evnetra.drivin.app.session;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persists Java-serialized objects in app files; subclasses choose the file.
 */
public abstract class AbstractCache {

    protected static final String TAG = "Drivin Cache";

    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    /**
     * Returns null when the file is missing, unreadable or cannot be deserialized, so callers must
     * handle null.
     */
    protected Object load(final File file) {
        Object o = null;
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            o = ois.readObject();
        } catch (Exception ex) {
            Log.i(TAG, "Failed to open file: " + file.getAbsolutePath());
        }

        return o;
    }

    /**
     * Writes the object to the file on a background thread, or deletes the file when the object is null.
     */
    protected void save(final Serializable object, final File file) {
        // Each call queues its work on a shared background thread and returns before writing, so a
        // load right after may still read the previous contents.
        Runnable t = new Runnable() {
            @Override
            public void run() {
                if (object != null) {
                    try (FileOutputStream fos = new FileOutputStream(file);
                         ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(object);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        };
        WRITER.execute(t);
    }

}

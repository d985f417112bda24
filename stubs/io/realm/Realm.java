// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM
// (it needs its Gradle byte-code transformer and an Android-only native library): an in-memory object store
// shared by the whole process. Objects are kept as they are (no managed copies); a @PrimaryKey field, found
// by reflection, keeps one row per key. A transaction that throws is rolled back, and after each transaction
// the change listeners of live results are told on the main thread.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static final Object LOCK = new Object();
    // Bumped on every change, so live results know when to read the store again.
    static long sVersion;
    private static final Map<Class<?>, List<RealmObject>> sTables = new HashMap<>();
    private static final List<RealmResults<?>> sWatched = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * The store lives in memory and starts empty, so there is nothing to set up.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    private boolean mClosed;

    /**
     * The store outlives its instances; objects read through this one stay usable.
     */
    @Override
    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            Map<Class<?>, List<RealmObject>> before = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : sTables.entrySet()) {
                before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                sTables.clear();
                sTables.putAll(before);
                sVersion++;
                throw e;
            }
        }
        notifyWatchers();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Adds the object to the store and returns it. A row with the same primary key must not exist.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            List<RealmObject> table = table(object.getClass());
            if (indexOfSame(table, object) < 0) {
                Field key = primaryKey(object.getClass());
                if (key != null && indexOfKey(table, key, value(key, object)) >= 0) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value(key, object));
                }
                table.add(object);
                sVersion++;
            }
            return object;
        }
    }

    /**
     * Adds the object, or puts it in place of the row that has the same primary key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            Field key = primaryKey(object.getClass());
            if (key == null) {
                throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
            }
            List<RealmObject> table = table(object.getClass());
            if (indexOfSame(table, object) < 0) {
                int index = indexOfKey(table, key, value(key, object));
                if (index >= 0) {
                    table.set(index, object);
                } else {
                    table.add(object);
                }
                sVersion++;
            }
            return object;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        try {
            E object = clazz.newInstance();
            key.set(object, primaryKeyValue);
            return copyToRealm(object);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Returns the object itself: the store keeps plain objects, which stay usable after close().
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return object;
    }

    static List<RealmObject> rows(Class<?> clazz) {
        synchronized (LOCK) {
            return new ArrayList<>(table(clazz));
        }
    }

    static void remove(RealmObject object) {
        synchronized (LOCK) {
            List<RealmObject> table = table(object.getClass());
            int index = indexOfSame(table, object);
            if (index >= 0) {
                table.remove(index);
                sVersion++;
            }
        }
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                return value(field, object);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }

    static void watch(RealmResults<?> results) {
        synchronized (LOCK) {
            sWatched.add(results);
        }
    }

    static void unwatch(RealmResults<?> results) {
        synchronized (LOCK) {
            sWatched.remove(results);
        }
    }

    private static void notifyWatchers() {
        final List<RealmResults<?>> watched;
        synchronized (LOCK) {
            if (sWatched.isEmpty()) {
                return;
            }
            watched = new ArrayList<>(sWatched);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (RealmResults<?> results : watched) {
                    results.notifyIfChanged();
                }
            }
        });
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = sTables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            sTables.put(clazz, table);
        }
        return table;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object value(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOfSame(List<RealmObject> table, RealmObject object) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfKey(List<RealmObject> table, Field key, Object keyValue) {
        for (int i = 0; i < table.size(); i++) {
            Object value = value(key, table.get(i));
            if (value == null ? keyValue == null : value.equals(keyValue)) {
                return i;
            }
        }
        return -1;
    }
}

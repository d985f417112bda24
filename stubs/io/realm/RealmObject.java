// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM
// (it needs its Gradle byte-code transformer and an Android-only native library): base class of the
// model classes kept in the in-memory store (see io.realm.Realm).
package io.realm;

public abstract class RealmObject {

    /**
     * Removes this object from the store. Call it inside a transaction.
     */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}

// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// told on the main thread when the rows of a RealmResults change after a transaction.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}

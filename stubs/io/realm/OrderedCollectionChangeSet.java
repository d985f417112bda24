// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// handed to a change listener with each change of a RealmResults. The callers read nothing from it.
package io.realm;

public interface OrderedCollectionChangeSet {
}

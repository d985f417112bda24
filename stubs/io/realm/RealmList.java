// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// a list field of a model class. The in-memory store keeps objects as they are, so a plain list is enough.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}

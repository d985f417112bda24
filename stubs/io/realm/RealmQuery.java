// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// a query over one model class of the in-memory store. Conditions are joined with AND.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> mClass;
    private final List<String> mFields = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        mFields.add(fieldName);
        mValues.add(value);
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /**
     * Live results: they follow later changes to the store.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Matching rows in insertion order.
     */
    List<E> find() {
        List<E> rows = new ArrayList<>();
        for (RealmObject object : Realm.rows(mClass)) {
            boolean matches = true;
            for (int i = 0; i < mFields.size() && matches; i++) {
                Object value = Realm.fieldValue(object, mFields.get(i));
                matches = value == null ? mValues.get(i) == null : value.equals(mValues.get(i));
            }
            if (matches) {
                rows.add(mClass.cast(object));
            }
        }
        return rows;
    }
}

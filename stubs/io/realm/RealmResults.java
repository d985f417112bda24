// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// the live result of a query over the in-memory store. It re-reads the store after each change, and its
// change listeners are told on the main thread when its rows differ after a transaction.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> mQuery;
    private List<E> mRows;
    private long mVersion = -1;
    // The rows the listeners last heard about.
    private List<E> mNotifiedRows;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> mListeners = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        mQuery = query;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Removes every row of these results from the store. Call it inside a transaction.
     */
    public boolean deleteAllFromRealm() {
        List<E> rows = new ArrayList<>(rows());
        for (E row : rows) {
            Realm.remove(row);
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (mListeners.isEmpty()) {
            mNotifiedRows = new ArrayList<>(rows());
            Realm.watch(this);
        }
        mListeners.add(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            Realm.unwatch(this);
        }
    }

    /**
     * Called on the main thread after a transaction.
     */
    void notifyIfChanged() {
        List<E> rows = new ArrayList<>(rows());
        if (rows.equals(mNotifiedRows)) {
            return;
        }
        mNotifiedRows = rows;
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(mListeners)) {
            listener.onChange(this, new OrderedCollectionChangeSet() {
            });
        }
    }

    private List<E> rows() {
        synchronized (Realm.LOCK) {
            if (mVersion != Realm.sVersion) {
                mRows = mQuery.find();
                mVersion = Realm.sVersion;
            }
            return mRows;
        }
    }
}

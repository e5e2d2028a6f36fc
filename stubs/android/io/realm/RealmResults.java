// Stand-in for Realm's live results (see io.realm.Realm): run again, and their listeners told, on
// the main looper after every commit.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private final boolean async;
    private volatile List<E> rows = Collections.emptyList();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder, boolean async) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.async = async;
        query.store.track(this);
        if (async) {
            Realm.onMainLooper(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        } else {
            rows = query.store.select(query, sortField, sortOrder);
        }
    }

    void update() {
        rows = query.store.select(query, sortField, sortOrder);
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(query, field, order, async);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}

// Stand-in for Realm's query (see io.realm.Realm): equality conditions on fields, joined by AND.
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    final Realm.Store store;
    final Class<E> clazz;
    final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.put(field, value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        conditions.put(field, value);
        return this;
    }

    public long count() {
        return store.select(this, null, null).size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null, false);
    }

    /**
     * Empty at first; filled, and its listeners told, on the main looper.
     */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this, null, null, true);
    }

    public E findFirst() {
        List<E> rows = store.select(this, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs synchronously and returns the loaded object or null, unlike Realm, which at once
     * returns an object that is loaded later.
     */
    public E findFirstAsync() {
        return findFirst();
    }
}

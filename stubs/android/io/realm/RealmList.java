// Stand-in for Realm's list (see io.realm.Realm). A list held by a managed object stores what is
// added to it, as Realm does.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    transient Realm.Store store;

    @Override
    public boolean add(E element) {
        return super.add(manage(element));
    }

    @Override
    public void add(int index, E element) {
        super.add(index, manage(element));
    }

    @SuppressWarnings("unchecked")
    private E manage(E element) {
        return store == null ? element : (E) store.save((RealmObject) element);
    }
}

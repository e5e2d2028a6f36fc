// Stand-in for Realm's base class (see io.realm.Realm). A managed object is the one instance the
// store holds for its primary key; an unmanaged one is always valid.
package io.realm;

public abstract class RealmObject {
    transient Realm.Store store;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        store.delete(this);
    }
}

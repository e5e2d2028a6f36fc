// Stand-in for Realm's listener (see io.realm.Realm): told on the main looper after a commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}

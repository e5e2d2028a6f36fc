// Stand-in for Realm's database. Realm's runtime needs Android-only native code and a Gradle
// bytecode step, so this is a small in-memory store with just the members the app calls: objects
// kept by @PrimaryKey with the objects they link, one writer at a time from any thread, and
// listeners told on the main looper after each commit.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    static Context context;
    private static final Map<String, Store> stores = new HashMap<>();

    private final RealmConfiguration configuration;
    private final Store store;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    /**
     * Each call returns a new Realm over the store shared by that path, unlike Realm, which caches
     * one instance per thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (stores) {
            Store store = stores.get(configuration.path);
            if (store == null) {
                store = new Store();
                stores.put(configuration.path, store);
            }
            return new Realm(configuration, store);
        }
    }

    /**
     * Drops the store even while instances are open, unlike Realm, which throws
     * IllegalStateException for an open Realm.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (stores) {
            return stores.remove(configuration.path) != null;
        }
    }

    static void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * The lock is reentrant, so a nested beginTransaction on the same thread goes through here,
     * unlike Realm, which throws.
     */
    public void beginTransaction() {
        store.lock.lock();
    }

    /**
     * Listeners are always told on the main looper here, whichever thread registered them.
     */
    public void commitTransaction() {
        store.lock.unlock();
        onMainLooper(new Runnable() {
            @Override
            public void run() {
                store.notifyListeners();
            }
        });
    }

    /** Ends the write without telling listeners; unlike Realm, changes already made stay. */
    public void cancelTransaction() {
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    /**
     * No write transaction is needed here, because save takes the lock itself; Realm throws
     * IllegalStateException outside a transaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.save(object);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(store.save(object));
        }
        return managed;
    }

    /**
     * No write transaction is checked here either, unlike Realm.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        for (RealmObject object : new ArrayList<>(store.table(clazz).values())) {
            store.delete(object);
        }
    }

    /**
     * Does nothing here, unlike Realm, which releases the instance and its resources.
     */
    public void close() {
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.realmListeners.put(listener, this);
    }

    public void removeAllChangeListeners() {
        synchronized (store.realmListeners) {
            store.realmListeners.values().removeAll(Collections.singleton(this));
        }
    }

    static class Store {
        final ReentrantLock lock = new ReentrantLock();
        private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
        /** Live results, weakly held as Realm does: whoever wants updates keeps a reference. */
        private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
        final Map<RealmChangeListener<Realm>, Realm> realmListeners = Collections.synchronizedMap(new LinkedHashMap<RealmChangeListener<Realm>, Realm>());

        Map<Object, RealmObject> table(Class<?> clazz) {
            Map<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }

        void track(RealmResults<?> live) {
            synchronized (results) {
                results.add(new WeakReference<RealmResults<?>>(live));
            }
        }

        void notifyListeners() {
            List<RealmResults<?>> live = new ArrayList<>();
            synchronized (results) {
                for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
                    RealmResults<?> r = it.next().get();
                    if (r == null) {
                        it.remove();
                    } else {
                        live.add(r);
                    }
                }
            }
            for (RealmResults<?> r : live) {
                r.update();
            }
            List<Map.Entry<RealmChangeListener<Realm>, Realm>> listeners;
            synchronized (realmListeners) {
                listeners = new ArrayList<>(realmListeners.entrySet());
            }
            for (Map.Entry<RealmChangeListener<Realm>, Realm> entry : listeners) {
                entry.getKey().onChange(entry.getValue());
            }
        }

        /**
         * Stores the object, or copies it onto the stored one with the same primary key, with the
         * objects it links; returns the stored one.
         */
        @SuppressWarnings("unchecked")
        <E extends RealmObject> E save(E object) {
            if (object.store == this) {
                return object;
            }
            lock.lock();
            try {
                Map<Object, RealmObject> table = table(object.getClass());
                Object key = primaryKey(object.getClass()).get(object);
                RealmObject target = table.get(key);
                if (target == null) {
                    target = object.getClass().newInstance();
                    target.store = this;
                    table.put(key, target);
                }
                for (Field field : fields(object.getClass())) {
                    Object value = field.get(object);
                    if (value instanceof RealmObject) {
                        value = save((RealmObject) value);
                    } else if (value instanceof RealmList) {
                        RealmList<Object> list = new RealmList<>();
                        list.store = this;
                        for (Object element : (RealmList<?>) value) {
                            list.add(element);
                        }
                        value = list;
                    }
                    field.set(target, value);
                }
                return (E) target;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the object from its table and from every list that links it.
         */
        void delete(RealmObject object) {
            lock.lock();
            try {
                table(object.getClass()).values().remove(object);
                object.deleted = true;
                object.store = null;
                for (Map<Object, RealmObject> table : tables.values()) {
                    for (RealmObject owner : table.values()) {
                        for (Field field : fields(owner.getClass())) {
                            Object value = field.get(owner);
                            if (value instanceof RealmList) {
                                while (((RealmList<?>) value).remove(object)) {
                                }
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> List<E> select(RealmQuery<E> query, final String sortField, final Sort sortOrder) {
            lock.lock();
            try {
                List<E> rows = new ArrayList<>();
                for (RealmObject object : table(query.clazz).values()) {
                    boolean match = true;
                    for (Map.Entry<String, Object> condition : query.conditions.entrySet()) {
                        match &= Objects.equals(value(object, condition.getKey()), condition.getValue());
                    }
                    if (match) {
                        rows.add((E) object);
                    }
                }
                if (sortField != null) {
                    Collections.sort(rows, new Comparator<E>() {
                        @Override
                        public int compare(E a, E b) {
                            int order = ((Comparable<Object>) value(a, sortField)).compareTo(value(b, sortField));
                            return sortOrder == Sort.DESCENDING ? -order : order;
                        }
                    });
                }
                return rows;
            } finally {
                lock.unlock();
            }
        }

        private static Object value(RealmObject object, String name) {
            try {
                for (Field field : fields(object.getClass())) {
                    if (field.getName().equals(name)) {
                        return field.get(object);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
        }

        private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

        private static synchronized List<Field> fields(Class<?> clazz) {
            List<Field> fields = fieldCache.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                fieldCache.put(clazz, fields);
            }
            return fields;
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey");
        }
    }
}

/*
 * Opens the app's Realm with schema version 1. If opening fails, the database file is deleted and
 * the Realm is opened again, so stored data is lost instead of the call failing.
 */
package com.ralrivo.vchatv2.helper;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmHelper {
    public static Realm getInstance(Context context){
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(1)
                .build();
        Realm realm = null;
        try{
            realm = Realm.getInstance(config);
        }catch(Exception e){
            e.printStackTrace();
            try{
                Realm.deleteRealm(config);
            }catch(Exception e1){
                e1.printStackTrace();
            }
            realm = Realm.getInstance(config);
        }
        return realm;
    }
}

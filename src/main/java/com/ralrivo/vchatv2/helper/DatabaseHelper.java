/*
 * Static wrappers around the Realm from RealmHelper for saving, querying, counting and deleting
 * model objects such as Message and User. Write methods open a Realm, run one transaction and
 * close it. Query methods that return RealmResults or model objects leave their Realm open,
 * because closing it would invalidate what they return. Unread counts match a message's
 * conversation_id against a User's uss_sso_id.
 */
package com.ralrivo.vchatv2.helper;

import android.content.Context;

import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class DatabaseHelper {
    /**
     * The Realm is closed before deleteRealm, which can only delete the files while no instance of
     * that configuration is open. This removes the whole database, not one class.
     */
    public static void clear(Context mContext){
        Realm realm = RealmHelper.getInstance(mContext);
        RealmConfiguration realmConfiguration = realm.getConfiguration();
        realm.close();
        Realm.deleteRealm(realmConfiguration);
    }

    /**
     * copyToRealmOrUpdate inserts new objects and overwrites those whose primary key already
     * exists, so saving the same item twice updates it rather than duplicating it. The model class
     * needs a primary key.
     */
    public static <T extends RealmObject> void save(List<T> list, Context mContext) {
        Realm realm = RealmHelper.getInstance(mContext);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(list);
        realm.commitTransaction();
        realm.close();
    }

    public static <T extends RealmObject> void save(T item,Context mContext){
        Realm realm = RealmHelper.getInstance(mContext);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(item);
        realm.commitTransaction();
        realm.close();
    }

    public static <T extends RealmObject> RealmResults<T> findAll(Context mContext,Class<T> cls){
        return RealmHelper.getInstance(mContext).where(cls).findAll();
    }

    public static <T extends RealmObject> RealmResults<T> findAllAsync(Context mContext,Class<T> cls){
        return RealmHelper.getInstance(mContext).where(cls).findAllAsync();
    }

    public static <T extends RealmObject> RealmResults<T> findAllSortedAsync(Context mContext, Class<T> cls, String name, Sort sort){
        RealmResults<T> results = RealmHelper.getInstance(mContext).where(cls).findAllAsync();
        results = results.sort(name, sort);
        return results;
    }

    public static <T extends RealmObject> RealmResults<T> findAllSortedAsync(Context mContext, Class<T> cls, String fieldName,int value,String name, Sort sort){
        RealmResults<T> results = RealmHelper.getInstance(mContext).where(cls).equalTo(fieldName,value).findAllAsync();
        results = results.sort(name, sort);
        return results;
    }

    public static <T extends RealmObject> T findFirst(Context mContext, Class<T> cls, String fieldName,String value){
        return RealmHelper.getInstance(mContext).where(cls).equalTo(fieldName,value).findFirst();
    }

    public static <T extends RealmObject> T findFirst(Context mContext, Class<T> cls, String fieldName,int value){
        return RealmHelper.getInstance(mContext).where(cls).equalTo(fieldName,value).findFirst();
    }

    /**
     * Returns at once with an object that is filled in later, so callers must check that it is
     * loaded before reading fields.
     */
    public static <T extends RealmObject> T findOneAsync(Context mContext, Class<T> cls, String fieldName,int value){
        return RealmHelper.getInstance(mContext).where(cls).equalTo(fieldName,value).findFirstAsync();
    }

    /**
     * Counts the conversation's messages with is_read false. The result is a plain long, so the
     * Realm can be closed before returning.
     */
    public static long countUnreadMsg(Context mContext,int cID){
        Realm realm = RealmHelper.getInstance(mContext);
        long count = realm.where(Message.class).equalTo("conversation_id",cID).equalTo("is_read",false).count();
        realm.close();
        return count;
    }

    /**
     * Finds the message with the given vgc_time that has is_local set, or returns null.
     */
    public static Message getMessageLocal(Context mContext,int time){
        return RealmHelper.getInstance(mContext).where(Message.class).equalTo("vgc_time",time).equalTo("is_local",true).findFirst();
    }

    /**
     * Marks every unread message of the conversation as read, but only if a User whose uss_sso_id
     * equals cID exists. The conversation id is matched against the partner's sso id. Errors are
     * printed, not thrown, and cancel the write.
     */
    public static void markReadMsg(Context mContext, int cID){
        // Declared outside the try so that catch and finally can cancel and close it.
        Realm realm = null;
        try{
            realm = RealmHelper.getInstance(mContext);
            RealmResults<Message> result = realm.where(Message.class).equalTo("conversation_id", cID).equalTo("is_read", false).findAll();
            User user = realm.where(User.class).equalTo("uss_sso_id", cID).findFirst();
            if(user == null){
                return;
            }else{
                realm.beginTransaction();
                for(int i=0;i<result.size();i++){
                    Message msg = result.get(i);
                    msg.setIs_read(true);
                }
                realm.commitTransaction();
            }
        }catch (Exception e){
            // Rolls back the partial write only if the failure happened inside the transaction.
            if (realm != null && realm.isInTransaction())
                realm.cancelTransaction();
            e.printStackTrace();
        }finally{
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sums countUnreadMsg over every stored User, using each uss_sso_id as the conversation id.
     * Messages in conversations with no matching User are not counted. Example: users 5 and 9 with
     * 2 and 3 unread messages give 5.
     */
    public static long countUnReadMsgAll(Context mContext){
        RealmResults<User> results = RealmHelper.getInstance(mContext).where(User.class).findAll();
        long count = 0;
        for(int i=0;i<results.size();i++){
            User user = results.get(i);
            count += countUnreadMsg(mContext,user.getUss_sso_id());
        }
        return count;
    }

    /**
     * Deletes every object of the class in one transaction, leaving other classes and the file in
     * place.
     */
    public static <T extends RealmObject> void clear(Context context, Class<T> cls){
        Realm realm = RealmHelper.getInstance(context);
        realm.beginTransaction();
        realm.delete(cls);
        realm.commitTransaction();
        realm.close();
    }
}

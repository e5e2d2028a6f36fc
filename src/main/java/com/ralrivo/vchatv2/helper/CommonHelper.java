/*
 * Static helpers that report device and session state to the server through HttpAsyncClientHelper,
 * reading the admin id, hash setting, login token and current user from PreferenceHelper.
 * addDeviceFCM fetches the Firebase instance token and sends it with the user's ids. setOffline
 * and setKillApp send status calls whose replies are ignored.
 */
package com.ralrivo.vchatv2.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.td.http.HttpAsyncClientHelper;
import com.td.http.MyJSONObjectHttpResponseHandler;
import com.utils.PreferenceHelper;

import org.json.JSONObject;

public class CommonHelper {
    public static void addDeviceFCM(final Context context, final boolean remove_device){
        final PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        // The handlers only log the server's reply.
        final HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                Log.e("Chien","adevice onSuccess "+jsonObject.toString() );
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable serverResponse) {
                Log.e("Chien","adevice onFailure"+errorResponse.toString() );
            }
        });

        // Nothing is sent while no login token is stored.
        if(TextUtils.isEmpty(preferenceHelper.getToken())){
            return;
        }

        // The Firebase token arrives asynchronously. The server call is made only from the success
        // listener, and only when that token is non-empty.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String mToken = instanceIdResult.getToken();
                if(TextUtils.isEmpty(mToken)){
                    return;
                }
                // remove_device is passed through unchanged, so the same call adds or removes the
                // device for the stored admin id, user id and hash.
                client.adevice(mToken,preferenceHelper.getAdminId(),preferenceHelper.getMUser().id,preferenceHelper.getHashSetting(),remove_device);
            }
        });
    }

    /**
     * Sends "logout" when no login token is stored and "kill" otherwise. Any exception while
     * reading preferences or building the request is printed, not thrown.
     */
    public static void setOffline(Context context){
        try{
            PreferenceHelper preferenceHelper = new PreferenceHelper(context);
            int user_id = preferenceHelper.getAdminId();
            String hash = preferenceHelper.getHashSetting();
            String token = preferenceHelper.getToken();
            HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject jsonObject) {
                }

                @Override
                public void onFailure(int statusCode, JSONObject errorResponse, Throwable serverResponse) {
                }
            });
            client.setOffline(user_id,hash,TextUtils.isEmpty(token)?"logout":"kill");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setKillApp(Context context,boolean is_kill){
        Log.e("Chien","call kill app "+is_kill);
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        int user_id = preferenceHelper.getAdminId();
        String hash = preferenceHelper.getHashSetting();
        HttpAsyncClientHelper client = new HttpAsyncClientHelper(new MyJSONObjectHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse, Throwable serverResponse) {
            }
        });
        // The boolean is sent as 1 for true and 0 for false.
        client.setKillApp(user_id,hash,is_kill?1:0);
    }
}

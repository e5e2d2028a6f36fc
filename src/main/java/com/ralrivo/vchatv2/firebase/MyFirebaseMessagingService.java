package com.ralrivo.vchatv2.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrivo.vchatv2.helper.CommonHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Incoming messages are only logged; no notification is built here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MessagingService","onMessageReceived"+remoteMessage);
    }

    /**
     * A refreshed FCM token is re-registered with the server, as an add rather than a remove.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        CommonHelper.addDeviceFCM(this,false);
    }
}

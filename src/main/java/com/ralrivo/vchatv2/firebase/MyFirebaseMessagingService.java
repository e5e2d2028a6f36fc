/*
 * Receives Firebase Cloud Messaging events. Each incoming message's data is shown as a
 * notification through FIRLocalMessagingHelper, and each refreshed registration token is reported
 * to the server.
 */
package com.ralrivo.vchatv2.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrivo.vchatv2.helper.CommonHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * An incoming message is shown as a notification from its data's title, message and send_id.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MessagingService","onMessageReceived"+remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        new FIRLocalMessagingHelper(getApplication()).sendNotification(data.get("title"), data.get("message"), data.get("send_id"));
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Passes false for remove_device, so the new token is sent to the server as a device to
        // add.
        CommonHelper.addDeviceFCM(this,false);
    }
}

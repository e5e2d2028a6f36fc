// Stand-in for Firebase Cloud Messaging's service: a push service is not rebuilt here, so nothing
// delivers messages; the app's subclass is a plain service whose callbacks can be called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}

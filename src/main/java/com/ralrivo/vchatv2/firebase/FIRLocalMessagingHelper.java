package com.ralrivo.vchatv2.firebase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ralrivo.vchatv2.NotificationHandleActivity;
import com.ralrivo.vchatv2.R;
import com.utils.PreferenceHelper;

public class FIRLocalMessagingHelper {
    private Context mContext;

    public FIRLocalMessagingHelper(Application application) {
        this.mContext = application;
    }

    /**
     * Shows a notification that opens NotificationHandleActivity with the title, message and
     * numeric sender id as extras. sendId must parse as an int, or a NumberFormatException is
     * thrown before anything is shown. Nothing is shown while the new-chat alert is off ("_new_chat"
     * "0"), and the default sound is played only while the sound alert ("_sound") is not "0".
     */
    public void sendNotification(String title, String message,String sendId) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(mContext);
        if (preferenceHelper.getValue("_new_chat", "1").equals("0"))
            return;
        Intent intent = new Intent(mContext,  NotificationHandleActivity.class);

        intent.putExtra("title",title);
        intent.putExtra("message",message);
        intent.putExtra("send_id",Integer.parseInt(sendId));
        // Extras are not part of PendingIntent matching, so the sender id is the request code:
        // each sender gets its own intent. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Integer.parseInt(sendId), intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext);

        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        if (!preferenceHelper.getValue("_sound", "1").equals("0"))
            notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sender id is the notification id, so a new message from the same sender replaces
        // that sender's earlier notification rather than adding another.
        notificationManager.notify(Integer.parseInt(sendId), notificationBuilder.build());
    }
}

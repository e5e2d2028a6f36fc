/*
 * Checks the push path: MyFirebaseMessagingService turns a data message into a notification whose
 * content intent goes through NotificationHandleActivity to the sender's chat. The handler fetches
 * and stores the sender when needed and falls back to home for an unknown sender. The sound and
 * new-chat preferences control the sound and whether any notification is posted. The file also
 * checks device re-registration on a new token, marking a chat read when leaving it, and the
 * offline report sent when home is destroyed.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.firebase.MyFirebaseMessagingService;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;
import com.utils.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends AppTest {

    private Intent handled(Intent intent) throws Exception {
        // Runs the handler activity with the given intent, waits for it to finish, and returns the
        // intent of the activity it started.
        final NotificationHandleActivity handler = Robolectric.buildActivity(NotificationHandleActivity.class, intent).setup().get();
        waitFor(() -> handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    /** The host's delivery of a push from this sender; the notification it posts, if any. */
    private Notification push(int sendId) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "vChat");
        data.put("message", "Chào shop");
        data.put("send_id", String.valueOf(sendId));
        // The notification is looked up under the sender id, so each sender gets its own
        // notification slot.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(sendId);
    }

    @Test
    public void pushPostsANotificationThatOpensEachSendersChat() throws Exception {
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        Notification lanNotice = push(501);
        Notification minhNotice = push(502);
        // With default settings the notification carries a sound.
        assertNotNull(minhNotice.sound);
        Intent intent = shadowOf(minhNotice.contentIntent).getSavedIntent();
        assertEquals(NotificationHandleActivity.class.getName(), intent.getComponent().getClassName());

        Intent chat = handled(intent);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(502, chat.getIntExtra("uss_sso_id", 0));
        // Opening the chat leaves the sender stored locally with its name and last message.
        User minh = DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 502);
        assertEquals("Minh", minh.getUse_name());
        // The stored last message has to be the server's newest message for that customer.
        assertEquals(server.customer(account, 502).messages.get(server.customer(account, 502).messages.size() - 1).get("cha_id"),
                minh.getLast_msg().get(0).getCha_id());
        assertEquals(501, handled(shadowOf(lanNotice.contentIntent).getSavedIntent()).getIntExtra("uss_sso_id", 0));

        // A send_id with no matching customer sends the handler to MainActivity instead of a chat.
        Intent unknown = new Intent(app, NotificationHandleActivity.class).putExtra("send_id", 999999);
        assertEquals(MainActivity.class.getName(), handled(unknown).getComponent().getClassName());

        // Setting _sound to "0" keeps posting the notification but without a sound.
        prefs.setValue("_sound", "0");
        assertNull(push(503).sound);
        // Setting _new_chat to "0" stops the notification from being posted at all.
        prefs.setValue("_new_chat", "0");
        assertNull(push(504));
    }

    @Test
    public void newTokenRegistersTheDeviceAgain() throws Exception {
        signIn(AN, AN_PASSWORD);
        // Emptying the server's devices first means registration can only reappear through
        // onNewToken.
        server.devices.clear();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("refreshed");
        waitFor(() -> server.devices.containsValue("7"));
    }

    @Test
    public void leavingTheChatMarksItReadAndClosingHomeReportsTheAppKilled() throws Exception {
        signIn(AN, AN_PASSWORD);
        // A stored user plus one unread message gives conversation 501 something to mark read.
        User lan = new User();
        lan.setUss_sso_id(501);
        DatabaseHelper.save(lan, app);
        Message unread = new Message();
        unread.setCha_id(99001);
        unread.setConversation_id(501);
        unread.setCha_message("Còn hàng không?");
        DatabaseHelper.save(unread, app);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("uss_sso_id", 501)).setup();
        // Destroying the chat screen marks its conversation read.
        chat.destroy();
        assertEquals(0, DatabaseHelper.countUnreadMsg(app, 501));

        // Clearing offline first means the "kill" entry can only come from this destroy.
        server.offline.clear();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final ViewPager pager = home.get().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        home.destroy();
        final String adminId = String.valueOf(account.admin_id);
        // Destroying home reports the admin as offline with "kill", and the server counts one kill
        // for that admin.
        waitFor(() -> "kill".equals(server.offline.get(adminId)) && Integer.valueOf(1).equals(server.killed.get(adminId)));
    }
}

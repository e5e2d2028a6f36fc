/*
 * Feeds JSON socket events straight into ConnectionHandler's static handlers and checks what Realm
 * ends up holding. Chat events replace a matching local message with the server copy, are kept
 * only for this supporter or for none, and are dropped when banned. Guest visits keep each page
 * once, with the newest first.
 */
package com.ralrivo.vchatv2.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralrivo.vchatv2.AppTest;
import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.MessageHelper;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.helper.RealmHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectionHandlerTest extends AppTest {

    /**
     * Builds a chat event in the handler's format. Time and text come from msgId, so msgId 77
     * gives time 1765600077 and text "tin 77".
     */
    private static String chat(int receiver, int sender, int msgId, int vgcRand, int supportId) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("id", receiver).put("send_id", sender).put("msg_id", msgId)
                .put("time", 1765600000 + msgId).put("msg", "tin " + msgId).put("type", "text").put("vgc_rand", vgcRand)
                .put("support_id", supportId)).toString();
    }

    /**
     * All stored messages of one conversation, read from Realm.
     */
    private List<Message> conversation(int id) {
        return RealmHelper.getInstance(app).where(Message.class).equalTo("conversation_id", id).findAll();
    }

    @Test
    public void theServersCopyReplacesTheLocalMessage() throws Exception {
        signIn(AN, AN_PASSWORD);
        Message local = MessageHelper.createTextMessage("tin 77", 501, app);
        DatabaseHelper.save(local, app);
        // vgc_rand is set to the local message's vgc_time, which ties the server copy to the local
        // one.
        ConnectionHandler.onChatMessage(app, chat(501, 100, 77, local.getVgc_time(), 7), true);
        List<Message> messages = conversation(501);
        assertEquals(1, messages.size());
        assertEquals(77, messages.get(0).getCha_id());
        assertFalse(messages.get(0).is_local());
        User user = DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 501);
        assertEquals(77, user.getLast_msg().get(0).getCha_id());
        // The user's time becomes the event's time: 1765600000 plus 77.
        assertEquals(1765600077, user.getTime());
    }

    @Test
    public void keepsMessagesForThisSupporterOrNobodyAndDropsBannedOnes() throws Exception {
        signIn(AN, AN_PASSWORD);
        // Support id 8 belongs to another supporter, so the message is not stored; the signed-in
        // account's id is 7, as the later keep shows.
        ConnectionHandler.onChat(app, chat(100, 601, 1, 1, 8), false);
        assertEquals(0, conversation(601).size());
        ConnectionHandler.onChat(app, chat(100, 601, 2, 2, 0), false);
        ConnectionHandler.onChat(app, chat(100, 601, 3, 3, 7), false);
        // Support id 0 and the account's own id 7 are both kept, and both are counted as unread.
        assertEquals(2, conversation(601).size());
        assertEquals(2, DatabaseHelper.countUnreadMsg(app, 601));
        JSONObject banned = new JSONObject(chat(100, 601, 4, 4, 0));
        // The banned flag makes the handler drop an otherwise acceptable message.
        banned.getJSONObject("data").put("banned", 1);
        ConnectionHandler.onChat(app, banned.toString(), false);
        assertNull(DatabaseHelper.findFirst(app, Message.class, "cha_id", 4));
    }

    @Test
    public void aGuestKeepsEachPageOnceNewestFirst() throws Exception {
        // Visits a, b, then a again: the repeat moves a to the front instead of adding a third
        // page.
        for (String url : new String[]{"http://shop.example/a", "http://shop.example/b", "http://shop.example/a"}) {
            ConnectionHandler.onSupplier(new JSONObject().put("data", new JSONObject().put("uid", 900).put("url", url)
                    .put("pname", "Trang " + url).put("ip", "14.160.5.5")).toString(), app);
        }
        Guest guest = DatabaseHelper.findFirst(app, Guest.class, "uid", 900);
        assertNotNull(guest);
        assertEquals(2, guest.getList_page().size());
        assertEquals("http://shop.example/a", guest.getList_page().get(0).getUrl());
        assertEquals("http://shop.example/b", guest.getList_page().get(1).getUrl());
        // The guest's own url is the latest visit.
        assertEquals("http://shop.example/a", guest.getUrl());
    }
}

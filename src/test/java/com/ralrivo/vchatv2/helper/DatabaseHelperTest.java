/*
 * Checks DatabaseHelper's unread counting and marking against messages saved straight to Realm,
 * where conversation 1 has a stored user and conversation 2 has none.
 */
package com.ralrivo.vchatv2.helper;

import static org.junit.Assert.assertEquals;

import com.ralrivo.vchatv2.AppTest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;

import org.junit.Test;

public class DatabaseHelperTest extends AppTest {

    /**
     * Saves one message with the given id, conversation and read flag.
     */
    private void message(int id, int conversation, boolean read) {
        Message message = new Message();
        message.setCha_id(id);
        message.setConversation_id(conversation);
        message.setIs_read(read);
        DatabaseHelper.save(message, app);
    }

    @Test
    public void unreadIsCountedPerStoredConversationAndMarkedRead() {
        User user = new User();
        user.setUss_sso_id(1);
        DatabaseHelper.save(user, app);
        message(10, 1, false);
        message(11, 1, false);
        message(12, 1, true);
        message(20, 2, false);

        // Conversation 1 has messages 10 and 11 unread, while 12 is already read.
        assertEquals(2, DatabaseHelper.countUnreadMsg(app, 1));
        assertEquals(1, DatabaseHelper.countUnreadMsg(app, 2));
        // conversation 2 has no stored user, so the badge leaves it out
        assertEquals(2, DatabaseHelper.countUnReadMsgAll(app));

        // Marking conversation 2 read has no effect because it has no stored user, so its count
        // stays at 1.
        DatabaseHelper.markReadMsg(app, 2);
        assertEquals(1, DatabaseHelper.countUnreadMsg(app, 2));
        DatabaseHelper.markReadMsg(app, 1);
        assertEquals(0, DatabaseHelper.countUnreadMsg(app, 1));
    }
}

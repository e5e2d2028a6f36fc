/*
 * Checks the home screen's first page after a sign-in: synced conversations are listed newest
 * first with name, last message and unread count, a tap starts ChatActivity with the
 * conversation's sso id, and an account past its end date gets the list capped at thirty. Each
 * test builds MainActivity with Robolectric, finds page 0 through pageZero and polls with waitFor,
 * since the list fills asynchronously.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;
import com.ralrivo.vchatv2.home_chat.ChatListBlock30UserFragment;
import com.ralrivo.vchatv2.home_chat.ChatListUserRecentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversationsTest extends AppTest {

    /** The home screen's page 0 once it is built, as the given kind of list. */
    static ListView pageZero(final MainActivity main, Class<? extends Fragment> kind) throws Exception {
        final ViewPager pager = main.findViewById(R.id.viewPager);
        // Waits for the pager's adapter, then lays the pager out so its pages and their list rows
        // exist.
        waitFor(() -> pager.getAdapter() != null);
        layout(pager);
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        // Fails when page 0 is the other kind of list, which is how the expired case is told
        // apart.
        assertEquals(kind, page.getClass());
        return page.getView().findViewById(R.id.list);
    }

    /**
     * Index of the conversation with that sso id in adapter order, or -1 when it isn't listed;
     * rows beyond getCount are not searched.
     */
    private int position(ListView list, int ssoId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((User) list.getAdapter().getItem(i)).getUss_sso_id() == ssoId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void syncedConversationsNewestFirstAndATapOpensTheChat() throws Exception {
        signIn(AN, AN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = pageZero(main, ChatListUserRecentFragment.class);
        // Waits until 503 is listed, then checks that 501, 502 and 503 stand in that order; newest
        // first means 501 has the latest time of the three.
        waitFor(() -> position(list, 503) >= 0);
        int lan = position(list, 501);
        assertTrue(lan < position(list, 502) && position(list, 502) < position(list, 503));

        // A null convertView makes the adapter build and bind a fresh row.
        View row = list.getAdapter().getView(lan, null, list);
        assertEquals("Lan", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Áo này còn size M không?", ((TextView) row.findViewById(R.id.last_msg)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.unread)).getText().toString());

        // Goes through the list's item click listener, which starts ChatActivity with an int
        // extra.
        list.performItemClick(row, lan, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(501, chat.getIntExtra("uss_sso_id", 0));
    }

    @Test
    public void expiredAccountListsThirtyConversationsAtMost() throws Exception {
        // account is shared by every test in the run, so its end date is restored in finally.
        String endDate = account.end_date;
        account.end_date = "2000-01-01";
        try {
            // 32 visitor messages, from uids 1100 to 1131, create 32 new conversations, more than
            // the cap of 30.
            for (int uid = 1100; uid < 1132; uid++) {
                post("visitor_send", "uid", String.valueOf(uid), "msg", "Xin chào", "ip", "14.160.1.1");
            }
            signIn(AN, AN_PASSWORD);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final ListView list = pageZero(main, ChatListBlock30UserFragment.class);
            // More than 32 users are stored, yet the adapter counts only 30.
            waitFor(() -> DatabaseHelper.findAll(app, User.class).size() > 32 && list.getAdapter().getCount() == 30);
        } finally {
            account.end_date = endDate;
        }
    }
}

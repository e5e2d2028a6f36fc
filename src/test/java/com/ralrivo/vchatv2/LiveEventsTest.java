/*
 * Drives a signed-in MainActivity with events posted to the test server and checks what reaches
 * the local database and the home screens. connect() signs in, binds the connection service,
 * builds the activity and waits for the socket. Each test has to call it before posting anything,
 * and the @After hook destroys whatever activity it built. The first test follows a visitor
 * message into a stored user, an unread count and the badge, and then follows a chat transfer into
 * a dialog that launches ChatActivity. The second sends a burst of guest visits and checks the
 * guest list's order, page history and info box.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrivo.vchatv2.beans.Guest;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.connection.ConnectionService;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.ralrivo.vchatv2.home_chat.ChatActivity;
import com.ralrivo.vchatv2.home_guest.GuestActivityFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Socket events reaching a signed-in home screen. */
public class LiveEventsTest extends AppTest {
    /**
     * Stays null until connect() runs, so disconnect() has nothing to destroy when a test fails
     * before connecting.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    private void connect() throws Exception {
        signIn(AN, AN_PASSWORD);
        final ConnectionService.ConnectionBinder binder = bindConnectionService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The socket connects on its own thread, so the test polls the binder instead of assuming
        // the connection is ready once setup() returns.
        waitFor(() -> binder.isConnected());
        Thread.sleep(300); // the join that follows the connect
    }

    @After
    public void disconnect() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void visitorMessageIsStoredAndCountedAndATransferAsksToOpenTheChat() throws Exception {
        connect();
        post("visitor_send", "uid", "700", "msg", "Tôi muốn đặt hàng", "ip", "14.160.7.7");
        // The event is handled asynchronously, so the test polls until a User row for uid 700
        // exists before reading it.
        waitFor(() -> DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 700) != null);
        User user = DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 700);
        // The stored name is built from the uid because the event carries none: the prefix
        // followed by 700.
        assertEquals("Khách 700", user.getUse_name());
        assertEquals("Tôi muốn đặt hàng", user.getLast_msg().get(0).getCha_message());
        // A single visitor message gives exactly one unread message for that conversation.
        assertEquals(1, DatabaseHelper.countUnreadMsg(app, 700));
        final TextView badge = main.findViewById(R.id.notice_all);
        // The badge must be visible and show the total unread count across stored users as text,
        // so it is compared with countUnReadMsgAll rather than with the single conversation's
        // count.
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(DatabaseHelper.countUnReadMsgAll(app))));

        // A second account signs in on the server before the transfer event is posted.
        post("login", "email", BINH, "password", BINH_PASSWORD);
        // The transfer names customer 502 and carries the signed-in account's hash_setting; its
        // sso_id is what the chat screen receives later.
        post("swap_chat", "admin_id", "100", "sso_id", "502", "hash", account.hash_setting, "user_id", "8", "support_id", "7");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // In this dialog the negative button is the one that accepts and opens the transferred
        // chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(502, chat.getIntExtra("uss_sso_id", 0));
    }

    @Test
    public void visitsFillTheGuestsNewestFirstWithTheirPages() throws Exception {
        connect();
        // Sends 51 visits, uids 900 through 950 inclusive, each to the home page.
        for (int uid = 900; uid <= 950; uid++) {
            post("visitor_visit", "uid", String.valueOf(uid), "name", "Khách web " + uid, "url", "http://shop.example/", "title", "Trang chủ", "ip", "14.160.5.5");
        }
        // Two more visits by uid 950 with an empty name, first to another page and then back home.
        // These move it to the top and leave it with two distinct pages, newest first. The empty
        // name does not replace the stored one, as the dialog name asserted below shows.
        post("visitor_visit", "uid", "950", "name", "", "url", "http://shop.example/ao", "title", "Áo", "ip", "14.160.5.5");
        post("visitor_visit", "uid", "950", "name", "", "url", "http://shop.example/", "title", "Trang chủ", "ip", "14.160.5.5");
        // tab1 selects pager index 1. layout() forces the pager to build that fragment's views so
        // the list can be read.
        main.findViewById(R.id.tab1).performClick();
        ViewPager pager = main.findViewById(R.id.viewPager);
        layout(pager);
        Fragment guests = main.getSupportFragmentManager().getFragments().get(1);
        assertEquals(GuestActivityFragment.class, guests.getClass());
        final View screen = guests.getView();
        final ListView list = screen.findViewById(R.id.list);
        // All 51 guests are stored, but the list shows 50 rows. The test also waits until the top
        // guest has both of its pages, so the later revisits have been applied.
        waitFor(() -> DatabaseHelper.findAll(app, Guest.class).size() == 51 && list.getAdapter().getCount() == 50
                && ((Guest) list.getAdapter().getItem(0)).getList_page().size() == 2);
        final Guest first = (Guest) list.getAdapter().getItem(0);
        assertEquals(950, first.getUid());
        assertEquals("http://shop.example/", first.getList_page().get(0).getUrl());

        final View row = list.getAdapter().getView(0, null, list);
        // The city arrives on the guest object some time after the visit, so the test waits for it
        // before opening the info box that shows the address.
        waitFor(() -> "Hà Nội".equals(first.getCity()));
        // Clicking a row's status view opens the in-screen info box filled from that guest.
        row.findViewById(R.id.status).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.boxthongtin).getVisibility());
        assertEquals("Khách web 950", ((TextView) screen.findViewById(R.id.dialog_name)).getText().toString());
        assertEquals("Hà Nội, Việt Nam", ((TextView) screen.findViewById(R.id.dialog_address)).getText().toString());
        assertEquals(2, ((ListView) screen.findViewById(R.id.listpage)).getAdapter().getCount());
        // The start-chat button opens a chat whose uss_sso_id is the guest's uid.
        screen.findViewById(R.id.btn_batdauchat).performClick();
        assertEquals(950, shadowOf(main).getNextStartedActivity().getIntExtra("uss_sso_id", 0));
    }
}

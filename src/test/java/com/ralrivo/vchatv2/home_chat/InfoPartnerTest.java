/*
 * Drives ChatActivity's partner info panel against the test chat server from AppTest. open makes
 * the customer exist on the server, signs in, saves that customer's entry from the fetched chat
 * history into the local database and then starts the activity on that customer. Each test reads
 * or clicks views inside infoFragment and then checks the server's live ChatServer.Customer
 * record, polling with waitFor wherever the app's answer comes later.
 */
package com.ralrivo.vchatv2.home_chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import chatserver.ChatServer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrivo.vchatv2.AppTest;
import com.ralrivo.vchatv2.R;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class InfoPartnerTest extends AppTest {
    ActivityController<ChatActivity> controller;
    ChatActivity chat;

    private ChatServer.Customer open(int ssoId) throws Exception {
        // A visitor message is sent only when the server has no such customer yet, so a customer
        // it already holds keeps its conversation as it is.
        if (server.customer(account, ssoId) == null) {
            post("visitor_send", "uid", String.valueOf(ssoId), "msg", "Chào shop", "ip", "14.160.9.9");
        }
        signIn(AN, AN_PASSWORD);
        // the conversation as the home screen's sync stores it
        JSONArray history = post("get_chat_history", "admin_id", "100", "hash", account.hash_setting, "user_id", "7").getJSONArray("history");
        // Only the history entry whose uss_sso_id matches is parsed into a User and saved, so the
        // activity finds just this customer locally.
        for (int i = 0; i < history.length(); i++) {
            if (history.getJSONObject(i).getInt("uss_sso_id") == ssoId) {
                DatabaseHelper.save(new ObjectMapper().readValue(history.getString(i), User.class), app);
            }
        }
        // setup() takes the activity through create, start and resume, and the uss_sso_id extra
        // picks the conversation it opens.
        controller = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("uss_sso_id", ssoId)).setup();
        chat = controller.get();
        // Returns the server's own record, so tests can assert on fields that the app's requests
        // change.
        return server.customer(account, ssoId);
    }

    private TextView text(int id) {
        return chat.findViewById(R.id.infoFragment).findViewById(id);
    }

    @Test
    public void showsTheCustomerAndTogglesTheIpWithItsCity() throws Exception {
        open(502);
        // Polls until the phone number appears, since the panel is filled only after the activity
        // has started.
        waitFor(() -> "0912000502".equals(text(R.id.tvUserPhone).getText().toString()));
        assertEquals("Minh", text(R.id.tvUserName).getText().toString());
        // As the code stands, tvUserEmail shows the online status and tvUserEmail1 holds the email
        // address.
        assertEquals("Đang offline", text(R.id.tvUserEmail).getText().toString());
        assertEquals("minh@mail.example", text(R.id.tvUserEmail1).getText().toString());
        assertEquals("5 Lê Lợi, TP HCM", text(R.id.tvUserAddress).getText().toString());
        assertEquals("113.160.0.8", text(R.id.tvUserLocation).getText().toString());
        final View ipRow = chat.findViewById(R.id.infoFragment).findViewById(R.id.ll_ip_info);
        // The click is repeated until the city shows, because the lookup may not have answered on
        // the first clicks.
        waitFor(() -> {
            ipRow.performClick();
            return "Hồ Chí Minh, Việt Nam".equals(text(R.id.tvUserLocation).getText().toString());
        });
        // One more click toggles the row back from the city to the raw IP.
        ipRow.performClick();
        assertEquals("113.160.0.8", text(R.id.tvUserLocation).getText().toString());

        // rotated: the system restores the fragment with its empty constructor
        chat = controller.recreate().get();
        assertEquals("Minh", text(R.id.tvUserName).getText().toString());
    }

    @Test
    public void swapToAnOnlineSupporterMovesTheChatAndClosesIt() throws Exception {
        // Logging in a second supporter makes them online, so the swap dialog has someone to
        // offer.
        post("login", "email", BINH, "password", BINH_PASSWORD);
        final ChatServer.Customer customer = open(610);
        final View swap = chat.findViewById(R.id.infoFragment).findViewById(R.id.swapChat);
        waitFor(() -> {
            swap.performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // The first item is chosen; the chat then has to close and the server record's support_id
        // has to become 8.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> chat.isFinishing());
        assertEquals(8, customer.support_id);
    }

    @Test
    public void blockShowsTheBarAndLaterMessagesAreDropped() throws Exception {
        final ChatServer.Customer customer = open(620);
        chat.findViewById(R.id.infoFragment).findViewById(R.id.blockChat).performClick();
        // In this dialog the negative button carries out the block.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> chat.findViewById(R.id.llBlockChat).getVisibility() == View.VISIBLE);
        assertEquals(1, customer.banned);
        int stored = customer.messages.size();
        // After the ban, a new visitor message is refused with status 0 and the server stores no
        // new message.
        assertEquals(0, post("visitor_send", "uid", "620", "msg", "Alo", "ip", "14.160.9.9").getInt("status"));
        assertEquals(stored, customer.messages.size());
    }

    @Test
    public void aBlockAnsweredAfterTheChatClosedIsStillDone() throws Exception {
        final ChatServer.Customer customer = open(630);
        chat.findViewById(R.id.infoFragment).findViewById(R.id.blockChat).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The activity is torn down right after the answer, before the server has replied.
        controller.pause().stop().destroy();
        waitFor(() -> customer.banned == 1);
        // Waits half a second past the ban, so work still pending from the closed chat runs while
        // the test is alive.
        final long answered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > answered);
    }
}

/*
 * Tests how ChatAdapterHolder marks the first and last message of each run from one side. Each
 * case builds an adapter over messages with chosen owners, where owner 100 is the admin and lands
 * in the right-hand maps and any other owner lands in the left. It then compares the exact key
 * sets of the four top and bottom maps.
 */
package com.ralrivo.vchatv2.home_chat;

import static org.junit.Assert.assertEquals;

import com.ralrivo.vchatv2.AppTest;
import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;
import com.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ChatAdapterHolderTest extends AppTest {

    /** Messages newest first, by their owners. */
    private ChatAdapterHolder adapterFor(int... owners) {
        // The admin id is stored first, so owner 100 counts as the admin's side in every adapter
        // this builds.
        new PreferenceHelper(app).setAdminId(100);
        ChatAdapterHolder adapter = new ChatAdapterHolder(app, new User());
        List<Message> messages = new ArrayList<>();
        for (int owner : owners) {
            Message message = new Message();
            message.setCha_owner_id(owner);
            messages.add(message);
        }
        adapter.setData(messages);
        return adapter;
    }

    private static void assertKeys(Map<Integer, Boolean> map, Integer... keys) {
        assertEquals(new HashSet<>(Arrays.asList(keys)), map.keySet());
    }

    @Test
    public void runsOfOneSideFormGroupsWithATopAndABottom() {
        // Index 0 is the newest, so a run's lowest index is its bottom and its highest index its
        // top. Here 100 at 0 is a run of one, 5 at 1..2 is a left run and 100 at 3..4 is a right
        // run.
        ChatAdapterHolder adapter = adapterFor(100, 5, 5, 100, 100);
        assertKeys(adapter.bottom_right, 0, 3);
        assertKeys(adapter.tops_right, 0, 4);
        assertKeys(adapter.bottom_left, 1);
        assertKeys(adapter.tops_left, 2);

        // Here the left run is 0..1 and the lone admin message at 2 is both top and bottom on the
        // right.
        adapter = adapterFor(5, 5, 100);
        assertKeys(adapter.bottom_left, 0);
        assertKeys(adapter.tops_left, 1);
        assertKeys(adapter.tops_right, 2);
        assertKeys(adapter.bottom_right, 2);
    }

    @Test
    public void aLoneMessageIsBothTopAndBottom() {
        ChatAdapterHolder adapter = adapterFor(5);
        assertKeys(adapter.tops_left, 0);
        assertKeys(adapter.bottom_left, 0);
        // With no admin message, the right-hand map stays empty.
        assertKeys(adapter.tops_right);
    }
}

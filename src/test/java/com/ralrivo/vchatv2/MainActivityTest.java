/*
 * Exercises MainActivity's startup against the test server. The first test shows that startup
 * fetches the account config into preferences, builds three tabs, connects the socket, syncs
 * conversations, registers the device, needs two back presses to exit and disconnects when
 * destroyed. The second shows that a rejected token clears the session and unregisters the device
 * before opening login. The third checks that synced messages are stored as read only when home is
 * opened straight from login.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrivo.vchatv2.beans.Message;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.connection.ConnectionService;
import com.ralrivo.vchatv2.helper.CommonHelper;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.utils.PreferenceHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    @Test
    public void configBuildsTabsConnectsAndSyncs() throws Exception {
        final PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        // Clearing admin id and hash first means the asserts below can only pass if startup wrote
        // them from the fetched config.
        prefs.setAdminId(0);
        prefs.setHashSetting("");
        final ConnectionService.ConnectionBinder binder = bindConnectionService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        final ViewPager pager = main.findViewById(R.id.viewPager);
        // The pager's adapter is set once the config has arrived, so this is the point where the
        // preferences are filled.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(account.admin_id, prefs.getAdminId());
        assertEquals(account.hash_setting, prefs.getHashSetting());
        assertEquals(account.room, prefs.getDataJoin());
        assertEquals("127.0.0.1", prefs.getDomainConnect());
        assertTrue(prefs.getDataQuery().contains("token=" + prefs.getToken()));
        // Three pages, which tab2 addresses as index 2.
        assertEquals(3, pager.getAdapter().getCount());

        main.findViewById(R.id.tab2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Selecting a tab also swaps its icon to the selected drawable.
        assertEquals(R.drawable.ic_setting_home_selected, shadowOf(((ImageView) main.findViewById(R.id.ic2)).getDrawable()).getCreatedFromResId());

        waitFor(() -> binder.isConnected());
        // Conversation 501 is stored by the sync after connecting.
        waitFor(() -> DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 501) != null);
        // The device registration is recorded on the server under user id 7.
        waitFor(() -> server.devices.containsValue("7"));
        main.onBackPressed();
        // The first back press does not close home; the second, checked next, does.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.destroy();
        // Destroying the activity also closes the socket.
        waitFor(() -> !binder.isConnected());
    }

    @Test
    public void rejectedSessionWipesStateAndOpensLogin() throws Exception {
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        // The device is registered first so that its removal can be observed later.
        CommonHelper.addDeviceFCM(app, false);
        waitFor(() -> server.devices.containsValue("7"));
        // A token the server rejects makes the config request fail on startup.
        prefs.setToken("not-a-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The token is reset to an empty string, not null.
        assertEquals("", prefs.getToken());
        assertNull(prefs.getMUser());
        waitFor(() -> !server.devices.containsValue("7"));
    }

    @Test
    public void onlyTheFirstSyncAfterLoginStoresAsReadAndAClosedScreenStopsCounting() throws Exception {
        signIn(AN, AN_PASSWORD);
        // The message is posted before home is opened, so it reaches the app through the startup
        // sync rather than as a live event.
        post("visitor_send", "uid", "506", "msg", "Cho hỏi size", "ip", "14.160.9.9");
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // A normal open stores the synced message as unread.
        waitFor(() -> DatabaseHelper.countUnreadMsg(app, 506) == 1);
        TextView badge = closed.get().findViewById(R.id.notice_all);
        // The badge text is captured before this screen is destroyed so it can be compared after
        // the next sync.
        String shown = badge.getText().toString();
        closed.destroy();

        // Opening with isFromLogin set stores the same synced message as read, bringing its count
        // to 0.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("isFromLogin", true)).setup();
        waitFor(() -> DatabaseHelper.countUnreadMsg(app, 506) == 0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The destroyed screen's badge keeps its old visibility and text; it no longer updates.
        assertEquals(shown, badge.getText().toString());

        post("visitor_send", "uid", "506", "msg", "Còn hàng không?", "ip", "14.160.9.9");
        // Runs two minutes of main-looper time so that delayed tasks run before the new message is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        waitFor(() -> DatabaseHelper.findFirst(app, Message.class, "cha_message", "Còn hàng không?") != null);
        // After that sync, a newly arrived message is stored as unread again.
        assertEquals(1, DatabaseHelper.countUnreadMsg(app, 506));
    }
}

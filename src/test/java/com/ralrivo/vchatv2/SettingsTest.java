/*
 * Opens the settings tab of a signed-in MainActivity and checks the profile text, the sound and
 * new-chat toggles, and sign-out. The device's instance id is read from Firebase so that its
 * registration can be tracked on the server. Confirming sign-out unregisters that device, clears
 * the token, user and stored users, and opens SplashActivity.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ralrivo.vchatv2.beans.User;
import com.ralrivo.vchatv2.helper.DatabaseHelper;
import com.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

    private int toggleIcon(TextView toggle) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, which holds the checked or
        // unchecked icon.
        return shadowOf(toggle.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void showsTheUserTogglesAndSignsOut() throws Exception {
        PreferenceHelper prefs = signIn(AN, AN_PASSWORD);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = main.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null && DatabaseHelper.findFirst(app, User.class, "uss_sso_id", 501) != null);
        // A one-element array lets the anonymous listener hand the token back to the test.
        final String[] device = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                device[0] = result.getToken();
            }
        });
        // Waits until the server links this device token to user id 7.
        waitFor(() -> "7".equals(server.devices.get(device[0])));

        main.findViewById(R.id.tab2).performClick();
        layout(pager);
        // Fragment index 2 is the settings page built once tab2 is selected.
        View screen = main.getSupportFragmentManager().getFragments().get(2).getView();
        assertEquals("An Nguyen", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals(AN, ((TextView) screen.findViewById(R.id.subdetail)).getText().toString());
        TextView sound = screen.findViewById(R.id.sound);
        TextView newChat = screen.findViewById(R.id.new_chat);
        assertEquals(R.drawable.checked, toggleIcon(sound));
        sound.performClick();
        // Each toggle click flips its preference between "0" and "1" and swaps the icon.
        assertEquals("0", prefs.getValue("_sound"));
        assertEquals(R.drawable.uncheck, toggleIcon(sound));
        sound.performClick();
        assertEquals("1", prefs.getValue("_sound"));
        newChat.performClick();
        assertEquals("0", prefs.getValue("_new_chat"));
        assertEquals(R.drawable.uncheck, toggleIcon(newChat));

        screen.findViewById(R.id.dangxuat).performClick();
        // The positive button confirms the sign-out question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.devices.containsKey(device[0]));
        assertNull(prefs.getMUser());
        assertEquals("", prefs.getToken());
        assertEquals(0, DatabaseHelper.findAll(app, User.class).size());
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

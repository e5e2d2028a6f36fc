/*
 * Signs in through the LoginActivity form against the test server and checks both outcomes:
 * success stores the token and user and opens home, while a rejected password shows the server's
 * message and stores nothing.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Fills both fields and clicks login. The request completes asynchronously, so callers wait on
     * its effects.
     */
    private LoginActivity signInWith(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void signsInAndOpensHome() throws Exception {
        final LoginActivity login = signInWith(AN, AN_PASSWORD);
        // A successful login finishes the login screen after starting MainActivity.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromLogin", false));
        PreferenceHelper prefs = new PreferenceHelper(app);
        // The token saved in preferences has to be one the server actually issued.
        assertTrue(server.tokens.containsKey(prefs.getToken()));
        assertEquals("7", prefs.getMUser().id);
        assertEquals("An", prefs.getMUser().first_name);
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LoginActivity login = signInWith(AN, "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email hoặc mật khẩu không đúng", ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open and no user is written to preferences.
        assertFalse(login.isFinishing());
        assertNull(new PreferenceHelper(app).getMUser());
    }
}

/*
 * Checks that the splash screen routes to login when no token is stored and to home once one is
 * set.
 */
package com.ralrivo.vchatv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.utils.PreferenceHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    private String openedAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by one second so the splash's delayed launch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutTokenAndHomeWithOne() {
        assertEquals(LoginActivity.class.getName(), openedAfterSplash());
        // Any non-empty token is enough here; the splash does not validate it.
        new PreferenceHelper(app).setToken("a-token");
        assertEquals(MainActivity.class.getName(), openedAfterSplash());
    }
}

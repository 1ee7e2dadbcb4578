/*
 * Checks that signing in as the demo user through the real sign-in screen, against the stub server
 * reset to its seed, opens the home screen and saves the user's vehicle group.
 */
package com.dt.ejobman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void verifiedUserSignsInToHome() {
        TestSupport.server();
        Intent next = TestSupport.signInDemo();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.isLoggedIn());
        // The empty default means a missing key fails this check instead of throwing.
        assertEquals("Sedan", App.getmPrefs().getString("vehicle_group_name", ""));
    }
}

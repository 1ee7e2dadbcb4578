/*
 * Checks that the package's launch intent targets LoginActivity, and that building the activity
 * from that intent shows the user, password and sign-in views.
 */
package com.dt.ejobman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSignInScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dt.ejobman");
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // The component is resolved from the manifest's launcher entry, not from the class the
        // test built.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.etUser).isShown());
        assertTrue(activity.findViewById(R.id.etPass).isShown());
        assertTrue(activity.findViewById(R.id.signin).isShown());
    }
}

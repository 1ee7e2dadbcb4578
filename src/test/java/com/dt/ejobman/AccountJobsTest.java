/*
 * Robolectric tests of the sign-in screen, LoginActivity, against the BookingServer started by
 * TestSupport.server(). They cover remembered credentials, sign-up with a country choice,
 * verification by SMS code, Facebook sign-up, a forced update prompt and the hidden logging
 * unlock. The static helpers build the activity, type into and read fields by id, and detect the
 * current fragment by its tag; signUp chains them into a full sign-up that stops on the
 * verification fragment. Network work is asynchronous, so any check that depends on a reply waits
 * with waitFor or waitForToast instead of asserting at once.
 */
package com.dt.ejobman;

import static com.dt.ejobman.TestSupport.waitFor;
import static com.dt.ejobman.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dt.ejobman.fragments.SignInFragment;
import com.dt.ejobman.fragments.UserVerificationFragment;
import com.dt.ejobman.utils.GenUtils;
import com.facebook.Session;
import com.facebook.StandInProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static LoginActivity launch(Intent intent) {
        TestSupport.grantLocation();
        // Location permission is granted first. setup() then runs the activity through create,
        // start and resume, so its views and fragments exist on return.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static LoginActivity openSignUp() {
        LoginActivity a = launch(null);
        a.findViewById(R.id.signUpText).performClick();
        return a;
    }

    static void fillSignUp(Activity a, String email, String phone, String pw, String cpw) {
        type(a, R.id.email, email);
        type(a, R.id.fullname, "New Rider");
        type(a, R.id.phoneno, phone);
        type(a, R.id.password, pw);
        type(a, R.id.cpassword, cpw);
    }

    /**
     * Relies on the activity tagging each fragment with its class name; a fragment added under
     * another tag would count as not shown.
     */
    static boolean shows(LoginActivity a, Class<?> fragment) {
        return a.getSupportFragmentManager().findFragmentByTag(fragment.getName()) != null;
    }

    /** Signs a new user up through the form and returns the screen once it shows verification. */
    static LoginActivity signUp(String email, String phone) {
        LoginActivity a = openSignUp();
        fillSignUp(a, email, phone, "secret1", "secret1");
        a.findViewById(R.id.signup).performClick();
        waitFor(() -> shows(a, UserVerificationFragment.class));
        return a;
    }

    @Test
    public void launchFillsRememberedUserAndShowsNotification() {
        TestSupport.server();
        App.setUserName("demo");
        App.setPassword("demo123");
        LoginActivity a = launch(new Intent().putExtra("NotMessage", "Your driver is here"));
        assertEquals("demo", text(a, R.id.etUser));
        assertEquals("demo123", text(a, R.id.etPass));
        assertEquals("Your driver is here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unverifiedUserGetsCodeAndVerificationScreen() {
        BookingServer server = TestSupport.server();
        // Creates an account that is never verified, then signs in with it on a new screen. The
        // server must answer with a fresh code, and the screen must switch to verification.
        signUp("late@example.com", "501112233");
        LoginActivity a = launch(null);
        type(a, R.id.etUser, "late@example.com");
        type(a, R.id.etPass, "secret1");
        a.findViewById(R.id.signin).performClick();
        waitFor(() -> shows(a, UserVerificationFragment.class));
        // The default prefix +971 is joined to the typed number. The SMS the server recorded for
        // that number must end with a space followed by the code the activity holds.
        assertEquals("+971501112233", a.mobileNo);
        assertTrue(server.lastSmsTo(a.mobileNo).endsWith(" " + a.VerificationCode));
        assertTrue(text(a, R.id.verifyMsg).endsWith("+971501112233"));
    }

    @Test
    public void signUpWithCountryFromDialogOpensVerification() {
        BookingServer server = TestSupport.server();
        LoginActivity a = openSignUp();
        a.findViewById(R.id.cnList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.countrySearch)).setText("oma");
        ListView list = d.findViewById(R.id.countryListView);
        // Filtering runs after the text change, so the test waits until "oma" has narrowed the
        // list to one row, which is Oman with +968.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("(OM) +968", text(a, R.id.cnList));
        fillSignUp(a, "rider@example.com", "92123456", "secret1", "secret1");
        a.findViewById(R.id.signup).performClick();
        waitFor(() -> shows(a, UserVerificationFragment.class));
        assertEquals("+96892123456", a.mobileNo);
        assertEquals(a.PublicUserUno, server.user("rider@example.com").get("PublicUserUno").getAsInt());
    }

    @Test
    public void facebookFillsNameAndEmailAlsoAfterACancelledTry() {
        LoginActivity a = openSignUp();
        // A null current profile makes the first Facebook try end without a session. The finally
        // block restores the sample profile even if that wait fails, so the second try and later
        // tests can sign in.
        StandInProfile.current = null;
        try {
            a.findViewById(R.id.authButton).performClick();
            waitFor(() -> Session.getActiveSession() == null);
        } finally {
            StandInProfile.current = StandInProfile.SAMPLE;
        }
        a.findViewById(R.id.authButton).performClick();
        // The login button is hidden once the profile has been read, which marks the end of the
        // Facebook flow.
        waitFor(() -> a.findViewById(R.id.authButton).getVisibility() == View.GONE);
        assertEquals("Sam Sample", text(a, R.id.fullname));
        assertEquals("sam.sample@example.com", text(a, R.id.email));
        assertEquals(View.VISIBLE, a.findViewById(R.id.friendProfilePicture).getVisibility());
    }

    @Test
    public void verifiedCodeLetsNewUserSignIn() {
        TestSupport.server();
        LoginActivity a = signUp("fresh@example.com", "501112244");
        // A wrong code is checked right after the click without waiting, so the invalid-code toast
        // must appear synchronously.
        type(a, R.id.verificationCodeEt, "0000");
        a.findViewById(R.id.verifyBtn).performClick();
        assertEquals(a.getString(R.string.invalid_verification_code), ShadowToast.getTextOfLatestToast());
        type(a, R.id.verificationCodeEt, a.VerificationCode);
        a.findViewById(R.id.verifyBtn).performClick();
        waitForToast(a.getString(R.string.verified_login_msg));
        assertTrue(shows(a, SignInFragment.class));
        // A real sign-in with the new account must now lead to HomeActivity.
        Intent next = TestSupport.signIn("fresh@example.com", "secret1");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerVersionOpensStoreAndCloses() {
        // The server reports version 2 as the latest, so the app asks to update on launch.
        // Accepting opens the store page for this package and finishes the screen.
        TestSupport.server().setLatestAppVersion(2, "", true);
        LoginActivity a = launch(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.dt.ejobman", store.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void longPressesOnLogoUnlockLogging() {
        LoginActivity a = launch(null);
        View logo = a.findViewById(R.id.seclogo);
        // Long presses one to five are silent. Presses six to ten toast a countdown from 5 to 1.
        // The eleventh press turns GenUtils.shouldLog on and toasts the service URL.
        for (int i = 0; i < 5; i++)
            logo.performLongClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        for (int left = 5; left > 0; left--) {
            logo.performLongClick();
            assertEquals("You are about to unlock.still " + left + " hit expected", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(GenUtils.shouldLog);
        logo.performLongClick();
        assertEquals("URL : " + App.base_url, ShadowToast.getTextOfLatestToast());
        assertTrue(GenUtils.shouldLog);
    }
}

/*
 * Robolectric tests for the account flows of LoginActivity: sign-in refusals, sign-up form and
 * uniqueness checks, failed registration, SMS verification with its resend timer, pulling the code
 * out of an incoming SMS, and the app update prompt. Most tests start the stub booking service
 * through TestSupport.server(). They drive the screens with AccountJobsTest's helpers, and they
 * check results through Robolectric's toast, dialog, permission and started-activity shadows.
 * Network replies come back off the main thread, so TestSupport.waitFor polls for them instead of
 * asserting at once.
 */
package com.dt.ejobman;

import static com.dt.ejobman.AccountJobsTest.fillSignUp;
import static com.dt.ejobman.AccountJobsTest.launch;
import static com.dt.ejobman.AccountJobsTest.openSignUp;
import static com.dt.ejobman.AccountJobsTest.signUp;
import static com.dt.ejobman.AccountJobsTest.type;
import static com.dt.ejobman.TestSupport.waitFor;
import static com.dt.ejobman.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;
import com.dt.ejobman.fragments.SignInFragment;
import com.dt.ejobman.fragments.SignUpFragment;
import com.dt.ejobman.utils.AppUpdateHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Moves the main looper's clock forward by d and runs every task that falls due in that
     * window, so countdowns measured in seconds finish without waiting in real time.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * ShadowToast.showedToast matches any toast shown since the last reset, not only the latest
     * one, so the check still passes when another toast follows the expected one.
     */
    private static void waitForAnyToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Calls the stub service directly over HTTP, outside the app, and fails the test unless the
     * reply status is 200.
     */
    private static void post(String endpoint, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(App.base_url + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and blocks until the reply arrives, so the service has
        // handled the post before this helper returns.
        assertEquals(200, c.getResponseCode());
    }

    /** An incoming SMS as the radio broadcasts it (3GPP SMS-DELIVER PDU, GSM 7-bit text). */
    private static void receiveSms(String text) throws Exception {
        // Builds the PDU byte by byte in SMS-DELIVER order, so only the text body changes between
        // calls.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        byte[] from = {0x0b, (byte) 0x91, 0x79, 0x51, 0x00, 0x00, 0x00, (byte) 0xf0};
        pdu.write(from, 0, from.length);
        pdu.write(0);
        pdu.write(0);
        byte[] time = {0x52, 0x21, 0x71, 0x02, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        // stringToGsm7BitPacked puts the septet count in front of the packed text, which gives the
        // length field the PDU needs before its user data.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        // The action, the "pdus" array and the "3gpp" format extra match the platform's SMS
        // broadcast, so any receiver parses this message as if it came from the radio.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Running the main looper here delivers the broadcast to the receivers before this method
        // returns, so callers can assert right after each message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Denying location access stops sign-in with a toast. A blank username, or a password of only
     * a space, marks the field with an animation. An unknown user and a wrong password each get
     * their own toast, and the app never ends up logged in.
     */
    @Test
    public void signInRefusals() {
        TestSupport.server();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.signin).performClick();
        // The request code is read from the last permission request, so the test does not depend
        // on which number the activity chose.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow location access to proceed", ShadowToast.getTextOfLatestToast());

        TestSupport.grantLocation();
        type(a, R.id.etUser, "");
        type(a, R.id.etPass, "x");
        a.findViewById(R.id.signin).performClick();
        // The shake animation is the only sign that a field was refused; "x" is accepted as a
        // password, so only the username field animates.
        assertNotNull(a.findViewById(R.id.etUser).getAnimation());
        assertNull(a.findViewById(R.id.etPass).getAnimation());
        type(a, R.id.etUser, "demo");
        type(a, R.id.etPass, " ");
        a.findViewById(R.id.signin).performClick();
        assertNotNull(a.findViewById(R.id.etPass).getAnimation());

        type(a, R.id.etUser, "nobody");
        type(a, R.id.etPass, "demo123");
        a.findViewById(R.id.signin).performClick();
        waitForToast(a.getString(R.string.user_not_exits_msg));
        type(a, R.id.etUser, "demo");
        type(a, R.id.etPass, "wrong1");
        a.findViewById(R.id.signin).performClick();
        waitForToast(a.getString(R.string.invalid_username_password_msg));
        assertFalse(App.isLoggedIn());
    }

    /**
     * Three passes over the form. The first has a bad email, a five-character password and a
     * confirmation that doesn't match, and it sets errors on all three fields. The second has
     * valid passwords, so both errors clear, but the five-digit mobile number is refused by a
     * toast. The third has a number the stub already holds and gets the mobile-exists toast.
     */
    @Test
    public void signUpFormChecks() {
        TestSupport.server();
        LoginActivity a = openSignUp();
        EditText email = (EditText) a.findViewById(R.id.email), pw = (EditText) a.findViewById(R.id.password),
                cpw = (EditText) a.findViewById(R.id.cpassword);
        fillSignUp(a, "not-an-email", "501112233", "abc12", "abc13");
        a.findViewById(R.id.signup).performClick();
        assertNotNull(email.getError());
        assertEquals(a.getString(R.string.minimum_char_req_msg), pw.getError().toString());
        assertEquals(a.getString(R.string.cpwd_not_valid_msg), cpw.getError().toString());

        fillSignUp(a, "rider@example.com", "12345", "abc123", "abc123");
        a.findViewById(R.id.signup).performClick();
        assertNull(pw.getError());
        assertNull(cpw.getError());
        assertEquals(a.getString(R.string.not_valid_mob_no_msg), ShadowToast.getTextOfLatestToast());

        fillSignUp(a, "rider@example.com", "501234567", "abc123", "abc123");
        a.findViewById(R.id.signup).performClick();
        waitForAnyToast(a.getString(R.string.mobile_already_exists_msg));
    }

    /**
     * signUp registers the address first. Moving focus away from the email field then runs an
     * availability check that both toasts and sets the field error, and submitting the form anyway
     * gets the username-exists toast.
     */
    @Test
    public void takenUserNameIsRefused() {
        TestSupport.server();
        signUp("taken@example.com", "501112233");
        LoginActivity a = openSignUp();
        EditText email = (EditText) a.findViewById(R.id.email);
        email.requestFocus();
        email.setText("taken@example.com");
        a.findViewById(R.id.fullname).requestFocus();
        waitForToast(a.getString(R.string.user_already_exists_msg));
        assertEquals(a.getString(R.string.user_already_exists_msg), email.getError().toString());
        fillSignUp(a, "taken@example.com", "501112244", "abc123", "abc123");
        a.findViewById(R.id.signup).performClick();
        waitForAnyToast(a.getString(R.string.username_already_exists_msg));

        // The reset means only toasts from this point on are counted, so the check on the last
        // line sees nothing left from the steps above.
        ShadowToast.reset();
        a.findViewById(R.id.email).requestFocus();
        a.findViewById(R.id.fullname).requestFocus();
        a.onBackPressed();
        // Real time is used, not looper time, because the check's reply comes over the network;
        // after 1.5 s any late reply has had time to arrive, and it must not toast once the screen
        // has been left.
        long replied = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > replied);
        assertFalse(AccountJobsTest.shows(a, SignUpFragment.class));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRegistrationToasts() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back when building
        // base_url.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            // Every path gets the same reply: the already-exists check comes back false, so the
            // form gets past it, and the insert reports BoolResult false, which must end in the
            // registration-failed toast.
            byte[] b = ("{\"InsPublicUserResult\":{\"BoolResult\":false,\"IntResult\":0,\"OperationStatus\":3,"
                    + "\"StringResult\":\"\"},\"PublicUserAlreadyExistResult\":{\"BoolResult\":false}}").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        refusing.start();
        try {
            LoginActivity a = openSignUp();
            // base_url is switched only after the sign-up screen is open, so only the requests
            // made after this line reach the refusing server.
            App.base_url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
            fillSignUp(a, "rider@example.com", "501112233", "abc123", "abc123");
            a.findViewById(R.id.signup).performClick();
            waitForToast(a.getString(R.string.user_reg_failed_msg));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void verificationResendAndSms() throws Exception {
        BookingServer server = TestSupport.server();
        LoginActivity a = signUp("sms@example.com", "501112233");
        // A code of 9 is sent outside the app before the resend, so the wait below passes only
        // once the last SMS to the number ends with a space and the activity's own current code.
        post("SendVerificationCode", "{\"mobileNo\":\"+971501112233\",\"verificationCode\":\"9\"}");
        View resend = a.findViewById(R.id.verficationResendText);
        resend.performClick();
        waitFor(() -> server.lastSmsTo(a.mobileNo).endsWith(" " + a.VerificationCode));
        // The resend link is hidden after 1 s and still hidden at 59 s, and it shows again by 61
        // s, so its countdown runs out between those two points.
        idle(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, resend.getVisibility());
        idle(Duration.ofSeconds(58));
        assertEquals(View.INVISIBLE, resend.getVisibility());
        idle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, resend.getVisibility());

        // The SMS the service just sent is fed back as an incoming message; its code verifies the
        // account, opens the sign-in form and sets IsUserVerified on the stub's record.
        receiveSms(server.lastSmsTo(a.mobileNo));
        waitForToast(a.getString(R.string.verified_login_msg));
        assertTrue(AccountJobsTest.shows(a, SignInFragment.class));
        assertTrue(server.user("sms@example.com").get("IsUserVerified").getAsBoolean());
    }

    /**
     * Listens for the app's own "SMS_RECEIVE" broadcast, which carries the code found in each SMS.
     * In "Ride 12 code 4821 at 7" the longest digit run is 4821. "Codes 123 and 456" ties at three
     * digits and yields the first one, 123. "No code here" sends nothing, so the list ends with
     * two entries.
     */
    @Test
    public void smsCodeIsLongestDigitRun() throws Exception {
        List<String> codes = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("sms_code_key"));
            }
        }, new IntentFilter("SMS_RECEIVE"), Context.RECEIVER_NOT_EXPORTED);
        receiveSms("Ride 12 code 4821 at 7");
        receiveSms("Codes 123 and 456");
        receiveSms("No code here");
        assertEquals(List.of("4821", "123"), codes);
    }

    /**
     * checkLatestVersion returns true with no dialog for versions 0 and 1, and false with a prompt
     * for 2. Declining the prompt closes it without starting a screen or finishing the activity. A
     * second launch picks up the service's newer version and prompts; accepting asks for storage
     * permission, downloads to 100 percent, and the file is then refused with a toast.
     */
    @Test
    public void updateDownloadsDeclinesAndComparesVersions() {
        BookingServer server = TestSupport.server();
        LoginActivity a = launch(null);
        assertTrue(AppUpdateHelper.checkLatestVersion(0, true, "", a));
        assertTrue(AppUpdateHelper.checkLatestVersion(1, true, "", a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertFalse(AppUpdateHelper.checkLatestVersion(2, true, "", a));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        server.setLatestAppVersion(2, "http://127.0.0.1:8341/Attachments/Driver/driver101.png", false);
        // The storage state is set to mounted before the second launch starts the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity b = launch(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(b).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The permission result is answered with request code 201, and the download starts only
        // after that result arrives.
        b.onRequestPermissionsResult(201, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's positive button becomes visible only when the download has
        // finished, so this wait marks its end.
        waitFor(() -> progress.getButton(ProgressDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        assertEquals(100, progress.getProgress());
        progress.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The downloaded file could not be verified", ShadowToast.getTextOfLatestToast());
    }
}

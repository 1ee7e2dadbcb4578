/*
 * Robolectric tests that take a ride from booking through driver assignment, tracking, completion
 * and rating, and through the upcoming-rides list, against the stub BookingServer. Static helpers
 * build each stage on the one before. home signs in when needed and opens the home screen at a GPS
 * fix, and confirm fills HomeActivity's static selections and opens ConfirmationActivity. book and
 * driverAssigned place an order and deliver the driver push, and tracking opens TrackingActivity
 * from the intent that push produced. The server and both controllers are static, so tests can
 * pause or resume screens and RideRulesTest can reuse them. Status changes are made on the server
 * and picked up by advancing the main looper.
 */
package com.dt.ejobman;

import static android.os.Looper.getMainLooper;
import static com.dt.ejobman.TestSupport.waitFor;
import static com.dt.ejobman.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dt.ejobman.gcm.MyGcmListenerService;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import stubserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

    /**
     * Kept across calls. home replaces it only when there is none or the app is signed out, so
     * earlier orders can remain on it.
     */
    static BookingServer srv;
    static ActivityController<HomeActivity> homeScreen;
    static ActivityController<TrackingActivity> trackingScreen;

    /**
     * Simulates a GPS fix at lat, lon with the current time through the shadowed location manager
     * and returns it.
     */
    static Location fix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return fix;
    }

    static HomeActivity home() {
        // A new server and demo sign-in are made only when no server exists or the session has
        // ended.
        if (srv == null || !App.isLoggedIn()) {
            srv = TestSupport.server();
            TestSupport.signInDemo();
        }
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each home screen starts from this fix, the same point confirm later uses as the pickup.
        fix(25.2048, 55.2708);
        // setup() runs the activity through create, start, resume and visible. The controller is
        // kept so tests can pause, stop or recreate it.
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        return homeScreen.get();
    }

    /** The home screen's choices, handed on by its own confirmation step; the home screen then stops under it. */
    static ConfirmationActivity confirm(boolean dropOff) {
        HomeActivity h = home();
        // Order type index 2 goes with a drop-off and index 1 without, matching selDropOffLatLng
        // being set or null below.
        HomeActivity.selOrderType = new Utils(h).getChosenOrderType(dropOff ? 2 : 1);
        HomeActivity.selPickUpLatLng = new LatLng(25.2048, 55.2708);
        HomeActivity.selPickupLmk = "Burj Khalifa";
        HomeActivity.selPickUpZoneUno = 11;
        HomeActivity.selDropOffLatLng = dropOff ? new LatLng(25.2532, 55.3657) : null;
        HomeActivity.selDropOffLmk = "DXB Airport";
        HomeActivity.selDropOffZoneUno = 12;
        // showConfirmationWindow records an intent for ConfirmationActivity. The home screen is
        // paused and stopped as if covered, then that intent builds the confirmation screen.
        h.showConfirmationWindow();
        homeScreen.pause().stop();
        return Robolectric.buildActivity(ConfirmationActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
    }

    static long book(final ConfirmationActivity c) {
        // The booking is done once the confirmation status view is visible. The new order is the
        // last one the server recorded, and its OrderUno is returned.
        c.findViewById(R.id.btnBook).performClick();
        waitFor(() -> c.findViewById(R.id.confirmStatus).getVisibility() == View.VISIBLE);
        return srv.orders().get(srv.orders().size() - 1).get("OrderUno").getAsLong();
    }

    static void push(Map<String, String> data) {
        Bundle b = new Bundle();
        // Every entry becomes a string extra in the bundle the listener service reads.
        data.forEach(b::putString);
        // The listener service is created directly and handed the bundle. Idling the main looper
        // then runs what it posted, such as dialogs or activity starts.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", b);
        shadowOf(getMainLooper()).idle();
    }

    /** Books a now ride, lets a driver take it and delivers the push; returns what the confirmation screen starts. */
    static Intent driverAssigned(ConfirmationActivity c) {
        long uno = book(c);
        // The server assigns a vehicle to the order and builds the matching push payload, which is
        // delivered as a push.
        srv.assignVehicle(uno);
        push(srv.pushBundleFor(uno));
        return shadowOf(c).getNextStartedActivity();
    }

    static TrackingActivity tracking(boolean dropOff) {
        // Chains confirm, booking, assignment and push, then builds TrackingActivity from the
        // intent the confirmation screen started.
        trackingScreen = Robolectric.buildActivity(TrackingActivity.class, driverAssigned(confirm(dropOff))).setup();
        return trackingScreen.get();
    }

    static void poll(String status, long orderUno) {
        // After the server status changes, the main looper clock moves 10 seconds ahead, running
        // any work scheduled within that time.
        srv.setOrderStatus(orderUno, status);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog confirmDialog() {
        // Clicks the positive button of the newest alert dialog and idles the looper so its
        // handler's effects happen before the caller checks.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return d;
    }

    @Test
    public void alertPushShowsInFrontScreenAndNotificationOpensSignIn() {
        ConfirmationActivity c = confirm(false);
        // Value 2 is an alert push. It shows a dialog with the title and data on the front screen
        // and posts a notification.
        push(Map.of("value", "2", "title", "Notice", "data", "Road closed"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(d).getTitle().toString());
        assertEquals("Road closed", shadowOf(d).getMessage().toString());
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification opens LoginActivity, and building it from that intent must show the
        // same alert message again.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, open).setup();
        assertEquals("Road closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homeScreenShowsAlertsAndOpensTrackingOnPush() {
        HomeActivity h = home();
        push(Map.of("value", "2", "title", "Notice", "data", "Road closed"));
        assertTrue(RideRulesTest.alertShownIn(h, "Notice", "Road closed"));
        // Value 1 carries ride data. The home screen passes it unchanged as PUSHDATA to
        // TrackingActivity and finishes.
        push(Map.of("value", "1", "data", "7|8|Ali|+97150|a.png|DXB-1|9|25.5|55.25"));
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7|8|Ali|+97150|a.png|DXB-1|9|25.5|55.25", next.getStringExtra("PUSHDATA"));
        assertTrue(h.isFinishing());
    }

    @Test
    public void driverAssignedOpensTrackingAndHomeReturnsToIt() {
        Intent next = driverAssigned(confirm(false));
        assertEquals(TrackingActivity.class.getName(), next.getComponent().getClassName());
        // The driver's name appears as a pipe-delimited field of the payload, and App now marks an
        // order as in progress.
        assertTrue(next.getStringExtra("PUSHDATA").contains("|Omar Haddad|"));
        assertTrue(App.isInOrder());
        // While an order is in progress, a freshly built home screen moves straight to tracking.
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(TrackingActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackingFollowsTheRideAndEnds() {
        final TrackingActivity t = tracking(true);
        long uno = srv.orders().get(0).get("OrderUno").getAsLong();
        assertEquals("Driver: Omar Haddad\nVehicle: DXB-A-1101\nPhone: +971501110101", text(t, R.id.driverInfo));
        // waitFor is needed because the driver image arrives asynchronously, and the check is on
        // the drawable's class name.
        waitFor(() -> t.driverImageView.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        waitFor(() -> text(t, R.id.orderStatus).equals(t.getString(R.string.reach_eta_message) + "255 m, 1 min"));
        // "Informed Guest" switches the status to the driver-reached message. "Commenced" switches
        // to the trip message with distance and time and shows the share item.
        poll("Informed Guest", uno);
        waitFor(() -> text(t, R.id.orderStatus).equals(t.getString(R.string.driver_reached_message)));
        poll("Commenced", uno);
        waitFor(() -> text(t, R.id.orderStatus).equals(t.getString(R.string.reach_meesage) + "11.0 km, 22 mins"));
        assertTrue(t.mMenu.findItem(R.id.share).isVisible());
        // A new fix near the drop-off changes the trip figures to 813 m, 2 mins at the next poll,
        // so the figures follow the device's location.
        fix(25.2480, 55.3600);
        poll("Commenced", uno);
        waitFor(() -> text(t, R.id.orderStatus).equals(t.getString(R.string.reach_meesage) + "813 m, 2 mins"));
        shadowOf(t).clickMenuItem(R.id.share);
        // Share starts a chooser. The wrapped intent's text is the share message followed by the
        // shown distance and duration.
        Intent share = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(t.getString(R.string.eta_share_message) + text(t, R.id.distanceDurationText), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(t).clickMenuItem(R.id.add);
        // The add item asks for confirmation first. Once CALL_PHONE is granted, the dial intent
        // targets the driver's number.
        confirmDialog();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(t).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        t.onRequestPermissionsResult(shadowOf(t).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+971501110101", shadowOf(t).getNextStartedActivity().getDataString());
        // Ending tracking also asks for confirmation, then returns home, finishes and clears the
        // in-order flag.
        shadowOf(t).clickMenuItem(R.id.endTrack);
        confirmDialog();
        assertEquals(HomeActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertTrue(t.isFinishing());
        assertFalse(App.isInOrder());
    }

    @Test
    public void completedRideIsRated() {
        final TrackingActivity t = tracking(true);
        // Pausing and resuming before the status change checks that polling still reaches
        // "Completed" afterwards.
        trackingScreen.pause().resume();
        poll("Completed", srv.orders().get(0).get("OrderUno").getAsLong());
        // peek leaves the intent queued, so getNextStartedActivity can take it next.
        waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
        Intent next = shadowOf(t).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(App.isInOrder());
        RatingActivity r = Robolectric.buildActivity(RatingActivity.class, next).setup().get();
        View stars = r.findViewById(R.id.driverStarBar);
        // The down, move and up events drag across the star bar from its left edge to its right
        // edge. The thanks toast shows the rating was taken.
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, stars.getWidth() / 2f, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, stars.getWidth() - 1, 5, 0));
        waitForToast(r.getString(R.string.thanks_message_rating));
        r.findViewById(R.id.btnNavigate).performClick();
        // Navigation targets the booked drop-off point, 25.2532, 55.3657.
        assertEquals("google.navigation:q=25.2532,55.3657", shadowOf(r).getNextStartedActivity().getDataString());
        r.findViewById(R.id.btnNewBooking).performClick();
        Intent newBooking = shadowOf(r).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), newBooking.getComponent().getClassName());
        assertFalse(App.isInOrder());
        // A home screen opened from the new-booking intent starts with no pickup or drop-off
        // selected.
        Robolectric.buildActivity(HomeActivity.class, newBooking).setup();
        assertEquals(null, HomeActivity.selPickUpLatLng);
        assertEquals(null, HomeActivity.selDropOffLatLng);
    }

    @Test
    public void upcomingRidesListLaterBookings() {
        final ConfirmationActivity c = confirm(true);
        // Choosing a later time: the time click opens a list dialog, its first entry opens a date
        // picker, and tomorrow is set and accepted.
        c.findViewById(R.id.confirmTime).performClick();
        shadowOf(getMainLooper()).idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.orderTypeListView);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are 0-based, and updateDate takes the same 0-based month, so get(MONTH)
        // passes through unchanged.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // A later booking ends with the confirmation screen finishing, not with the confirm status
        // shown.
        c.findViewById(R.id.btnBook).performClick();
        waitFor(c::isFinishing);
        HomeActivity h = home();
        ((ListView) h.findViewById(R.id.menuList)).performItemClick(null, 1, 1);
        // Built from the intent started by the home menu entry at position 1.
        final Activity u = Robolectric.buildActivity(UpcomingRideActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        final ListView list = u.findViewById(R.id.upcomingListView);
        waitFor(() -> list.getAdapter() != null);
        // The adapter arrives after a server call. The extra idle lays out its rows so getChildAt
        // returns a view.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("Pickup: Burj Khalifa", ((TextView) list.getChildAt(0).findViewById(R.id.pickupLmk)).getText().toString());
        assertEquals("Drop-off: DXB Airport", ((TextView) list.getChildAt(0).findViewById(R.id.dropOffLmk)).getText().toString());
        // After the server is reset there are no upcoming orders, and a new upcoming screen shows
        // the empty-list toast.
        srv.reset();
        Robolectric.buildActivity(UpcomingRideActivity.class).setup();
        waitForToast(u.getString(R.string.no_upcoming_order_toast));
    }
}

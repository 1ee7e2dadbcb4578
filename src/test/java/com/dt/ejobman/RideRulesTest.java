/*
 * Tests the rules behind ride pushes and tracking. They cover how BookingPushData splits its
 * pipe-separated payload, how the push service chooses between alert and ride handling and when it
 * posts nothing, and how location broadcasts move the tracking map only for valid coordinates.
 * They also cover how a ride without a drop-off ends. The tests reuse RideJobsTest's push, text
 * and tracking helpers and its static server. lastNotification and alertShownIn read results back
 * from the shadowed notification manager and the shown dialogs.
 */
package com.dt.ejobman;

import static android.os.Looper.getMainLooper;
import static com.dt.ejobman.RideJobsTest.push;
import static com.dt.ejobman.RideJobsTest.text;
import static com.dt.ejobman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dt.ejobman.models.BookingPushData;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    /**
     * Returns the notification posted with id 0, or null when nothing has been posted.
     */
    static Notification lastNotification() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.size() == 0 ? null : nm.getNotification(0);
    }

    @Test
    public void pushDataIsSplitIntoOrderAndDriver() {
        // Fields map in order to orderUno, orderId, driver name, mobile, image, vehicle
        // registration, a seventh field not checked here, latitude and longitude.
        BookingPushData full = new BookingPushData("12|34|Ali|+97150|img.png|DXB-1|9|25.5|55.25");
        assertEquals(12, full.orderUno);
        assertEquals(34, full.orderId);
        assertEquals("Ali", full.DriverName);
        assertEquals("+97150", full.DriverMob);
        assertEquals("img.png", full.DriverImage);
        assertEquals("DXB-1", full.VehicleRegNo);
        assertEquals(25.5, full.Latitude, 0);
        assertEquals(55.25, full.Longitude, 0);
        // The parcel is rewound to position 0 before reading, so the copy starts at the first
        // written field.
        Parcel parcel = Parcel.obtain();
        full.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BookingPushData passed = new BookingPushData(parcel);
        assertEquals("DXB-1", passed.VehicleRegNo);
        assertEquals(25.5, passed.Latitude, 0);
        assertEquals(55.25, passed.Longitude, 0);
        // An unparsable number becomes 0 and empty fields become empty strings. With only eight
        // fields, latitude is 1.5 and the missing longitude stays 0.
        BookingPushData gaps = new BookingPushData("12|x|Ali||||9|1.5");
        assertEquals(0, gaps.orderId);
        assertEquals("", gaps.DriverMob);
        assertEquals(1.5, gaps.Latitude, 0);
        assertEquals(0, gaps.Longitude, 0);
        // A null payload leaves numbers at 0 and strings null instead of throwing.
        BookingPushData none = new BookingPushData((String) null);
        assertEquals(0, none.orderUno);
        assertNull(none.DriverName);
    }

    @Test
    public void pushValueDecidesBetweenAlertAndRideForSignedInUserAndRestoresVolume() {
        // Before sign-in, a ride push posts nothing and starts no order.
        push(Map.of("value", "1", "data", "7|8|Ali|+97150|a.png|DXB-1|9|25.5|55.25"));
        assertNull(lastNotification());
        assertFalse(App.isInOrder());
        TestSupport.server();
        TestSupport.signInDemo();
        // The media shadow reports a 500 ms sound with no preparation delay, so a tone ends within
        // the one-second idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 4, so the later check shows the service put it back after the
        // tone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // An alert push with no data and a push with no value both post nothing.
        push(Map.of("value", "2", "title", "T"));
        push(Map.of("title", "T", "data", "No value"));
        assertNull(lastNotification());
        // The unrecognised value "x" is still handled as an alert, with the data as text and the
        // app name as title.
        push(Map.of("value", "x", "data", "Odd value"));
        Notification alert = lastNotification();
        assertEquals("Odd value", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), alert.extras.getString(Notification.EXTRA_TITLE));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(App.isInOrder());
        // A signed-in ride push stores the payload on App, marks an order in progress and posts
        // the ride-ready notification.
        push(Map.of("value", "1", "data", "7|8|Ali|+97150|a.png|DXB-1|9|25.5|55.25"));
        assertTrue(App.isInOrder());
        assertEquals("7|8|Ali|+97150|a.png|DXB-1|9|25.5|55.25", App.getPushData());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ride_ready_toast),
                lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void trackedLocationTextMovesTheMapOnlyWhenValid() {
        TestSupport.server();
        TestSupport.signInDemo();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class)
                .putExtra("PUSHDATA", "99|1|Ali|+97150|a.png|DXB-1|9|0|0");
        TrackingActivity t = Robolectric.buildActivity(TrackingActivity.class, i).setup().get();
        // Valid text is "lat, lon" with optional spaces and extra fields. Invalid text is out of
        // range (latitude beyond 90, longitude beyond 180), non-numeric, a single value, NaN,
        // infinity or null.
        String[] valid = {"12.5, 77.6", "-33.9,18.4,extra"};
        String[] invalid = {"95,10", "10,181", "abc,1", "7", "NaN,1", "Infinity,2", null};
        for (String s : valid) {
            broadcast(s);
            LatLng at = t.mMap.getCameraPosition().target;
            // Comparing text works because each part parses to a double whose string form matches
            // it, e.g. "77.6" back to "77.6".
            assertEquals(s, s.split(",")[0].trim(), String.valueOf(at.latitude));
            assertEquals(s, s.split(",")[1].trim(), String.valueOf(at.longitude));
        }
        for (String s : invalid) {
            broadcast(s);
            // Each invalid broadcast must leave the camera at the last valid latitude, -33.9.
            // String.valueOf lets the null case print in the failure message.
            assertEquals(String.valueOf(s), -33.9, t.mMap.getCameraPosition().target.latitude, 0);
        }
    }

    static void broadcast(String location) {
        // The action and the extra share the name TRACKING_DATA. Idling delivers the broadcast to
        // the tracking screen's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("TRACKING_DATA").putExtra("TRACKING_DATA", location));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void rideWithoutDropOffThanksAndHidesNavigation() {
        final TrackingActivity t = RideJobsTest.tracking(false);
        long uno = RideJobsTest.srv.orders().get(0).get("OrderUno").getAsLong();
        // Value 3 also shows an alert dialog over the tracking screen.
        push(Map.of("value", "3", "title", "Delay", "data", "Traffic ahead"));
        assertTrue(alertShownIn(t, "Delay", "Traffic ahead"));
        // Without a drop-off, "Commenced" shows the thanks message instead of trip figures and
        // leaves share hidden.
        RideJobsTest.poll("Commenced", uno);
        waitFor(() -> text(t, R.id.orderStatus).equals(t.getString(R.string.thank_for_service_toast)));
        assertFalse(t.mMenu.findItem(R.id.share).isVisible());

        Activity r = Robolectric.buildActivity(RatingActivity.class).setup().get();
        // The rating screen, built with no intent after a ride without drop-off, hides the
        // navigation button.
        assertEquals(View.GONE, r.findViewById(R.id.btnNavigate).getVisibility());
        View stars = r.findViewById(R.id.driverStarBar);
        long now = SystemClock.uptimeMillis();
        // A touch cancelled rather than lifted must not count as a rating, so no thanks toast
        // appears.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 5, 0));
        assertNull(ShadowToast.getTextOfLatestToast());
        push(Map.of("value", "3", "title", "Rated", "data", "See you"));
        assertTrue(alertShownIn(r, "Rated", "See you"));
    }

    static boolean alertShownIn(Activity a, String title, String message) {
        // Matches only a shown AlertDialog whose base context is that activity and whose title and
        // message equal the given text. String.valueOf turns a missing title or message into
        // "null" rather than throwing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((ContextWrapper) d.getContext()).getBaseContext() == a
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return true;
        return false;
    }
}

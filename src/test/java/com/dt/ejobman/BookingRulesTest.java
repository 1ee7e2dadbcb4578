/*
 * Robolectric tests of the home screen's booking rules. They cover whether a pickup time is valid
 * and counts as a "now" booking, that the book action needs a pickup, the free-vehicle label,
 * traffic with location permission denied, and how pickup state and address lookups survive a
 * rebuild or a nudge of the map. setUp clears the static pickup and drop-off selections on
 * HomeActivity, starts the stub server and enables GPS before each test, so no selection from
 * another test leaks in. Building screens and moving the map use BookingJobsTest helpers. Its
 * DeviceGeocoder shadow supplies addresses, and nudgeWhileLookingUp holds that shadow with a
 * latch.
 */
package com.dt.ejobman;

import static com.dt.ejobman.BookingJobsTest.map;
import static com.dt.ejobman.BookingJobsTest.text;
import static com.dt.ejobman.BookingJobsTest.top;
import static com.dt.ejobman.BookingJobsTest.view;
import static com.dt.ejobman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dt.ejobman.fragments.DropMapChooserFragment;
import com.dt.ejobman.models.NearbyPlace;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.DeviceGeocoder.class)
public class BookingRulesTest {
    /**
     * Fixed spot used as a pickup outside every zone, where the recorded zone number is 0, and as
     * a place where the label reads "No Sedan's".
     */
    static final LatLng MARINA = new LatLng(25.0763, 55.1408);

    @Before
    public void setUp() {
        // Both selections are static fields, so they are reset here rather than relying on a fresh
        // activity.
        HomeActivity.selPickUpLatLng = HomeActivity.selDropOffLatLng = null;
        TestSupport.server();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Returns the current time shifted by amount units of the Calendar field, so
     * in(Calendar.MINUTE, -5) is five minutes ago.
     */
    static Calendar in(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    @Test
    public void pickupTimeIsValidFromNowOnAndNowMeansWithinTheHour() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Now and any later time are accepted with no toast. Each past time fails, and the
        // invalid-date toast is checked after the last one.
        assertTrue(Utils.isValidDate(ctx, in(Calendar.SECOND, 0)));
        assertTrue(Utils.isValidDate(ctx, in(Calendar.MINUTE, 61)));
        assertTrue(Utils.isValidDate(ctx, in(Calendar.DAY_OF_MONTH, 1)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isValidDate(ctx, in(Calendar.MINUTE, -5)));
        assertFalse(Utils.isValidDate(ctx, in(Calendar.HOUR_OF_DAY, -2)));
        assertFalse(Utils.isValidDate(ctx, in(Calendar.DAY_OF_MONTH, -1)));
        assertEquals(ctx.getString(R.string.invalid_date_msg), ShadowToast.getTextOfLatestToast());

        // isNowBooking accepts a time up to about an hour ahead: 59 minutes counts and 61 minutes
        // does not.
        assertTrue(Utils.isNowBooking(in(Calendar.SECOND, 0)));
        assertTrue(Utils.isNowBooking(in(Calendar.MINUTE, 59)));
        assertFalse(Utils.isNowBooking(in(Calendar.MINUTE, 61)));
        assertFalse(Utils.isNowBooking(in(Calendar.DAY_OF_MONTH, 1)));
        // 24 * 60 + 10 = 1450 minutes is the same clock time plus ten minutes one day later, so a
        // check on time of day alone would wrongly pass here.
        assertFalse(Utils.isNowBooking(in(Calendar.MINUTE, 24 * 60 + 10)));
    }

    @Test
    public void pickupOutsideZonesRecordsNoZoneAndBookNeedsPickup() {
        HomeActivity a = BookingJobsTest.home();
        // With no pickup chosen, the book action only shows a toast and starts no activity.
        shadowOf(a).clickMenuItem(R.id.action_book);
        assertEquals(a.getString(R.string.set_pickup_first_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Outside every zone, the pickup records zone number 0 and keeps the given address as its
        // landmark.
        BookingJobsTest.setPickup(a, 1, MARINA, "Marina Walk, Dubai");
        assertEquals(0, HomeActivity.selPickUpZoneUno);
        assertEquals("Marina Walk, Dubai", HomeActivity.selPickupLmk);
    }

    @Test
    public void freeVehicleLabelSaysNoneOrCountsMany() {
        HomeActivity a = BookingJobsTest.home();
        BookingJobsTest.moveTo(a, BookingJobsTest.DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        // waitFor polls because the label is filled in after an asynchronous count. Downtown must
        // read "2 Sedan's", and MARINA must read "No Sedan's" rather than a count of zero.
        waitFor(() -> BookingJobsTest.text(a, R.id.vehicleGroup).equals("2 Sedan's"));
        BookingJobsTest.moveTo(a, MARINA, null);
        waitFor(() -> BookingJobsTest.text(a, R.id.vehicleGroup).equals("No Sedan's"));
    }

    @Test
    public void trafficWaitsForTheMapAndADeniedLocationIsNotAskedAgain() {
        // The activity is built step by step so the traffic button can be tapped after create and
        // start, before postCreate and resume bring up the map.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, TestSupport.signInDemo());
        HomeActivity a = home.create().start().get();
        view(a, R.id.trafficView).performClick();
        home.postCreate(null).resume().visible();
        waitFor(() -> view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        // Chooses the entry at position 1 from the order type view.
        BookingJobsTest.pick(a, view(a, R.id.orderTypeView), 1);
        // Both location permissions are denied before the confirmation window opens, so the next
        // traffic click must request them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        a.showConfirmationWindow();
        // Runs the fragment transactions queued by showConfirmationWindow now instead of on a
        // later looper pass.
        a.getSupportFragmentManager().executePendingTransactions();
        view(a, R.id.trafficView).performClick();
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object as before shows that the denial did not set off a second
        // permission request.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        view(a, R.id.trafficView).performClick();
        // Traffic still ends up enabled on the map after the denied permission.
        assertTrue(map(a).isTrafficEnabled());
    }

    @Test
    public void rebuiltPickupMapKeepsThePickupAndItsNearbyList() {
        HomeActivity a = BookingJobsTest.home();
        // The fix must reach App's last latitude before the pickup is set, so the pickup is taken
        // with a known location.
        RideJobsTest.fix(25.21, 55.28);
        waitFor(() -> App.getLastLat() == 25.21);
        BookingJobsTest.setPickup(a, 0);
        // recreate() destroys and rebuilds the activity. The new instance must restore the camera
        // at DOWNTOWN, the address subtitle and the single "Home" nearby entry.
        HomeActivity b = BookingJobsTest.homeScreen.recreate().get();
        waitFor(() -> view(b, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        assertEquals(BookingJobsTest.DOWNTOWN, map(b).getCameraPosition().target);
        assertEquals("Sheikh Zayed Rd, Dubai", text(b, R.id.subtitle));
        ListView list = (ListView) view(b, R.id.nearByListView);
        assertEquals(1, list.getCount());
        assertEquals("Home", ((NearbyPlace) list.getItemAtPosition(0)).name);
    }

    /** Moves the map from a settled spot and nudges it by a metre before the address comes back. */
    static void nudgeWhileLookingUp(HomeActivity a, LatLng to, String address) {
        // Starting from MARINA gives a settled position, so the move to the target is a real
        // change that starts a lookup.
        BookingJobsTest.moveTo(a, MARINA, null);
        BookingJobsTest.geocodes(address);
        // A latch with count one holds the geocoder shadow until countDown, so the lookup stays
        // pending through the nudge.
        BookingJobsTest.DeviceGeocoder.hold = new CountDownLatch(1);
        GoogleMap map = map(a);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(to, 17));
        shadowOf(Looper.getMainLooper()).idle();
        // 0.00001 degrees of latitude is about 1.1 m, so this second move lands about a metre away
        // while the first lookup is still held.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(to.latitude + 0.00001, to.longitude), 17));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.searching_pickup_label), text(a, R.id.subtitle));
        // Releasing the latch lets the lookup finish. The subtitle must then show the address and
        // the pickup button must be enabled, so the nudge did not leave the screen stuck
        // searching.
        BookingJobsTest.DeviceGeocoder.hold.countDown();
        waitFor(() -> text(a, R.id.subtitle).equals(address) && view(a, R.id.pickUpBtnView).isEnabled());
    }

    @Test
    public void eachMapKeepsItsOwnAddressLookupThroughANudge() {
        HomeActivity a = BookingJobsTest.home();
        nudgeWhileLookingUp(a, BookingJobsTest.DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        // Confirming the pickup brings DropMapChooserFragment to the top, as the wait below
        // checks.
        BookingJobsTest.setPickup(a, 1);
        waitFor(() -> top(a) instanceof DropMapChooserFragment && view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        // The drop map runs the same held lookup with its own address.
        nudgeWhileLookingUp(a, BookingJobsTest.AIRPORT, "Airport Rd, Dubai");
        // Going back to the pickup map must show the pickup's address, not the one looked up on
        // the drop map.
        a.onBackPressed();
        waitFor(() -> !(top(a) instanceof DropMapChooserFragment));
        assertEquals("Sheikh Zayed Rd, Dubai", text(a, R.id.subtitle));
    }
}

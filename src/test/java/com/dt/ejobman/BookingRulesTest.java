package com.dt.ejobman;

import static com.dt.ejobman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.DeviceGeocoder.class)
public class BookingRulesTest {
    static final LatLng MARINA = new LatLng(25.0763, 55.1408);

    @Before
    public void setUp() {
        HomeActivity.selPickUpLatLng = HomeActivity.selDropOffLatLng = null;
        TestSupport.server();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static Calendar in(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    @Test
    public void pickupTimeIsValidFromNowOnAndNowMeansWithinTheHour() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(Utils.isValidDate(ctx, in(Calendar.SECOND, 0)));
        assertTrue(Utils.isValidDate(ctx, in(Calendar.MINUTE, 61)));
        assertTrue(Utils.isValidDate(ctx, in(Calendar.DAY_OF_MONTH, 1)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isValidDate(ctx, in(Calendar.MINUTE, -5)));
        assertFalse(Utils.isValidDate(ctx, in(Calendar.HOUR_OF_DAY, -2)));
        assertFalse(Utils.isValidDate(ctx, in(Calendar.DAY_OF_MONTH, -1)));
        assertEquals(ctx.getString(R.string.invalid_date_msg), ShadowToast.getTextOfLatestToast());

        assertTrue(Utils.isNowBooking(in(Calendar.SECOND, 0)));
        assertTrue(Utils.isNowBooking(in(Calendar.MINUTE, 59)));
        assertFalse(Utils.isNowBooking(in(Calendar.MINUTE, 61)));
        assertFalse(Utils.isNowBooking(in(Calendar.DAY_OF_MONTH, 1)));
        assertFalse(Utils.isNowBooking(in(Calendar.MINUTE, 24 * 60 + 10)));
    }

    @Test
    public void pickupOutsideZonesRecordsNoZoneAndBookNeedsPickup() {
        HomeActivity a = BookingJobsTest.home();
        shadowOf(a).clickMenuItem(R.id.action_book);
        assertEquals(a.getString(R.string.set_pickup_first_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        BookingJobsTest.setPickup(a, 1, MARINA, "Marina Walk, Dubai");
        assertEquals(0, HomeActivity.selPickUpZoneUno);
        assertEquals("Marina Walk, Dubai", HomeActivity.selPickupLmk);
    }

    @Test
    public void freeVehicleLabelSaysNoneOrCountsMany() {
        HomeActivity a = BookingJobsTest.home();
        BookingJobsTest.moveTo(a, BookingJobsTest.DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        waitFor(() -> BookingJobsTest.text(a, R.id.vehicleGroup).equals("2 Sedan's"));
        BookingJobsTest.moveTo(a, MARINA, null);
        waitFor(() -> BookingJobsTest.text(a, R.id.vehicleGroup).equals("No Sedan's"));
    }
}

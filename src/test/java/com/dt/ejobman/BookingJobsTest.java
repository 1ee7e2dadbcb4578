package com.dt.ejobman;

import static com.dt.ejobman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dt.ejobman.fragments.DropMapChooserFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.DeviceGeocoder.class)
public class BookingJobsTest {
    static final LatLng DOWNTOWN = new LatLng(25.2048, 55.2708), AIRPORT = new LatLng(25.2532, 55.3657);
    BookingServer server;
    LocationManager lm;

    @Before
    public void setUp() {
        HomeActivity.selPickUpLatLng = HomeActivity.selDropOffLatLng = null;
        server = TestSupport.server();
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static HomeActivity home() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, TestSupport.signInDemo()).setup().get();
        waitFor(() -> view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        return a;
    }

    static Fragment top(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    static View view(FragmentActivity a, int id) {
        return top(a).getView().findViewById(id);
    }

    static String text(FragmentActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static GoogleMap map(FragmentActivity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) top(a).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /** The device's geocoder: answers every reverse lookup with the address last given. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return answer;
        }
    }

    static void geocodes(String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        DeviceGeocoder.answer = line == null ? Collections.emptyList() : Collections.singletonList(address);
    }

    static void moveTo(FragmentActivity a, LatLng to, String address) {
        geocodes(address);
        map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(to, 17));
        String expected = address != null ? address : String.format("%.2f,%.2f", to.latitude, to.longitude);
        waitFor(() -> text(a, R.id.subtitle).equals(expected) && view(a, R.id.pickUpBtnView).isEnabled());
    }

    static void pick(FragmentActivity a, int listId, String label) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
        ListView list = (ListView) d.getDialog().findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void sideMenuOpensScreensAndLogOutReturnsToSignIn() {
        HomeActivity a = home();
        ListView menu = (ListView) a.findViewById(R.id.menuList);
        Class<?>[] screens = {ProfileActivity.class, UpcomingRideActivity.class, PaymentActivity.class,
                PreferenceActivity.class, LoginActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertTrue(a.isFinishing());
        assertFalse(App.isLoggedIn());
    }

    @Test
    public void gpsOffShowsSettingsDialogAndMapStartsOverDubai() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity a = home();
        assertEquals(a.getString(R.string.disabled_gps_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor(() -> HomeActivity.dubaiLatlng.equals(map(a).getCameraPosition().target));
        assertEquals("Dubai, United Arab Emirates", text(a, R.id.subtitle));
    }

    @Test
    public void firstFixMovesMapToUserAndDeviceIsRegistered() {
        HomeActivity a = home();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.21);
        fix.setLongitude(55.28);
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> new LatLng(25.21, 55.28).equals(map(a).getCameraPosition().target));
        waitFor(() -> server.devices().size() == 1);
        assertEquals(App.getmPrefs().getString("registration_id", "-"), server.devices().get(0).get("devREGID"));
    }

    @Test
    public void movingMapShowsAddressOrCoordinates() {
        HomeActivity a = home();
        moveTo(a, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        moveTo(a, AIRPORT, null);
    }
}

/*
 * Robolectric tests for the booking flow. It starts on HomeActivity's map, where the user sets
 * pickup and drop-off using nearby places, place search and the order-type and vehicle dialogs,
 * and ends in ConfirmationActivity submitting the order to the stub booking service. The static
 * helpers build on each other: home() opens a signed-in home screen and keeps its controller for
 * comeBack(), moveTo() moves the map and waits for the reverse-geocoded title, and setPickup(),
 * dropOff() and confirmation() carry a booking forward one step at a time. HomeActivity keeps its
 * choices in static fields that outlive each activity, so setUp clears the pickup and drop-off
 * first. The DeviceGeocoder shadow supplies whatever address a test sets up.
 */
package com.dt.ejobman;

import static com.dt.ejobman.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dt.ejobman.fragments.DropMapChooserFragment;
import com.dt.ejobman.models.AutoCompletePlaceModel;
import com.dt.ejobman.models.NearbyPlace;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.ion.Ion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.text.SimpleDateFormat;

import stubserver.BookingServer;

/**
 * The Config line installs DeviceGeocoder for every test in this class, so all reverse lookups on
 * the map return the address last set by geocodes().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.DeviceGeocoder.class)
public class BookingJobsTest {
    /**
     * AIRPORT is also where the stub's single "airport" search suggestion lies, which searchPick
     * relies on when it waits for the camera.
     */
    static final LatLng DOWNTOWN = new LatLng(25.2048, 55.2708), AIRPORT = new LatLng(25.2532, 55.3657);
    BookingServer server;
    LocationManager lm;

    @Before
    public void setUp() {
        // Pickup and drop-off live in static HomeActivity fields, so without this reset a test
        // would start with the previous test's choices.
        HomeActivity.selPickUpLatLng = HomeActivity.selDropOffLatLng = null;
        server = TestSupport.server();
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on by default so the home screen opens without the disabled-GPS dialog; the GPS
        // test turns it off again before opening the screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Holds only the most recent home screen built by home(); comeBack pauses and resumes this
     * controller, so it must belong to the same activity passed in.
     */
    static ActivityController<HomeActivity> homeScreen;

    /**
     * The pickup button becomes visible only once the home screen has finished loading, so tests
     * can use the map as soon as this returns.
     */
    static HomeActivity home() {
        homeScreen = Robolectric.buildActivity(HomeActivity.class, TestSupport.signInDemo()).setup();
        HomeActivity a = homeScreen.get();
        waitFor(() -> view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        return a;
    }

    static Fragment top(FragmentActivity a) {
        // The home screen swaps fragments in homeContainer (for example to
        // DropMapChooserFragment), so every view lookup goes through the fragment showing now.
        return a.getSupportFragmentManager().findFragmentById(R.id.homeContainer);
    }

    static View view(FragmentActivity a, int id) {
        return top(a).getView().findViewById(id);
    }

    static String text(FragmentActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static GoogleMap map(FragmentActivity a) {
        // getMapAsync hands the map to a callback; the one-element array lets the lambda store it,
        // and the wait blocks until the callback has run.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) top(a).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /**
     * The device's geocoder: answers every reverse lookup with the address last given, once hold
     * lets it.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * An empty answer makes the screen fall back to showing coordinates.
         */
        static List<Address> answer = Collections.emptyList();
        /**
         * A latch count of zero lets every lookup through at once; a latch with a higher count
         * keeps lookups waiting until it is counted down.
         */
        static CountDownLatch hold = new CountDownLatch(0);

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
            hold.await();
            return answer;
        }
    }

    static void geocodes(String line) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        // A null line gives no address at all, which is how moveTo tests the coordinate fallback.
        DeviceGeocoder.answer = line == null ? Collections.emptyList() : Collections.singletonList(address);
    }

    static void moveTo(FragmentActivity a, LatLng to, String address) {
        geocodes(address);
        map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(to, 17));
        // Without an address, the title is expected to show the coordinates to two decimals, so
        // AIRPORT shows "25.25,55.37".
        String expected = address != null ? address : String.format("%.2f,%.2f", to.latitude, to.longitude);
        // The wait also requires the pickup button to be enabled, so the screen has finished with
        // the new position before the caller acts.
        waitFor(() -> text(a, R.id.subtitle).equals(expected) && view(a, R.id.pickUpBtnView).isEnabled());
    }

    /** The home screen pauses for another screen and resumes with that screen's result. */
    static void comeBack(HomeActivity a, Intent request, int resultCode, Intent result) {
        // Pausing first, then delivering the result and resuming, gives the activity the same
        // order as when a real screen returns: the result arrives before onResume.
        homeScreen.pause();
        shadowOf(a).receiveResult(request, resultCode, result);
        homeScreen.resume();
    }

    static void click(ListView list, int i) {
        // The row view is built straight from the adapter, and the position also serves as the row
        // id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static void pick(FragmentActivity a, View opener, int row) {
        opener.performClick();
        // Each choice dialog here is added under the tag "", so this waits for it to appear,
        // clicks a row of its list, and waits until it is gone again. That keeps consecutive picks
        // from overlapping.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("") != null);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
        // The same list id serves every choice dialog in these tests: order type, vehicle group,
        // payment type, card and time.
        click((ListView) d.getDialog().findViewById(R.id.orderTypeListView), row);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("") == null);
    }

    static void setPickup(HomeActivity a, int orderTypeRow) {
        setPickup(a, orderTypeRow, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
    }

    static void setPickup(HomeActivity a, int orderTypeRow, LatLng at, String address) {
        pick(a, view(a, R.id.orderTypeView), orderTypeRow);
        moveTo(a, at, address);
        // The vehicle-group label is enabled only once the screen has finished with the new
        // position, and only then is the pickup button clicked.
        waitFor(() -> view(a, R.id.vehicleGroup).isEnabled());
        view(a, R.id.pickUpBtnView).performClick();
        waitFor(() -> HomeActivity.selPickUpLatLng != null);
    }

    static Intent dropOff(HomeActivity a) {
        // Order-type row 1 is Zone Transfer (OrderTypeUno 2), which needs a drop-off, so setting
        // the pickup opens the drop-off map.
        setPickup(a, 1);
        waitFor(() -> top(a) instanceof DropMapChooserFragment && view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        moveTo(a, AIRPORT, "Airport Rd, Dubai");
        view(a, R.id.pickUpBtnView).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out once.
        return shadowOf(a).getNextStartedActivity();
    }

    static ConfirmationActivity confirmation(Intent i) {
        return Robolectric.buildActivity(ConfirmationActivity.class, i).setup().get();
    }

    static String shown(Activity c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /**
     * Menu rows 0 to 4 open the five screens in the order listed; the last row returns to sign-in,
     * logs out and finishes the home screen.
     */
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
        // With no GPS fix, the map starts on HomeActivity.dubaiLatlng and the title shows the
        // fixed city text.
        waitFor(() -> HomeActivity.dubaiLatlng.equals(map(a).getCameraPosition().target));
        assertEquals("Dubai, United Arab Emirates", text(a, R.id.subtitle));
    }

    @Test
    public void firstFixMovesMapToUserAndDeviceIsRegistered() {
        HomeActivity a = home();
        RideJobsTest.fix(25.21, 55.28);
        waitFor(() -> new LatLng(25.21, 55.28).equals(map(a).getCameraPosition().target));
        waitFor(() -> server.devices().size() == 1);
        // The "-" default differs from any stored id, so the check fails if no registration id was
        // saved.
        assertEquals(App.getmPrefs().getString("registration_id", "-"), server.devices().get(0).get("devREGID"));
    }

    @Test
    public void movingMapShowsAddressOrCoordinates() {
        HomeActivity a = home();
        moveTo(a, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        // A null address makes moveTo expect the coordinate text "25.25,55.37" as the title.
        moveTo(a, AIRPORT, null);
    }

    static List<String> nearbyPick(HomeActivity a, int row) {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view(a, R.id.sliding_layout);
        // The nearby list lives in the sliding panel, which is anchored so that it opens.
        panel.setPanelState(PanelState.ANCHORED);
        ListView list = (ListView) view(a, R.id.nearByListView);
        waitFor(() -> {
            // Each poll advances the looper 20 ms and calls computeScroll to step the panel's
            // slide. It counts the list as ready only when it has more than one row and every
            // row's shown distance matches the distance from the current camera target, so rows
            // left over from an earlier position are not taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
            return list.getCount() > 1 && distancesFrom(list, map(a).getCameraPosition().target);
        });
        List<String> names = new ArrayList<>();
        // The names are read before the click, because the click moves the map and may reload the
        // list.
        for (int i = 0; i < list.getCount(); i++) names.add(((NearbyPlace) list.getItemAtPosition(i)).name);
        click(list, row);
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    static boolean distancesFrom(ListView list, LatLng centre) {
        for (int i = 0; i < list.getCount(); i++) {
            TextView shown = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nearByLocDiffMtr);
            // Each row's distance text is rebuilt from the view the adapter gives back and
            // compared with NearbyPlace.getDistanceDiff from the given centre.
            if (!((NearbyPlace) list.getItemAtPosition(i)).getDistanceDiff(centre).equals(shown.getText().toString())) return false;
        }
        return true;
    }

    static String searchPick(HomeActivity a, String typed) {
        view(a, R.id.searchLocation).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        // The search screen is built from the intent home started, so it sees the same request
        // extras.
        PlaceSearchActivity search = Robolectric.buildActivity(PlaceSearchActivity.class, request).setup().get();
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.placeSearch);
        field.setText(typed);
        waitFor(() -> field.getAdapter().getCount() == 1);
        String desc = ((AutoCompletePlaceModel) field.getAdapter().getItem(0)).placeDesc;
        // The item-click listener is called directly with null views, which is enough to choose
        // suggestion 0.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(search::isFinishing);
        // The search screen's result is handed back to home as if it were returning from that
        // screen.
        comeBack(a, request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> AIRPORT.equals(map(a).getCameraPosition().target));
        return desc;
    }

    @Test
    public void nearbyPanelListsFavouritesFirstThenServicePlacesAndPickMovesMap() {
        HomeActivity a = home();
        moveTo(a, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        assertEquals(Arrays.asList("Home", "Burj Khalifa", "The Dubai Mall", "World Trade Centre", "Museum of the Future"),
                nearbyPick(a, 3));
        waitFor(() -> new LatLng(25.2173, 55.2829).equals(map(a).getCameraPosition().target));
        assertEquals("World Trade Centre Sheikh Zayed Rd, Dubai", text(a, R.id.subtitle));
        // After the map moves to World Trade Centre, it shows second in the new list, right after
        // Home.
        assertEquals("World Trade Centre", nearbyPick(a, 0).get(1));
    }

    @Test
    public void searchSuggestionsComeFromServiceAndPickMovesMapAndTakesItsZone() {
        HomeActivity a = home();
        // Order-type row 0 books a City Taxi, so the pickup stays on the home map. The search then
        // replaces the pickup with the chosen place and its zone 12.
        setPickup(a, 0);
        String desc = searchPick(a, "airport");
        assertEquals(desc, text(a, R.id.subtitle));
        assertEquals(AIRPORT, HomeActivity.selPickUpLatLng);
        waitFor(() -> HomeActivity.selPickUpZoneUno == 12);
        shadowOf(a).clickMenuItem(R.id.action_book);
        assertEquals(12, shadowOf(a).getNextStartedActivity().getIntExtra("PickZoneUno", 0));
    }

    @Test
    public void dropOffMapOffersNearbyAndSearchAndSetsDropOff() {
        HomeActivity a = home();
        setPickup(a, 1);
        waitFor(() -> top(a) instanceof DropMapChooserFragment && view(a, R.id.pickUpBtnView).getVisibility() == View.VISIBLE);
        moveTo(a, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        // On the drop-off map, row 0 is still the favourite Home and row 1 is Burj Khalifa.
        assertEquals("Home", nearbyPick(a, 1).get(0));
        waitFor(() -> new LatLng(25.1972, 55.2744).equals(map(a).getCameraPosition().target));
        assertEquals("Burj Khalifa 1 Sheikh Mohammed bin Rashid Blvd, Dubai", text(a, R.id.subtitle));
        String desc = searchPick(a, "airport");
        assertEquals(desc, text(a, R.id.subtitle));
        view(a, R.id.pickUpBtnView).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(desc, next.getStringExtra("DropLmk"));
        assertEquals(12, next.getIntExtra("DropZoneUno", 0));
        // OrderTypeUno 2 is the Zone Transfer chosen with row 1 in setPickup.
        assertEquals(2, next.getIntExtra("OrderTypeUno", 0));
    }

    /**
     * Row 1 of each dialog gives Zone Transfer and vehicle group 2. The label shows the free count
     * with the group name, "1 Van", and a search keeps both choices. Coming back from Preferences
     * (menu row 3) resets them to City Taxi and group 1, and the label becomes "No Sedan's" when
     * no sedans are free.
     */
    @Test
    public void dialogsChangeOrderTypeAndVehicleGroupAndLabelCountsFreeVehicles() {
        HomeActivity a = home();
        moveTo(a, DOWNTOWN, "Sheikh Zayed Rd, Dubai");
        pick(a, view(a, R.id.orderTypeView), 1);
        assertEquals(2, HomeActivity.selOrderType.OrderTypeUno);
        assertEquals("Zone Transfer", text(a, R.id.orderType));
        pick(a, view(a, R.id.vehicleGroupView), 1);
        assertEquals(2, HomeActivity.selVehicleGroup.VehicleGroupUno);
        waitFor(() -> text(a, R.id.vehicleGroup).equals("1 Van"));
        searchPick(a, "airport");
        assertEquals("Zone Transfer", text(a, R.id.orderType));
        assertEquals(2, HomeActivity.selVehicleGroup.VehicleGroupUno);
        waitFor(() -> text(a, R.id.vehicleGroup).equals("1 Van"));
        // Van counts still on their way would land under the group Settings brings back.
        waitFor(() -> Ion.getDefault(a).getPendingRequestCount(a) == 0);

        ListView menu = (ListView) a.findViewById(R.id.menuList);
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        comeBack(a, shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("City Taxi", text(a, R.id.orderType));
        assertEquals(1, HomeActivity.selVehicleGroup.VehicleGroupUno);
        waitFor(() -> text(a, R.id.vehicleGroup).equals("No Sedan's"));
    }

    @Test
    public void setPickupRecordsZoneAndLandmarkAndZoneTypeGoesToDropOffMap() {
        HomeActivity a = home();
        setPickup(a, 1);
        // The stub places DOWNTOWN in zone 11.
        assertEquals(11, HomeActivity.selPickUpZoneUno);
        assertEquals("Sheikh Zayed Rd, Dubai", HomeActivity.selPickupLmk);
        waitFor(() -> top(a) instanceof DropMapChooserFragment);
    }

    @Test
    public void bookMenuTakesCityTaxiToConfirmation() {
        HomeActivity a = home();
        setPickup(a, 0);
        shadowOf(a).clickMenuItem(R.id.action_book);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sheikh Zayed Rd, Dubai", next.getStringExtra("PickLmk"));
        assertEquals(11, next.getIntExtra("PickZoneUno", 0));
        // The default of true means the assertion passes only if the intent sets
        // isDropOffAvailable to false.
        assertFalse(next.getBooleanExtra("isDropOffAvailable", true));
    }

    @Test
    public void setDropOffAsksZoneAndOpensConfirmationWithDropOff() {
        Intent next = dropOff(home());
        assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Airport Rd, Dubai", next.getStringExtra("DropLmk"));
        assertEquals(12, next.getIntExtra("DropZoneUno", 0));
        // A delta of 0 requires the exact latitude to arrive in the intent.
        assertEquals(AIRPORT.latitude, next.getDoubleExtra("DropLat", 0), 0);
    }

    @Test
    public void confirmationShowsChoicesAndChangesPaymentCardAndTime() {
        ConfirmationActivity c = confirmation(dropOff(home()));
        assertEquals("Sheikh Zayed Rd, Dubai", shown(c, R.id.confirmPickup));
        assertEquals("Airport Rd, Dubai", shown(c, R.id.confirmDropOff));
        assertEquals("Zone Transfer", shown(c, R.id.confirmOrderType));
        assertEquals("Sedan", shown(c, R.id.confirmVehicleGroup));
        assertEquals("Cash", shown(c, R.id.confirmPaymentType));
        // Only the last four digits of the card number are checked.
        assertTrue(shown(c, R.id.confirmCard).endsWith("1111"));
        String now = shown(c, R.id.confirmTime);
        pick(c, c.findViewById(R.id.confirmPaymentType), 1);
        assertEquals("Credit Card", shown(c, R.id.confirmPaymentType));
        pick(c, c.findViewById(R.id.confirmCard), 1);
        // Card row 1 opens the add-card screen instead of choosing a saved card.
        assertEquals(AddCreditCardctivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday is refused with a toast and the shown time stays as it was. Adding 2 days then
        // gives tomorrow, which is accepted.
        chooseDate(c, day);
        waitFor(() -> c.getString(R.string.invalid_date_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(now, shown(c, R.id.confirmTime));
        day.add(Calendar.DAY_OF_MONTH, 2);
        chooseDate(c, day);
        pick(c, c.findViewById(R.id.confirmTime), 1);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(10, 30);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen day and time are shown as "yyyy-MM-dd HH:mm:ss", so 10:30 on that day ends in
        // " 10:30:00".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 10:30:00", shown(c, R.id.confirmTime));
    }

    static void chooseDate(ConfirmationActivity c, Calendar day) {
        // Row 0 of the time dialog opens the date picker; row 1 opens the time picker.
        pick(c, c.findViewById(R.id.confirmTime), 0);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the date handler finish before the caller checks the toast or
        // the shown time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookNowIsStoredAndWaitsForDriver() {
        HomeActivity a = home();
        setPickup(a, 0);
        shadowOf(a).clickMenuItem(R.id.action_book);
        ConfirmationActivity c = confirmation(shadowOf(a).getNextStartedActivity());
        c.findViewById(R.id.btnBook).performClick();
        waitFor(() -> c.findViewById(R.id.confirmStatus).getVisibility() == View.VISIBLE);
        assertEquals(c.getString(R.string.waiting_for_driver_msg), shown(c, R.id.confirmStatus));
        assertEquals(1, server.orders().size());
        assertEquals("Sheikh Zayed Rd, Dubai", server.orders().get(0).get("PickupLandmark").getAsString());
        assertTrue(server.orders().get(0).get("IsNowBooking").getAsBoolean());
    }

    @Test
    public void bookLaterToastsAndReturnsHomeAndRefusalToastsServiceText() {
        HomeActivity a = home();
        Intent request = dropOff(a);
        ConfirmationActivity c = confirmation(request);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        chooseDate(c, day);
        c.findViewById(R.id.btnBook).performClick();
        TestSupport.waitForToast(c.getString(R.string.booking_confirmed_msg));
        assertTrue(c.isFinishing());
        assertFalse(server.orders().get(0).get("IsNowBooking").getAsBoolean());
        comeBack(a, request, shadowOf(c).getResultCode(), null);
        assertEquals(null, HomeActivity.selPickUpLatLng);
        assertEquals(2, HomeActivity.selOrderType.OrderTypeUno);

        // Setting the drop-off zone to 11, the same zone as the pickup, makes the service refuse
        // the booking. Its message is shown as a toast and the order count stays at 1.
        request.putExtra("DropZoneUno", 11);
        ConfirmationActivity refused = confirmation(request);
        refused.findViewById(R.id.btnBook).performClick();
        TestSupport.waitForToast("Pickup and drop-off must be in different zones");
        assertEquals(1, server.orders().size());
    }
}

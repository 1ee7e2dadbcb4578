/*
 * Lets the user choose a drop-off point by panning a Google map, where the camera centre is the
 * chosen spot. Each camera move goes through onCameraChange, which disables the confirm button and
 * starts a reverse-geocode task; locUpdater catches the "reverse_geocode" broadcast, fills the
 * subtitle and re-enables the button. A sliding panel lists favourite locations followed by nearby
 * places fetched with Ion while the panel is anchored or expanded. Confirming runs findZone, which
 * asks the server for a zone, writes the point, landmark text and zone into static HomeActivity
 * fields and then shows HomeActivity's confirmation window; onDestroy clears those fields. Code
 * that uses mMap relies on onMapReady having set it.
 */
package com.dt.ejobman.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.dt.ejobman.App;
import com.dt.ejobman.HomeActivity;
import com.dt.ejobman.PlaceSearchActivity;
import com.dt.ejobman.R;
import com.dt.ejobman.adapters.NearByPlaceAdapter;
import com.dt.ejobman.models.GeneralClass;
import com.dt.ejobman.models.NearbyPlace;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.GetAddress;
import com.dt.ejobman.utils.MapType;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * One instance acts as the camera listener, the panel listener and the map-ready callback, so all
 * three events reach the same shared fields.
 */
public class DropMapChooserFragment extends Fragment implements
        GoogleMap.OnCameraChangeListener, PanelSlideListener, OnMapReadyCallback {
    public static final String TAG = DropMapChooserFragment.class.getName();
    Future<JsonObject> mFutureNearByPlaces;
    /**
     * Backing list shared with nearByPlaceAdapter: favourites first, then nearby results.
     * getNearByPlaces clears and refills it in place, so the adapter sees the new rows after
     * notifyDataSetChanged.
     */
    List<NearbyPlace> places = new ArrayList<NearbyPlace>();
    GoogleMap mMap;
    /**
     * The latest reverse-geocode task; onCameraChange checks its status to decide whether a small
     * move should wait for it.
     */
    AsyncTask<LatLng, Void, String> mGetAddress;
    /**
     * Static, so every instance shares it and the last getInstance call wins; setupBasedOnMapType
     * reads it to pick the labels.
     */
    public static MapType mMapType;
    /**
     * Once true, later location broadcasts no longer move the camera, so the user's panning is not
     * overridden.
     */
    boolean isStartingLocUpdated = false;
    /**
     * Camera target from the last onCameraChange, or the last fix from showCurLocationInMap; the
     * centre for the nearby search and for sorting.
     */
    LatLng curLatLng;
    ImageView searchLocation;
    View view;
    private SupportMapFragment googleMapFragment;

    TypeFacedTextView pickupLocTitle, pickupLocSTitle;

    NearByPlaceAdapter nearByPlaceAdapter;
    Utils mUtils;
    View pickupBtnView, myLocView;
    /**
     * Handles two broadcast actions: a location fix, which only centres the map the first time,
     * and a reverse-geocode answer, which fills the subtitle.
     */
    BroadcastReceiver locUpdater = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if (mIntent.getAction().contentEquals("Location_receiver")) {

                if (!isStartingLocUpdated) {

                    // Zoom 17 is the level every camera move in this class uses.
                    showLocInMap(new LatLng(App.getCurLocation().getLatitude(),
                            App.getCurLocation().getLongitude()), 17);
                    isStartingLocUpdated = true;
                }
            } else if (mIntent.getAction().contentEquals("reverse_geocode")) {
                String result = mIntent.getStringExtra("ReverseGeoCodeAddress");
                // "N/A" means no address was found, so the title falls back to coordinates rounded
                // to two places, e.g. 12.97123, 77.59456 shows "12.97,77.59".
                if (result.contentEquals("N/A"))
                    pickupLocSTitle.setText(String.format("%.2f", curLatLng.latitude) + ","
                            + String.format("%.2f", curLatLng.longitude));
                else
                    pickupLocSTitle.setText(result);
                // Both branches re-enable the confirm button that onCameraChange greyed out while
                // the lookup ran.
                pickupBtnView.setAlpha(1.0f);
                pickupBtnView.setEnabled(true);
            }
        }
    };
    /**
     * One-shot flag: set false just before a camera move whose title is already known (list pick,
     * search result, restored point), so onCameraChange skips the lookup for that move and sets it
     * back to true.
     */
    private static boolean shouldFetchAddress = true;
    SlidingUpPanelLayout mNearBySlidePanel;
    ListView nearByList;
    TypeFacedTextView vehicleGroup;
    /**
     * Baseline for the 3-meter test in onCameraChange. While it is null the next move skips the
     * test and is handled as a large one; findZone sets it to null for that reason.
     */
    LatLng prevCurLatLng;

    CircularProgressBar nearbyProgressBar;
    /**
     * Set once opening the panel has fetched places for the current spot; each large camera move
     * clears it so the next anchor or expand fetches again.
     */
    boolean onCameraChangeFetchedNearbyPlaces = false;
    TypeFacedTextView orderType;
    TypeFacedTextView nearByListTitle;

    /**
     * Stores the type in the static field before the fragment exists; the new instance is given no
     * arguments of its own.
     */
    public static DropMapChooserFragment getInstance(MapType type) {
        mMapType = type;
        return new DropMapChooserFragment();
    }

    public DropMapChooserFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used later to turn the numbers returned by the dialogs into order type and vehicle group
        // objects.
        mUtils = new Utils(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dropmapchooser, container, false);

        // Nesting the map in the child fragment manager ties its lifetime to this fragment; the
        // map itself arrives later in onMapReady.
        googleMapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // Add the map fragment to the 'map' container
        fragmentTransaction.add(R.id.map, googleMapFragment);
        fragmentTransaction.commit();

        // Until the callback fires, mMap stays null.
        googleMapFragment.getMapAsync(this);

        pickupLocTitle = (TypeFacedTextView) view.findViewById(R.id.title);
        pickupLocSTitle = (TypeFacedTextView) view.findViewById(R.id.subtitle);
        orderType = (TypeFacedTextView) view.findViewById(R.id.orderType);
        vehicleGroup = (TypeFacedTextView) view.findViewById(R.id.vehicleGroup);
        nearByListTitle = (TypeFacedTextView) view.findViewById(R.id.nearbyheadTitle);

        // Casts the host to HomeActivity, so this fragment must be hosted by HomeActivity.
        Utils.setSpannableTitle(getActivity(), ((HomeActivity) getActivity())
                .getSupportActionBar(), null, getString(R.string.dropoff_loc_title_label));

        // Reset so the first camera move after the view is rebuilt looks up its address.
        shouldFetchAddress = true;
        myLocView = view.findViewById(R.id.myLocView);
        searchLocation = (ImageView) view.findViewById(R.id.searchLocation);
        pickupBtnView = view.findViewById(R.id.pickUpBtnView);
        pickupBtnView.setEnabled(true);
        mNearBySlidePanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        mNearBySlidePanel.setPanelSlideListener(this);
        mNearBySlidePanel.setDragView(view.findViewById(R.id.dragView));
        nearByList = (ListView) view.findViewById(R.id.nearByListView);

        // Hidden until onMapReady shows it, so nothing can be confirmed before the map exists.
        pickupBtnView.setVisibility(View.GONE);

        nearbyProgressBar = (CircularProgressBar) view.findViewById(R.id.nearByProgressbar);
        // The first fix centres the map only when it opens without a stored position to start at.
        isStartingLocUpdated = App.getLastLat() != 0 && App.getLastLon() != 0;
        pickupBtnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // findZone reads the camera target itself rather than curLatLng.
                findZone();
            }
        });

        searchLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen place returns through onActivityResult under
                // REQUEST_CODE_PLACE_SEARCH.
                startActivityForResult(new Intent(getActivity(),
                        PlaceSearchActivity.class).putExtra(
                        "MapType", MapType.DROPOFF), Constants.REQUEST_CODE_PLACE_SEARCH);
            }
        });

        view.findViewById(R.id.orderTypeView).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The target fragment and request code route the dialog's choice back into
                // onActivityResult.
                OrderTypeDialogFragment orderTypeDialogFragment = OrderTypeDialogFragment.getInstance(HomeActivity.selOrderType.OrderTypeUno);
                orderTypeDialogFragment.setTargetFragment(DropMapChooserFragment.this, Constants.REQUEST_CODE_ORDER_TYPE);
                orderTypeDialogFragment.show(getActivity().getSupportFragmentManager(), "");
            }
        });

        view.findViewById(R.id.vehicleGroupView).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Passes the current vehicle group's number; the choice returns through
                // onActivityResult under REQUEST_CODE_VEHICLE_GROUP_TYPE.
                VehicleGroupDialogFragment vehicleGroupDialogFragment = VehicleGroupDialogFragment.getInstance(HomeActivity.selVehicleGroup.VehicleGroupUno);
                vehicleGroupDialogFragment.setTargetFragment(DropMapChooserFragment.this, Constants.REQUEST_CODE_VEHICLE_GROUP_TYPE);
                vehicleGroupDialogFragment.show(getActivity().getSupportFragmentManager(), "");
            }
        });

        view.findViewById(R.id.trafficView).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Before the map is ready this button does nothing.
                if (mMap != null)
                    mMap.setTrafficEnabled(!mMap.isTrafficEnabled());
            }
        });

        nearByList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Collapses the panel so the map is visible for the move that follows.
                mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);
                NearbyPlace place = (NearbyPlace) parent.getItemAtPosition(position);
                String placedesc = place.name + " " + place.vicinity;
                double lat = place.latitude;
                double lon = place.longitude;

                // The title is set from the list row before the move, and shouldFetchAddress is
                // cleared so onCameraChange keeps this text instead of geocoding.
                pickupLocSTitle.setText(placedesc);

                shouldFetchAddress = false;
                showLocInMap(new LatLng(lat, lon), 17);
            }
        });

        // Fills the list from favourites first, then sets the labels for the current map type.
        populateFavLocInNearByPlace();
        setupBasedOnMapType();
        return view;
    }

    /**
     * Called from onMapReady after mMap is assigned; it registers this fragment for camera changes
     * and hooks up the my-location button.
     */
    private void setUpMap() {
        if (mMap == null) {
            App.Toast(getActivity(), getString(R.string.unsupported_map_toast));
            getActivity().finish();
        }

        mMap.setOnCameraChangeListener(this);
        mMap.setBuildingsEnabled(true);
        // May ask for a permission, and the answer arrives in onRequestPermissionsResult.
        enableMyLocation();
        mMap.getUiSettings().setZoomControlsEnabled(false);
        myLocView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-arms the lookup so going back to the user's position shows a fresh address
                // even after a list or search pick.
                shouldFetchAddress = true;

                showCurLocationInMap();

            }
        });
    }

    private void enableMyLocation() {
        // Asks only when neither fine nor coarse access is granted, and asks for fine only; either
        // grant is enough to enable the layer.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
        } else {
            mMap.setMyLocationEnabled(true);
        }
    }

    public void populateFavLocInNearByPlace() {
        // The favourites go into the list once, when the adapter is made. A rebuilt view gets the
        // same adapter. curLatLng may still be null here.
        if (nearByPlaceAdapter == null) {
            places.addAll(App.getFavLocations());
            nearByPlaceAdapter = new NearByPlaceAdapter(getActivity(), curLatLng,
                    0, places);
        }
        // Set on every call because a rebuilt view has a new ListView.
        nearByList.setAdapter(nearByPlaceAdapter);
        nearByList.setVisibility(View.VISIBLE);
    }

    public void setupBasedOnMapType() {

        // Chooses the title and list heading by map type; any other value leaves the layout's own
        // text.
        if (mMapType == MapType.PICKUP) {
            pickupLocTitle.setText(getString(R.string.set_pickup_loc_label));
            nearByListTitle.setText(getString(R.string.nearby_place_pickup_label));

        } else if (mMapType == MapType.DROPOFF) {
            pickupLocTitle.setText(getString(R.string.set_dropoff_loc_label));
            nearByListTitle.setText(getString(R.string.nearby_place_dropoff_label));

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each branch needs RESULT_OK, so a cancelled screen or dialog changes nothing.
        if (requestCode == Constants.REQUEST_CODE_PLACE_SEARCH
                && resultCode == Activity.RESULT_OK) {
            String placedesc = data.getExtras().getString("placedesc");
            shouldFetchAddress = false;
            double lat = data.getExtras().getDouble("lat");
            double lon = data.getExtras().getDouble("lon");
            // The chosen point and text go into HomeActivity's fields at once; onMapReady restores
            // from these if the map is created again.
            HomeActivity.selDropOffLatLng = new LatLng(lat, lon);
            HomeActivity.selDropOffLmk = placedesc;

            pickupLocSTitle.setText(placedesc);
            shouldFetchAddress = false;
            showLocInMap(new LatLng(lat, lon), 17);
        } else if (requestCode == Constants.REQUEST_CODE_ORDER_TYPE && resultCode == Activity.RESULT_OK) {
            orderType.setText(data.getExtras().getString("OrderTypeName"));
            // The label comes from the dialog's extras, while the number is mapped through Utils
            // to the object stored in HomeActivity.
            int orderTypeUno = data.getExtras().getInt("OrderTypeUno");

            HomeActivity.selOrderType = mUtils.getChosenOrderType(orderTypeUno);

        } else if (requestCode == Constants.REQUEST_CODE_VEHICLE_GROUP_TYPE && resultCode == Activity.RESULT_OK) {
            vehicleGroup.setText(data.getExtras().getString("VehicleGroupName"));
            int vGuno = data.getExtras().getInt("VehicleGroupUno");
            HomeActivity.selVehicleGroup = mUtils.getChosenVehicleGroup(vGuno);
        }
    }

    public void populateDefFromSettings() {
        // Any exception, such as when no vehicle group or order type has been chosen yet and the
        // field is null, leaves both labels as they are.
        try {
            vehicleGroup.setText(HomeActivity.selVehicleGroup.VehicleGroupName);
            orderType.setText(HomeActivity.selOrderType.OrderTypeName);

        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() != null) {
            // The same receiver object is registered for both actions.
            getActivity().registerReceiver(locUpdater,
                    new IntentFilter("Location_receiver"));
            getActivity().registerReceiver(locUpdater,
                    new IntentFilter("reverse_geocode"));
        }

        // Refreshes the labels on each resume, so choices made on other screens appear here.
        populateDefFromSettings();

        setupBasedOnMapType();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregistering here pairs with the registration in onResume, so broadcasts are handled
        // only while the fragment is resumed.
        if (getActivity() != null)
            getActivity().unregisterReceiver(locUpdater);
    }

    public void showLocInMap(LatLng currLoc, int zoomlevel) {

        // An instant camera move that still triggers onCameraChange, which decides whether to look
        // up the address.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLoc, zoomlevel));
    }

    private void showCurLocationInMap() {

        // Zero in both coordinates is treated as "no stored fix", so a point on the equator and
        // prime meridian at once is ignored.
        if (App.getLastLat() != 0 && App.getLastLon() != 0) {

            curLatLng = new LatLng(App.getLastLat(), App.getLastLon());
            showLocInMap(new LatLng(App.getLastLat(), App.getLastLon()), 17);
        }

    }

    public boolean isPanelAnchoredOrExpanded() {
        // False before the view, and so the panel, has been created.
        return mNearBySlidePanel != null
                && (mNearBySlidePanel.getPanelState() == PanelState.EXPANDED
                || mNearBySlidePanel.getPanelState() == PanelState.ANCHORED);
    }

    /**
     * Collapses only an open panel; it can be called from outside this fragment.
     */
    public void hidePanel() {
        if (mNearBySlidePanel != null && isPanelAnchoredOrExpanded()) {
            mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);
        }
    }

    /**
     * Runs after every camera move, including the ones showLocInMap makes itself. A move of 3
     * meters or more cancels any pending reverse-geocode task, so an address for an older position
     * cannot land after the newer one. A smaller nudge leaves a pending lookup to finish.
     */
    @Override
    public void onCameraChange(CameraPosition camPos) {
        // Reads the target from the map, which matches camPos, and keeps it for later nearby
        // searches.
        curLatLng = mMap.getCameraPosition().target;
        // A zero in either coordinate means no usable position, so nothing happens.
        if (curLatLng.latitude != 0 && curLatLng.longitude != 0) {
            if (prevCurLatLng != null) {
                float[] result = new float[3];
                // result[0] gets the distance in metres; e.g. 12.9700,77.5900 to 12.9701,77.5900
                // is about 11 m, which counts as a large move.
                Location.distanceBetween(
                        prevCurLatLng.latitude,
                        prevCurLatLng.longitude,
                        curLatLng.latitude,
                        curLatLng.longitude, result);
                // Movements under 3 meters keep the current landmark text
                if (result[0] >= 3) {
                    // A large move greys out the button and falls through to start a new lookup
                    // below.
                    pickupBtnView.setEnabled(false);
                    pickupBtnView.setAlpha(0.5f);
                    onCameraChangeFetchedNearbyPlaces = false;
                } else {
                    // The lookup still running for this spot sets the title and the button.
                    if (mGetAddress != null && mGetAddress.getStatus() != AsyncTask.Status.FINISHED)
                        return;
                    // A small move with no lookup pending keeps the spot: the button is enabled
                    // and the title shows the stored landmark or, failing that, rounded
                    // coordinates.
                    pickupBtnView.setEnabled(true);
                    pickupBtnView.setAlpha(1.0f);
                    prevCurLatLng = curLatLng;
                    if (HomeActivity.selDropOffLmk != null && !HomeActivity.selDropOffLmk.isEmpty()) {
                        pickupLocSTitle.setText(HomeActivity.selDropOffLmk);
                    } else
                        pickupLocSTitle.setText(String.format("%.2f", curLatLng.latitude) + ","
                                + String.format("%.2f", curLatLng.longitude));
                    return;
                }
            }
            // Cancelling the old task keeps its late answer from overwriting the title for the new
            // spot.
            if (mGetAddress != null)
                mGetAddress.cancel(true);
            if (mFutureNearByPlaces != null)
                mFutureNearByPlaces.cancel(true);
            pickupBtnView.setEnabled(false);
            pickupBtnView.setAlpha(0.5f);
            onCameraChangeFetchedNearbyPlaces = false;
            // The baseline is updated only here and in the small-move branch.
            prevCurLatLng = curLatLng;
            // When a caller already set the title, it stays and the button is enabled at once; the
            // flag is then reset so the next move geocodes again.
            if (shouldFetchAddress)
                pickupLocSTitle
                        .setText(getString(R.string.searching_pickup_label));
            // After a lookup, only the receiver's "reverse_geocode" branch turns the button back
            // on.
            if (getActivity() != null && shouldFetchAddress)
                mGetAddress = new GetAddress(getActivity())
                        .execute(curLatLng);
            else {
                pickupBtnView.setEnabled(true);
                pickupBtnView.setAlpha(1.0f);
                shouldFetchAddress = true;
            }
            // Refreshes the list for the new spot only while the panel is open.
            if (mNearBySlidePanel.getPanelState() == PanelState.ANCHORED || mNearBySlidePanel.getPanelState() == PanelState.EXPANDED)
                fetchNearByPlaces();

        }

    }

    /**
     * Needs curLatLng set by a camera change or fix; the spinner shown here is hidden in the
     * request's callback.
     */
    public void fetchNearByPlaces() {
        nearbyProgressBar.setVisibility(View.VISIBLE);
        getNearByPlaces(curLatLng.latitude, curLatLng.longitude);
    }

    @Override
    public void onPanelAnchored(View panel) {
        // Fetches once per position; a large camera move clears the flag and sets up the next
        // fetch.
        if (!onCameraChangeFetchedNearbyPlaces) {
            fetchNearByPlaces();
            onCameraChangeFetchedNearbyPlaces = true;
        }
    }

    public void findZone() {
        // Uses the live camera target, which may be newer than curLatLng.
        final double lat = mMap.getCameraPosition().target.latitude, lon = mMap.getCameraPosition().target.longitude;
        // A zero coordinate is rejected with a message instead of sending a request.
        if (lat != 0 && lon != 0) {

            App.showProgressDialog(1, getActivity(), null);
            // The request carries the user's number, the point and the company number; Gson maps
            // the reply to GeneralClass.
            Ion.with(getActivity())
                    .load(App.base_url + "FindZone/" + App.getmUser().PublicUserUno +
                            "?lat=" + lat + "&lon=" + lon + "&companyUno=" + App.getmUser().CompanyUno)
                    .as(TypeToken.get(GeneralClass.class))
                    .setCallback(new FutureCallback<GeneralClass>() {

                        @Override
                        public void onCompleted(Exception e,
                                                GeneralClass result) {
                            App.showProgressDialog(0, getActivity(), null);
                            if (e != null || result == null) {
                                App.Toast(getActivity(), getString(R.string.error_conn));
                                // A failed call still goes on to the confirmation window, with
                                // zone 0.
                                HomeActivity.selDropOffZoneUno = 0;
                            }
                            if (result != null)
                                HomeActivity.selDropOffZoneUno = result.value;
                            mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);
                            HomeActivity.selDropOffLatLng = new LatLng(
                                    mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
                            String lmkText = pickupLocSTitle.getText().toString();
                            // If the lookup is still running, the landmark becomes the
                            // full-precision coordinates instead of the placeholder text.
                            if (lmkText.contentEquals(getString(R.string.searching_pickup_label))) {
                                lmkText = HomeActivity.selDropOffLatLng.latitude + "," + HomeActivity.selDropOffLatLng.longitude;
                            }
                            HomeActivity.selDropOffLmk = lmkText;
                            // Clearing the baseline makes the next camera move after confirmation
                            // count as a large move and look up its address.
                            prevCurLatLng = null;

                            ((HomeActivity) getActivity())
                                    .showConfirmationWindow();
                        }
                    });
        } else
            App.Toast(getActivity(), getString(R.string.invalid_location_zone_msg));
    }

    @Override
    public void onPanelHidden(View panel) {

    }

    @Override
    public void onPanelCollapsed(View panel) {

    }

    @Override
    public void onPanelExpanded(View panel) {
        // Expanding fetches once per position, the same as anchoring.
        if (!onCameraChangeFetchedNearbyPlaces) {
            fetchNearByPlaces();
            onCameraChangeFetchedNearbyPlaces = true;
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();


    }

    public Future<JsonObject> getNearByPlaces(double latitude,
                                              double longitude) {
        // The URL is built from string resources: the point, the radius and the key.
        String placesUrl = getString(R.string.places_url) + latitude + ","
                + longitude + "&radius="
                + getString(R.string.places_radius)
                + "&key="
                + getString(R.string.places_api_key);

        // Results collect in a local list, so a parse failure inside the loop happens before
        // places is cleared and the shown list stays as it was.
        final List<NearbyPlace> mPlaces = new ArrayList<NearbyPlace>();

        return Ion.with(getActivity())
                .load(placesUrl)
                .asJsonObject()
                .setCallback(

                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception error,
                                                    JsonObject result) {
                                // The spinner is hidden whether the request succeeds or fails.
                                nearbyProgressBar.setVisibility(View.GONE);

                                if (error != null || result == null) {

                                    // On a failed request the list is left unchanged.
                                    TransportManager.onError(getActivity());

                                    return;
                                }
                                try {


                                    JsonArray array = result
                                            .get("results").getAsJsonArray();
                                    for (int i = 0; i < array
                                            .size(); i++) {
                                        NearbyPlace place = new NearbyPlace();
                                        JsonObject jobj = array.get(i)
                                                .getAsJsonObject();
                                        // Each entry's point is read from geometry.location lat
                                        // and lng.
                                        place.latitude = jobj
                                                .get("geometry")
                                                .getAsJsonObject()
                                                .get("location")
                                                .getAsJsonObject()
                                                .get("lat")
                                                .getAsDouble();
                                        place.longitude = jobj
                                                .get("geometry")
                                                .getAsJsonObject()
                                                .get("location")
                                                .getAsJsonObject()
                                                .get("lng")
                                                .getAsDouble();
                                        place.name = jobj.get("name")
                                                .getAsString();
                                        place.vicinity = jobj
                                                .get("vicinity")
                                                .getAsString();

                                        List<String> types = new Gson()
                                                .fromJson(
                                                        jobj.get("types")
                                                                .getAsJsonArray()
                                                                .toString(),
                                                        new TypeToken<List<String>>() {
                                                        }.getType());
                                        // Skip neighbourhood and political areas
                                        boolean isNeighbourhodType = false;
                                        for (String type : types) {
                                            if (type.contentEquals("neighborhood") || type.contentEquals("political"))
                                                isNeighbourhodType = true;
                                        }
                                        if (!isNeighbourhodType)
                                            mPlaces.add(place);

                                    }
                                    // Favourites and nearby results are sorted separately by
                                    // distance from curLatLng, so favourites always come first.
                                    Utils.sortPlaces(
                                            mPlaces, curLatLng);
                                    places.clear();
                                    places.addAll(App
                                            .getFavLocations());
                                    Utils.sortPlaces(places,
                                            (curLatLng));
                                    places.addAll(mPlaces);
                                    // The adapter already exists in the usual case, since
                                    // populateFavLocInNearByPlace creates it.
                                    if (nearByPlaceAdapter == null) {
                                        nearByPlaceAdapter = new NearByPlaceAdapter(
                                                getActivity(),
                                                curLatLng, 0, places);
                                        nearByList.setAdapter(nearByPlaceAdapter);
                                    } else {
                                        // Gives the adapter the new centre before the redraw.
                                        nearByPlaceAdapter.curLatlng = curLatLng;
                                        nearByPlaceAdapter
                                                .notifyDataSetChanged();
                                    }
                                    nearByList
                                            .setVisibility(View.VISIBLE);

                                    // Sets the flag back on so the next camera move looks up its
                                    // address.
                                    shouldFetchAddress = true;

                                } catch (Exception e) {
                                    // A parse failure is only logged.
                                    GenUtils.Log(TAG, e.getMessage().toString());
                                }
                            }
                        }

                );
    }

    @Override

    public void onDestroy() {
        // Clearing the static selection means the next chooser starts with no drop-off point, no
        // landmark and zone 0.
        HomeActivity.selDropOffLatLng = null;
        HomeActivity.selDropOffLmk = null;
        HomeActivity.selDropOffZoneUno = 0;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap must be assigned before any call below that moves the camera.
        mMap = googleMap;
        // Centres on the last fix first; an earlier chosen drop-off point then replaces it and
        // shows its saved landmark without geocoding.
        showCurLocationInMap();
        pickupBtnView.setVisibility(View.VISIBLE);
        if (HomeActivity.selDropOffLatLng != null) {
            isStartingLocUpdated = true;
            shouldFetchAddress = false;
            showLocInMap(HomeActivity.selDropOffLatLng, 17);
            pickupLocSTitle
                    .setText(HomeActivity.selDropOffLmk);
        }
        // Runs last, after the initial camera moves.
        setUpMap();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults[0] is the fine-location answer, the only permission requested.
        if (requestCode == Constants.PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granted now, so enableMyLocation turns on the layer. A denial is not asked again.
            enableMyLocation();
        }
    }
}

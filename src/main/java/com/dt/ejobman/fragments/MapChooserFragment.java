/*
 * Lets the user pick a pickup or drop-off point by moving a map camera, and keeps the on-screen
 * label, the free-vehicle count and a list of nearby places in step with the camera target. Each
 * camera move of 3 metres or more cancels the address task, starts a new reverse-geocode task,
 * requests a free-vehicle count and, while the sliding panel is open, asks for nearby places. The
 * address label is filled from a "reverse_geocode" broadcast, and the other results arrive in Ion
 * callbacks. The chosen point, landmark text and zone are written into static fields of
 * HomeActivity, where other screens read them. The static shouldFetchAddress flag is cleared
 * whenever code moves the camera to a place whose label is already known, so the next
 * onCameraChange keeps that label and then sets the flag back. A Handler repeats the vehicle count
 * every minute between onResume and onPause.
 */
package com.dt.ejobman.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.dt.ejobman.models.PublicFreeVehicleData;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.GetAddress;
import com.dt.ejobman.utils.MapType;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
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
 * Also listens to the map camera and to the sliding nearby-places panel, which is why it
 * implements these three interfaces.
 */
public class MapChooserFragment extends Fragment implements OnMapReadyCallback,
		OnCameraChangeListener, PanelSlideListener {

	public static final String TAG = MapChooserFragment.class.getName();
	SupportMapFragment googleMapFragment;
	GoogleMap mMap;
	/**
	 * Static, so every instance shares one map type, and the last call to getInstance decides it.
	 */
	public static MapType mMapType;
	View pickupBtnView, view;
	TypeFacedTextView pickupLocTitle, pickupLocSTitle, orderType,
			vehicleGroup, nearByListTitle;
	ImageView searchLocation;
	View myLocView;
	/**
	 * prevCurLatLng is the last target for which lookups ran; null makes the next camera change
	 * run them again, however small the move.
	 */
	LatLng curLatLng, prevCurLatLng;
	/**
	 * isStartingLocUpdated lets only the first location broadcast move the camera.
	 * onCameraChangeFetchedNearbyPlaces records that opening the panel has already fetched places
	 * for the current target.
	 */
	boolean isStartingLocUpdated = false, onCameraChangeFetchedNearbyPlaces = false;
	SlidingUpPanelLayout mNearBySlidePanel;
	ListView nearByList;
	List<NearbyPlace> places = new ArrayList<NearbyPlace>();
	NearByPlaceAdapter nearByPlaceAdapter;
	CircularProgressBar nearbyProgressBar;
	/**
	 * Kept so the next camera change can cancel this task before starting another.
	 */
	AsyncTask<LatLng, Void, String> mGetAddress;
	Future<JsonObject> mFutureNearByPlaces;
	Utils mUtils;
	/**
	 * True while a vehicle request is in flight; the pickup button refuses to continue during that
	 * time.
	 */
	private boolean isFetchingVehicles = false;
	/**
	 * Static, so it is shared across instances and survives view rebuilds until onDestroyView
	 * resets it.
	 */
	private static boolean shouldFetchAddress = true;
	/**
	 * Delay in milliseconds, so the vehicle count repeats once a minute.
	 */
	private static final int VEHICLE_AVAILABILTY_CHECK_TIME = 60000;

	Handler vehicleAvailabilityHandler = new Handler();

	/**
	 * The map type is stored in a static field rather than in fragment arguments, so it must be
	 * set before the fragment is used.
	 */
	public static MapChooserFragment getInstance(MapType mMapType) {
		MapChooserFragment.mMapType = mMapType;
		return new MapChooserFragment();
	}

	private void startCheckingFreeVehicle() {

		// Removing pending posts first means repeated onResume calls never leave two repeating
		// chains running.
		stopCheckingFreeVehicle();
		// Runs the first check at once on the calling thread; the runnable then schedules the
		// following ones itself.
		UpdateRunnable.run();
	}

	private void stopCheckingFreeVehicle() {
		vehicleAvailabilityHandler.removeCallbacks(UpdateRunnable);
	}

	/**
	 * Each run fetches the count and reposts itself, so the chain continues until removeCallbacks
	 * stops it.
	 */
	Runnable UpdateRunnable = new Runnable() {
		@Override
		public void run() {

			getFreeVehicles();
			vehicleAvailabilityHandler.postDelayed(this,
					VEHICLE_AVAILABILTY_CHECK_TIME);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The instance survives configuration changes, so places and nearByPlaceAdapter persist
		// while onCreateView rebuilds the views.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		mUtils = new Utils(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mapchooser, container, false);
		// The map is added as a child fragment, and getMapAsync calls onMapReady later, so mMap
		// stays null until then.
		googleMapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.map, googleMapFragment);
		fragmentTransaction.commit();
		googleMapFragment.getMapAsync(this);

		pickupLocTitle = (TypeFacedTextView) view.findViewById(R.id.title);
		pickupLocSTitle = (TypeFacedTextView) view.findViewById(R.id.subtitle);

		orderType = (TypeFacedTextView) view.findViewById(R.id.orderType);
		vehicleGroup = (TypeFacedTextView) view
				.findViewById(R.id.vehicleGroup);
		nearByListTitle = (TypeFacedTextView) view
				.findViewById(R.id.nearbyheadTitle);

		// The cast means this fragment only works inside HomeActivity.
		Utils.setSpannableTitle(getActivity(),
				((HomeActivity) getActivity()).getSupportActionBar(), null,
				getString(R.string.pickup_title_loc_label));

		myLocView = view.findViewById(R.id.myLocView);
		searchLocation = (ImageView) view.findViewById(R.id.searchLocation);
		pickupBtnView = view.findViewById(R.id.pickUpBtnView);
		pickupBtnView.setEnabled(true);

		mNearBySlidePanel = (SlidingUpPanelLayout) view
				.findViewById(R.id.sliding_layout);
		mNearBySlidePanel.setPanelSlideListener(this);
		mNearBySlidePanel.setDragView(view.findViewById(R.id.dragView));

		nearByList = (ListView) view.findViewById(R.id.nearByListView);
		// The button stays hidden until setUpMap shows it once the map is ready.
		pickupBtnView.setVisibility(View.GONE);
		nearbyProgressBar = (CircularProgressBar) view
				.findViewById(R.id.nearByProgressbar);

		pickupBtnView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// While vehicles are loading, a press only shows a wait message; otherwise
				// findZone(true) records the zone and may go on to confirmation.
				if (isFetchingVehicles) {
					App.Toast(getActivity(),
							getString(R.string.wait_nearby_vehicles_msg));
				} else {
					findZone(true);
				}
			}
		});
		searchLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The result comes back to onActivityResult under REQUEST_CODE_PLACE_SEARCH; the
				// extra is PICKUP whatever mMapType is.
				startActivityForResult(
						new Intent(getActivity(), PlaceSearchActivity.class)
								.putExtra("MapType", MapType.PICKUP),
						Constants.REQUEST_CODE_PLACE_SEARCH);
			}
		});
		view.findViewById(R.id.orderTypeView).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The dialog gets the current selection number, and setTargetFragment
						// routes its result to onActivityResult here.
						OrderTypeDialogFragment orderTypeDialogFragment = OrderTypeDialogFragment
								.getInstance((HomeActivity.selOrderType.OrderTypeUno));
						orderTypeDialogFragment.setTargetFragment(
								MapChooserFragment.this, Constants.REQUEST_CODE_ORDER_TYPE);
						orderTypeDialogFragment.show(
								getActivity().getSupportFragmentManager(), "");

					}
				});
		view.findViewById(R.id.vehicleGroupView).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						VehicleGroupDialogFragment vehicleGroupDialogFragment = VehicleGroupDialogFragment
								.getInstance(HomeActivity.selVehicleGroup.VehicleGroupUno);
						vehicleGroupDialogFragment.setTargetFragment(
								MapChooserFragment.this, Constants.REQUEST_CODE_VEHICLE_GROUP_TYPE);
						vehicleGroupDialogFragment.show(
								getActivity().getSupportFragmentManager(), "");

					}
				});

		view.findViewById(R.id.trafficView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before the map is ready, a press does nothing.
				if (mMap != null) {
					mMap.setTrafficEnabled(!mMap.isTrafficEnabled());
				}
			}
		});
		
		nearByList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);
				NearbyPlace nearbyPlace = (NearbyPlace) parent
						.getItemAtPosition(position);
				// Name and vicinity are joined with a space; for example, name "Cafe" and vicinity
				// "Main St" give "Cafe Main St".
				String placeDesc = nearbyPlace.name + " "
						+ nearbyPlace.vicinity;
				double lat = nearbyPlace.latitude;
				double lon = nearbyPlace.longitude;

				pickupLocSTitle.setText(placeDesc);
				// Clearing the flag keeps this label when the camera move below triggers
				// onCameraChange, instead of replacing it with a geocoded address.
				shouldFetchAddress = false;
				showLocInMap(new LatLng(lat, lon), 17, false);
			}
		});

		setupBasedOnMapType();
		populateFavLocInNearByPlace();
		// Runs each time the view is made, so the vehicle group and order type shown return to the
		// Settings defaults.
		populateDefFromSettings();

		return view;
	}

	/**
	 * Favourites go into places once, when the adapter is made. A view rebuilt for the retained
	 * fragment gets the same adapter. The list is only cleared and rebuilt in getNearByPlaces.
	 */
	public void populateFavLocInNearByPlace() {
		if (!App.getFavLocations().isEmpty() || nearByPlaceAdapter != null) {
			if (nearByPlaceAdapter == null) {
				places.addAll(App.getFavLocations());
				nearByPlaceAdapter = new NearByPlaceAdapter(getActivity(),
						curLatLng, 0, places);
			}
			nearByList.setAdapter(nearByPlaceAdapter);
			nearByList.setVisibility(View.VISIBLE);
		}
	}

	public void setupBasedOnMapType() {

		// Only PICKUP and DROPOFF set texts; any other type leaves the layout's default titles.
		if (mMapType == MapType.PICKUP) {
			pickupLocTitle.setText(getString(R.string.set_pickup_loc_label));
			nearByListTitle
					.setText(getString(R.string.nearby_place_pickup_label));
		} else if (mMapType == MapType.DROPOFF) {
			pickupLocTitle.setText(getString(R.string.set_dropoff_loc_label));
			nearByListTitle
					.setText(getString(R.string.nearby_place_dropoff_label));
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Everything that needs the map waits until this point.
		setUpMap();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.REQUEST_CODE_PLACE_SEARCH && resultCode == getActivity().RESULT_OK) {

			// Keep the following camera change from fetching the address again
			HomeActivity.selPickUpLatLng = null;
			shouldFetchAddress = false;
			// The search screen returns the place description and coordinates as extras.
			String placeDesc = data.getExtras().getString("placedesc");
			double lat = data.getExtras().getDouble("lat");
			double lon = data.getExtras().getDouble("lon");
			HomeActivity.selPickupLmk=placeDesc;
			HomeActivity.selPickUpLatLng =new LatLng(lat, lon);
			pickupLocSTitle.setText(placeDesc);
			shouldFetchAddress = false;
			showLocInMap(new LatLng(lat, lon), 17, false);
			// The searched pickup gets its own zone, without going on to the drop-off map.
			findZone(false);

		} else if (requestCode == Constants.REQUEST_CODE_ORDER_TYPE && resultCode == getActivity().RESULT_OK) {

			// The label comes from the dialog, and the selection object is looked up by its number
			// through Utils.
			orderType.setText(data.getExtras().getString("OrderTypeName"));
			int orderTypeUno = data.getExtras().getInt("OrderTypeUno");
			HomeActivity.selOrderType = mUtils.getChosenOrderType(orderTypeUno);

		} else if (requestCode == Constants.REQUEST_CODE_VEHICLE_GROUP_TYPE && resultCode == getActivity().RESULT_OK) {
			vehicleGroup.setText(data.getExtras().getString("VehicleGroupName"));
			int vGuno = data.getExtras().getInt("VehicleGroupUno");
			HomeActivity.selVehicleGroup = mUtils.getChosenVehicleGroup(vGuno);
			// A new group refreshes the vehicle count at once instead of waiting for the next
			// minute tick.
			getFreeVehicles();
		}

	}

	/**
	 * Index 0 gives the choices saved in Settings. This runs when the view is made and when the
	 * user comes back from Settings, so the dialog choices stay otherwise. Any exception leaves the
	 * labels unchanged.
	 */
	public void populateDefFromSettings() {

		try {

			HomeActivity.selVehicleGroup = mUtils.getChosenVehicleGroup(0);
			HomeActivity.selOrderType = mUtils.getChosenOrderType(0);
			HomeActivity.selPaymentType = mUtils.getChosenPayType(0);
			vehicleGroup.setText(HomeActivity.selVehicleGroup.VehicleGroupName);
			orderType.setText(HomeActivity.selOrderType.OrderTypeName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The timer and the receiver are active only while resumed; onPause stops both.
		startCheckingFreeVehicle();

		if (getActivity() != null) {
			// locUpdater handles both actions, and one unregisterReceiver call in onPause removes
			// it.
			getActivity().registerReceiver(locUpdater,
					new IntentFilter("Location_receiver"));
			getActivity().registerReceiver(locUpdater,
					new IntentFilter("reverse_geocode"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCheckingFreeVehicle();
		if (getActivity() != null) {
			getActivity().unregisterReceiver(locUpdater);
		}
	}

	BroadcastReceiver locUpdater = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().contentEquals("Location_receiver")) {

				// Only the first fix moves the camera; setUpMap sets the flag when it restores a
				// pickup, so a restored pickup is not replaced.
				if (!isStartingLocUpdated) {
					showLocInMap(
							new LatLng(App.getCurLocation().getLatitude(), App
									.getCurLocation().getLongitude()),
							17, true);
					isStartingLocUpdated = true;
				}

			} else if (intent.getAction().contentEquals("reverse_geocode") && !isHidden()) {
				// While hidden under the drop-off map, the addresses are that map's, not this one's.

				String address = intent.getStringExtra("ReverseGeoCodeAddress");
				// "N/A" means no address was found, so the label shows the target to two decimals;
				// for example, 51.5074, -0.1278 becomes "51.51,-0.13".
				if (address.contentEquals("N/A")) {
					pickupLocSTitle.setText(String.format("%.2f", curLatLng.latitude)
							+ ","
							+ String.format("%.2f",curLatLng.longitude));

				} else {
					pickupLocSTitle.setText(address);
				}
				// Re-enables the button that onCameraChange disabled while the address was
				// pending.
				pickupBtnView.setAlpha(1.0f);
				pickupBtnView.setEnabled(true);

			}

		}
	};

	public void showLocInMap(LatLng currLoc, int zoomLevel,
			boolean isFromGPSDevice) {
		if (mMap != null) {

			// The move is instant and raises onCameraChange, where the lookups run; nothing
			// happens before the map is ready.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLoc,
					zoomLevel));


		}
	}

	private void showCurLocationInMap() {
		// A zero latitude or longitude is treated as no known position, and the camera then stays
		// where it is.
		if (App.getLastLat() != 0 && App.getLastLon() != 0)
		{
			curLatLng = new LatLng(App.getLastLat(), App.getLastLon());
		showLocInMap(new LatLng(App.getLastLat(), App.getLastLon()),
				17, false);
		}
	}

	public boolean isPanelAnchoredOrExpanded() {
		// Returns false before the panel view exists.
		return mNearBySlidePanel != null
				&& (mNearBySlidePanel.getPanelState() == PanelState.EXPANDED || mNearBySlidePanel
						.getPanelState() == PanelState.ANCHORED);
	}

	public void hidePanel() {
		if (mNearBySlidePanel != null && isPanelAnchoredOrExpanded()) {
			mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);

		}
	}

	@Override
	public void onCameraChange(CameraPosition camPos) {
		curLatLng = mMap.getCameraPosition().target;

		// A zero coordinate is treated as an unset position, so nothing is fetched and
		// prevCurLatLng is kept.
		if (curLatLng.latitude == 0 || curLatLng.longitude == 0) {
			return;
		}

		// Skip refetching if the camera moved less than 3 metres
		if (prevCurLatLng != null) {
			float[] results = new float[3];
			// results[0] receives the distance in metres between the previous and the new target.
			Location
					.distanceBetween(prevCurLatLng.latitude,
							prevCurLatLng.longitude, curLatLng.latitude,
							curLatLng.longitude, results);

			if (results[0] < 3) {
				pickupBtnView.setEnabled(true);
				pickupBtnView.setAlpha(1.0f);
				// Because prevCurLatLng follows each small step, a series of moves each under 3
				// metres never triggers a refetch.
				prevCurLatLng = curLatLng;
				return;
			}

		}

		// Cancels the lookups for the previous target so their results cannot land after the new
		// ones. A move under 3 metres above leaves them running.
		if (mGetAddress != null) {
			mGetAddress.cancel(true);
		}

		if (mFutureNearByPlaces != null) {
			mFutureNearByPlaces.cancel(true);
		}

		// Dimmed and disabled until the address broadcast arrives, or until the branch below skips
		// geocoding.
		pickupBtnView.setEnabled(false);
		pickupBtnView.setAlpha(0.5f);

		// Reset so that opening the panel later fetches places for this new target.
		onCameraChangeFetchedNearbyPlaces = false;
		prevCurLatLng = curLatLng;

		// Vehicles are counted around the new target on every real move, not only on the timer.
		getFreeVehicles();

		if (shouldFetchAddress) {
			pickupLocSTitle.setText(getString(R.string.searching_pickup_label));
		}

		if (getActivity() != null && shouldFetchAddress) {
			mGetAddress = new GetAddress(getActivity())
					.execute(new LatLng[] { curLatLng });
		} else {
			// Geocoding was skipped, so the button is usable at once, and the flag is restored so
			// the next move geocodes again.
			pickupBtnView.setEnabled(true);
			pickupBtnView.setAlpha(1.0f);
			shouldFetchAddress = true;
		}

		// An open panel fetches at once; a closed one waits for onPanelAnchored or
		// onPanelExpanded.
		if (mNearBySlidePanel.getPanelState() == PanelState.ANCHORED
				|| mNearBySlidePanel.getPanelState() == PanelState.EXPANDED) {
			fetchNearByPlaces();
		}
	}

	public void fetchNearByPlaces() {
		// The progress bar is hidden in the getNearByPlaces callback; with no target yet, it stays
		// shown.
		nearbyProgressBar.setVisibility(View.VISIBLE);
		if (curLatLng != null) {
			getNearByPlaces(curLatLng.latitude, curLatLng.longitude);
		}
	}

	@Override
	public void onPanelAnchored(View view) {

		// Fetches only once per camera target, however often the panel opens.
		if (!onCameraChangeFetchedNearbyPlaces) {
			fetchNearByPlaces();
			onCameraChangeFetchedNearbyPlaces = true;
		}

	}

	@Override
	public void onPanelHidden(View view) {

	}

	@Override
	public void onPanelCollapsed(View view) {

	}

	@Override
	public void onPanelExpanded(View view) {

		if (!onCameraChangeFetchedNearbyPlaces) {
			fetchNearByPlaces();
			onCameraChangeFetchedNearbyPlaces = true;
		}

	}

	@Override
	public void onPanelSlide(View view, float v) {

	}

	/**
	 * Looks up the zone of the camera target and records it as the pickup. goOn shows the drop-off
	 * map or the confirmation for a zone order type, as the pickup button does.
	 */
	public void findZone(final boolean goOn) {

		// The zone is looked up for the camera target itself, not for curLatLng.
		final double lat = mMap.getCameraPosition().target.latitude;
		final double lon = mMap.getCameraPosition().target.longitude;

		if (lat == 0 || lon == 0) {
			App.Toast(getActivity(), getString(R.string.invalid_location_zone_msg));
			return;
		}

		// This URL is only logged; the request below builds the same string again.
		String url = App.base_url + "FindZone/"
				+ App.getmUser().PublicUserUno + "?lat=" + lat + "&lon="
				+ lon + "&companyUno=" + App.getmUser().CompanyUno;
		GenUtils.Log(TAG, url);

		// Paired with the call at the start of the callback, which runs on both success and
		// failure.
		App.showProgressDialog(1, getActivity(), null);
		Ion.with(getActivity())
				.load(App.base_url + "FindZone/" + App.getmUser().PublicUserUno
						+ "?lat=" + lat + "&lon=" + lon + "&companyUno="
						+ App.getmUser().CompanyUno)
				.as(new TypeToken<GeneralClass>() {
				})
				.setCallback(new FutureCallback<GeneralClass>() {

					@Override
					public void onCompleted(Exception e,
							GeneralClass generalClass) {
						App.showProgressDialog(0, getActivity(), null);
						// On failure the zone becomes 0, but the point and label below are still
						// recorded, so a pickup can exist with zone 0.
						if (e != null || generalClass == null) {
							App.Toast(getActivity(), getString(R.string.error_conn));
							HomeActivity.selPickUpZoneUno = 0;
						}
						if (generalClass != null) {
							HomeActivity.selPickUpZoneUno = generalClass.value;
						}

						mNearBySlidePanel.setPanelState(PanelState.COLLAPSED);

						HomeActivity.selPickUpLatLng = new LatLng(mMap
								.getCameraPosition().target.latitude, mMap
								.getCameraPosition().target.longitude);

						String lmkText = pickupLocSTitle.getText().toString();

						// If the address has not arrived yet, the placeholder is replaced by
						// coordinates to two decimals, e.g. "51.51,-0.13".
						if (lmkText
								.contentEquals(getString(R.string.searching_pickup_label))) {
							lmkText = String
									.format("%.2f",
											HomeActivity.selPickUpLatLng.latitude)
									+ ","
									+ String.format("%.2f",
											HomeActivity.selPickUpLatLng.longitude);
						}
						HomeActivity.selPickupLmk = lmkText;

						// Confirmation opens only when the caller asked to go on and the chosen
						// order type is a zone type.
						if (goOn && HomeActivity.selOrderType.IsZone) {

							((HomeActivity) getActivity())
									.showConfirmationWindow();
						}

						// Clearing it makes the next camera change refetch, even for a move under
						// 3 metres.
						prevCurLatLng = null;

					}
				});
	}

	@Override
	public void onDestroyView() {
		// A later view starts from the geocoding default, unless setUpMap clears the flag again.
		shouldFetchAddress = true;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The shared pickup selection is dropped, so a new instance does not restore this one's
		// pickup.
		HomeActivity.selPickUpLatLng = null;
		HomeActivity.selPickupLmk = null;
		HomeActivity.selPickUpZoneUno = 0;
		super.onDestroy();
	}

	private void getFreeVehicles() {
		String url = App.base_url + "GetPublicFreeVehicles";
		// With no map or no connection nothing is sent, and isFetchingVehicles stays false.
		if (mMap == null || !App.isOnline(getActivity())) {
			return;
		}

		JsonObject jobj = new JsonObject();
		jobj.addProperty("companyUno", App.getmUser().CompanyUno);
		jobj.addProperty("latitude", mMap.getCameraPosition().target.latitude);
		jobj.addProperty("longitude", mMap.getCameraPosition().target.longitude);
		// Radius and language number come from string resources converted with GConvert.ToInt.
		jobj.addProperty("distance",
				GConvert.ToInt(getString(R.string.radius_for_free_vehicles)));
		jobj.addProperty("vehicleGroupUno",
				HomeActivity.selVehicleGroup.VehicleGroupUno);
		jobj.addProperty("languageUno",
				GConvert.ToInt(getString(R.string.languageUno)));

		GenUtils.Log(TAG, jobj.toString());
		// Both flags stay set until the callback, which resets them before anything else, even
		// when detached.
		isFetchingVehicles = true;
		vehicleGroup.setEnabled(false);

		Ion.with(this).load(url).setJsonObjectBody(jobj).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						isFetchingVehicles = false;
						vehicleGroup.setEnabled(true);
						if (getActivity() == null) {
							return;
						}

						if (e == null && result != null) {

							Gson gson = new Gson();
							// Parses the GetPublicFreeVehiclesResult array; Gson builds an
							// ArrayList for a List type, which the later cast relies on.
							List<PublicFreeVehicleData> mpublicFreeVehicleData = gson.fromJson(

							result.get("GetPublicFreeVehiclesResult")
									.getAsJsonArray().toString(),

							new TypeToken<List<PublicFreeVehicleData>>() {
							}.getType());

							int count = mpublicFreeVehicleData.size();
							String name = HomeActivity.selVehicleGroup.VehicleGroupName;
							// For group "Taxi", 0 vehicles give "No Taxi's", 1 gives "1 Taxi" and
							// 3 give "3 Taxi's".
							if (count == 0) {
								name = "No "
										+ name
										+ "\'s";
							}else if(count > 1){
								name = count + " " + name + "\'s";
							}else if(count == 1){
								name = count + " " + name;
							}
							vehicleGroup.setText(name);

							HomeActivity.publicFreeVehicleDatas = (ArrayList<PublicFreeVehicleData>) mpublicFreeVehicleData;

						} else {
							TransportManager.onError(getActivity());
						}

					}

				});

	}

	public Future<JsonObject> getNearByPlaces(double latitude, double longitude) {

		// The coordinates are joined as "lat,lon" and followed by the radius and key, all read
		// from string resources.
		String url = getString(R.string.places_url) + latitude + ","
				+ longitude + "&radius=" + getString(R.string.places_radius)
				+ "&key=" + getString(R.string.places_api_key);

		// New results are gathered here so places is replaced only after the whole response has
		// parsed.
		final List<NearbyPlace> mPlaces = new ArrayList<>();
		return Ion.with(getActivity()).load(url).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {

						// Hidden whether the request succeeds or fails.
						nearbyProgressBar.setVisibility(View.GONE);

						if (e == null && result != null) {

							try {
								JsonArray results = result.get("results")
										.getAsJsonArray();

								for (int i = 0; i < results.size(); i++) {
									NearbyPlace place = new NearbyPlace();
									JsonObject jobj = results.get(i)
											.getAsJsonObject();

									// A result without geometry, name, vicinity or types throws;
									// the catch below then leaves places as it was.
									place.latitude = jobj.get("geometry")
											.getAsJsonObject().get("location")
											.getAsJsonObject().get("lat")
											.getAsDouble();
									place.longitude = jobj.get("geometry")
											.getAsJsonObject().get("location")
											.getAsJsonObject().get("lng")
											.getAsDouble();
									place.name = jobj.get("name").getAsString();
									place.vicinity = jobj.get("vicinity")
											.getAsString();

									List<String> types = null;

									Gson gson = new Gson();

									types = gson.fromJson(

									jobj.get("types").getAsJsonArray()
											.toString(),

									new TypeToken<List<String>>() {
									}.getType());

									// Neighbourhood and political areas are not offered as places
									boolean isNeighbourhodType = false;
									for (String type : types) {
										if (type.contentEquals("neighborhood")
												|| type.contentEquals("political")) {
											isNeighbourhodType = true;
										}
									}

									if (!isNeighbourhodType) {
										mPlaces.add(place);
									}

								}

								// The final order is favourites first, then fetched places, each
								// group ordered by Utils.sortPlaces against curLatLng.
								Utils.sortPlaces(mPlaces, curLatLng);
								places.clear();
								places.addAll(App.getFavLocations());
								Utils.sortPlaces(places, curLatLng);
								places.addAll(mPlaces);
								
								mNearBySlidePanel
										.setPanelState(PanelState.ANCHORED);

								// The adapter is created here if populateFavLocInNearByPlace did
								// not make one; otherwise it gets the new target and a refresh.
								if (nearByPlaceAdapter == null) {
									nearByPlaceAdapter = new NearByPlaceAdapter(
											getActivity(), curLatLng, 0, places);
									nearByList.setAdapter(nearByPlaceAdapter);
								} else {
									nearByPlaceAdapter.curLatlng = curLatLng;
									nearByPlaceAdapter.notifyDataSetChanged();
								}
								nearByList.setVisibility(View.VISIBLE);
								// The next camera move geocodes its address again.
								shouldFetchAddress = true;

							} catch (Exception e1) {
								GenUtils.Log("near by location", e1.getMessage());
							}

						} else {
							TransportManager.onError(getActivity());

						}

					}
				});

	}

	public void setUpMap() {

		if (mMap == null) {
			App.Toast(getActivity(),
					getString(R.string.mapping_not_supported));
			getActivity().finish();
		}
		// Camera changes are handled only from here on, so no lookups run before the map is ready.
		mMap.setOnCameraChangeListener(this);
		mMap.setBuildingsEnabled(true);

		enableMylocation();

		mMap.getUiSettings().setZoomControlsEnabled(false);

		pickupBtnView.setVisibility(View.VISIBLE);
		// Restores an earlier pickup. The flags stop the first GPS fix and the geocoder from
		// replacing it, and the moves below are only for a map without one.
		if (HomeActivity.selPickUpLatLng != null) {
			isStartingLocUpdated = true;
			shouldFetchAddress = false;
			showLocInMap(HomeActivity.selPickUpLatLng, 17,
					false);
			pickupLocSTitle.setText(HomeActivity.selPickupLmk);
		} 

		myLocView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back to the device location always geocodes the new address.
				shouldFetchAddress = true;
				showCurLocationInMap();
			}
		});

		if (HomeActivity.selPickUpLatLng == null) {
			showCurLocationInMap();

			// With GPS off, the camera jumps to a fixed default point at zoom 8 under a fixed
			// label, and geocoding is skipped.
			if (!((HomeActivity) getActivity()).isGPSEnabled()) {
				shouldFetchAddress = false;
				pickupLocSTitle.setText("Dubai, United Arab Emirates");
				showLocInMap(HomeActivity.dubaiLatlng, 8, false);
			}
		}

	}

	private void enableMylocation() {
		// Permission is requested only when both fine and coarse location are denied.
		if ((ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat
						.checkSelfPermission(getActivity(),
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

			// Permission to access the location is missing.

			requestPermissions(
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					Constants.PERMISSIONS_REQUEST_LOCATION);

		} else {
			// Reached when either fine or coarse location is granted.
			mMap.setMyLocationEnabled(true);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		if (requestCode == Constants.PERMISSIONS_REQUEST_LOCATION) {
			// Request for location permission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				enableMylocation();

			} else {

				App.Toast(
						getActivity(),
						"If you deny location access you won't get some functionality");
			}
		}

	}
}

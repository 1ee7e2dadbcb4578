/*
 * Shows a booked ride's progress on a Google map: driver details from the "PUSHDATA" intent extra,
 * a vehicle marker, a pin at the phone's last known position, and a status line driven by the
 * server's order status. Once the map is ready, a Handler runs a Runnable every 10 seconds that
 * posts the order number to the PublicOrderVehicleLiveLocation endpoint. Its callback updates the
 * status text, the ETA, the share menu item and the map. Location strings in "TRACKING_DATA"
 * broadcasts also move the map while the activity is resumed. Polling, the receiver, location
 * updates and event bus registration are each paired across resume/pause or start/stop.
 */
package com.dt.ejobman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dt.ejobman.models.BookingPushData;
import com.dt.ejobman.models.MessageEvent;
import com.dt.ejobman.models.MessageType;
import com.dt.ejobman.models.VehicleLiveLocationData;
import com.dt.ejobman.utils.CircularImageView;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.TypeFacedTextView;
import com.dt.ejobman.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrackingActivity extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Request code sent with the CALL_PHONE permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_CALL_PHONE = 143;

	ImageView img_animation;
	TypeFacedTextView distanceDurationText;
	TypeFacedTextView driverInfo, orderStatus;
	CircularImageView driverImageView, userImageView;
	TypeFacedTextView userInfo;
	/**
	 * Starts as an empty BookingPushData so the field is never null, and is replaced in onMapReady
	 * when the intent carries push data.
	 */
	BookingPushData bookingPushData = new BookingPushData();
	/**
	 * Vehicle position from the latest "Moving" result, used as the target of the ETA calculation.
	 */
	LatLng vehicleCurLatLog;
	/**
	 * Vehicle marker currently on the map; showLocInMap replaces it on every update.
	 */
	Marker marker;
	/**
	 * Created while the activity is constructed, so the polling Runnable is posted to and runs on
	 * that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * Set to false when the car animation first ends, so the animation plays at most once per
	 * activity instance.
	 */
	boolean isShowAnimation = true;

	private SupportMapFragment googleMapFragment;
	GoogleMap mMap;
	/**
	 * Options menu saved in onCreateOptionsMenu; it stays null until the menu exists, which is why
	 * trackVehicle checks it before toggling the share item.
	 */
	Menu mMenu;

	/**
	 * Self-rescheduling poll: each run requests the location once, then queues the next run 10000
	 * ms later, until stopTrackingVehicle removes the queued run.
	 */
	Runnable UpdateRunnable = new Runnable() {
		public void run() {
			trackVehicle();
			handler.postDelayed(UpdateRunnable, 10000);
		}
	};

	/**
	 * Registered only between onResume and onPause; intents without extras, or without a parseable
	 * "lat,lon" string, are ignored.
	 */
	BroadcastReceiver trackBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			LatLng latlong = parseLatLng(bundle.getString("TRACKING_DATA"));
			if (latlong != null) {
				showLocInMap(latlong);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setContentView(R.layout.tracking_activity);

		// The map fragment is added into the trackMap container in code; getMapAsync later calls
		// onMapReady, which is where polling first starts.
		googleMapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.trackMap, googleMapFragment);
		fragmentTransaction.commit();
		googleMapFragment.getMapAsync(this);

		img_animation = (ImageView) findViewById(R.id.img_animation);
		distanceDurationText = (TypeFacedTextView) findViewById(R.id.distanceDurationText);
		driverImageView = (CircularImageView) findViewById(R.id.driverImageView);
		userImageView = (CircularImageView) findViewById(R.id.userImageView);
		driverInfo = (TypeFacedTextView) findViewById(R.id.driverInfo);
		orderStatus = (TypeFacedTextView) findViewById(R.id.orderStatus);
		userInfo = (TypeFacedTextView) findViewById(R.id.userInfo);

		// The signed-in user's name is shown only when it is set.
		if (App.getmUser().UserFullName != null)
			userInfo.setText(App.getmUser().UserFullName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume leaves polling to onMapReady, which parses the push data first. Every
		// later resume starts the repeating poll again.
		if (mMap != null)
			startTrackingVehicle();
		// The phone's fixes reach App, so the distance to the drop-off follows the ride.
		App.startLocationUpdates();
		registerReceiver(trackBroadCast, new IntentFilter("TRACKING_DATA"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(trackBroadCast);
		stopTrackingVehicle();
		App.stopLocationUpdates();
	}

	/**
	 * Parses "lat,lon" text and returns null for null input, fewer than two comma-separated parts,
	 * unparseable numbers, NaN, or values outside ±90 latitude and ±180 longitude; parts after the
	 * second are ignored. For example, " 12.5, 80.1,x" gives (12.5, 80.1) and "95,10" gives null.
	 */
	private static LatLng parseLatLng(String locationData) {
		if (locationData == null) {
			return null;
		}
		String[] parts = locationData.split(",");
		if (parts.length < 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lon = Double.parseDouble(parts[1].trim());
			if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
				return null;
			}
			return new LatLng(lat, lon);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Removing the queued run first keeps a single pending poll even on repeated calls; the direct
	 * run then polls at once and queues the next run.
	 */
	private void startTrackingVehicle() {
		stopTrackingVehicle();
		UpdateRunnable.run();
	}

	private void stopTrackingVehicle() {
		handler.removeCallbacks(UpdateRunnable);
	}

	@Override
	public void onStart() {
		// Registered only while the activity is started, so alert events are not delivered to a
		// stopped screen.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Subscribe
	public void onEvent(MessageEvent messageEvent) {
		// Only alert-type events are acted on; they show the pushed message and title as a toast,
		// and other types are ignored.
		if (messageEvent.messageType == MessageType.AlertMessage.getValue()) {
			App.Toast(this, messageEvent.pushMessage.message.toString(), messageEvent.pushMessage.title.toString());
		}
	}

	public void trackVehicle() {
		// When offline no request is sent, but UpdateRunnable still reposts itself, so polling
		// picks up again once the device is back online.
		if (App.isOnline(this)) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("orderUno", Long.valueOf(bookingPushData.orderUno));
			// The body carries the order number from the push data, publicNowOrderUno fixed at 0,
			// and the language number read from resources.
			jsonObject.addProperty("publicNowOrderUno", 0);
			jsonObject.addProperty("languageUno", GConvert.ToInt(getString(R.string.languageUno)));

			GenUtils.Log("TAG", jsonObject.toString());
			Ion.with(this)
					.load(App.base_url + "PublicOrderVehicleLiveLocation")
					.setJsonObjectBody(jsonObject)
					.as(VehicleLiveLocationData.class)
					.setCallback(new FutureCallback<VehicleLiveLocationData>() {
						@Override
						public void onCompleted(Exception e, VehicleLiveLocationData result) {
							if (e != null && result == null) {
								TransportManager.onError(TrackingActivity.this);
							} else {
								// Results without DataAvailable leave the screen unchanged; status
								// names must match exactly to choose a branch.
								if (result.DataAvailable) {
									// "Moving": the ETA runs from the phone's last fix to the
									// vehicle, and the arrival message replaces the plain
									// on-the-way text only when calculateETA returns non-empty
									// text.
									if (result.DeviceOrderStatusName.contentEquals("Moving")) {
										orderStatus.setText(getString(R.string.onthe_way_message));
										vehicleCurLatLog = new LatLng(result.Latitude, result.Longitude);
										distanceDurationText.setText(App.calculateETA(new LatLng(App.getLastLat(), App.getLastLon()), vehicleCurLatLog, TrackingActivity.this));
										if (!distanceDurationText.getText().toString().isEmpty())
											orderStatus.setText(getString(R.string.reach_eta_message) + distanceDurationText.getText().toString());
										setTaxiMoveStatus();
									} else if (result.DeviceOrderStatusName.contentEquals("Informed Guest")) {
										orderStatus.setText(getString(R.string.driver_reached_message));
									} else if (result.DeviceOrderStatusName.contentEquals("Commenced")) {
										// "Commenced": the ETA runs from the phone to the stored
										// "lat,lon" drop-off, and the share item is shown only
										// while there is ETA text to share.
										if (App.isDropOffAvailable()) {
											String dropOff = App.getDropOffLatLon();
											if (!dropOff.isEmpty()) {
												LatLng dropOffLatLog = new LatLng(Double.parseDouble(dropOff.split(",")[0]), Double.parseDouble(dropOff.split(",")[1]));
												distanceDurationText.setText(App.calculateETA(new LatLng(App.getLastLat(), App.getLastLon()), dropOffLatLog, TrackingActivity.this));
												if (!distanceDurationText.getText().toString().isEmpty()) {
													if (mMenu != null)
														mMenu.findItem(R.id.share).setVisible(true);
													orderStatus.setText(getString(R.string.reach_meesage) + distanceDurationText.getText().toString());
												} else {
													if (mMenu != null)
														mMenu.findItem(R.id.share).setVisible(false);
												}
											}
										} else {
											orderStatus.setText(getString(R.string.thank_for_service_toast));
										}
									} else if (result.DeviceOrderStatusName.contentEquals("Completed")) {
										// The order flag is cleared and the poll already queued by
										// UpdateRunnable is removed before the rating screen
										// opens.
										App.setIsInOrder(false);
										stopTrackingVehicle();
										startActivity(new Intent(TrackingActivity.this, RatingActivity.class));
										finish();
									}
									// Runs for every available result, including "Informed Guest"
									// and "Completed", so the vehicle marker always reflects the
									// server position.
									showLocInMap(new LatLng(result.Latitude, result.Longitude));
									// The ETA text carries over from earlier polls, since only the
									// Moving and Commenced branches set it; the view is hidden
									// while that text is empty.
									if (!distanceDurationText.getText().toString().isEmpty()) {
										distanceDurationText.setVisibility(View.VISIBLE);
									} else {
										distanceDurationText.setVisibility(View.GONE);
									}
								}
							}
						}
					});
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Slides the car image 400 px to the right over 4 s, once; fillAfter holds the end position
	 * until onAnimationEnd hides the image.
	 */
	private void setTaxiMoveStatus() {
		TranslateAnimation animation = new TranslateAnimation(0, 400, 0, 0);
		animation.setDuration(4000);
		animation.setRepeatCount(0);
		animation.setRepeatMode(Animation.RESTART);
		animation.setFillAfter(true);

		// Only the first call, before any animation has ended, starts it; later calls build an
		// animation that is never started.
		if (isShowAnimation) {
			img_animation.setVisibility(View.VISIBLE);
			img_animation.startAnimation(animation);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.cancel();
				img_animation.clearAnimation();
				img_animation.setVisibility(View.GONE);
				isShowAnimation = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	public void showLocInMap(LatLng currLoc) {
		// The map may not be ready yet when a location arrives
		if (mMap == null) {
			return;
		}

		// Each update recenters the camera on the new location at zoom level 17.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currLoc, 17));

		if (marker != null) {
			marker.remove();
		}

		if (mMap != null) {
			// clear removes every marker, so both markers are added again on each call; the second
			// pin marks the phone's last known location, not data from the ride.
			mMap.clear();
		}

		// An anchor of (0, 1) places the icon's bottom-left corner at the position.
		marker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_marker)).anchor(0.0f, 1.0f).flat(true).position(currLoc));
		mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.new_pin_marker)).anchor(0.0f, 1.0f).flat(true).position(new LatLng(App.getLastLat(), App.getLastLon())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trackingactivity, menu);
		// Share starts hidden; trackVehicle reveals it once a drop-off ETA exists.
		menu.findItem(R.id.share).setVisible(false);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One builder serves whichever confirmation dialog the chosen item needs, and every item
		// returns true.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (item.getItemId()) {
			case R.id.add:
				builder.setIcon(android.R.drawable.ic_menu_call);
				builder.setTitle(getString(R.string.call_driver_label));
				builder.setMessage(getString(R.string.call_driver_msg));
				builder.setPositiveButton(getString(R.string.yes_label), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callDriver();
					}
				});
				builder.setNegativeButton(getString(R.string.no_label), null);
				builder.show();
				break;

			case R.id.endTrack:
				builder.setIcon(android.R.drawable.ic_lock_power_off);
				builder.setTitle(getString(R.string.Stop_tracking_title));
				builder.setMessage(getString(R.string.stop_tracking_message));
				builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming clears the order flag and returns home, whatever status the
						// server reports.
						App.setIsInOrder(false);
						startActivity(new Intent(TrackingActivity.this, HomeActivity.class));
						finish();
					}
				});
				builder.setNegativeButton(getString(R.string.btn_no), null);
				builder.show();
				break;

			case R.id.share:
				// Sharing is skipped while no ETA text is present.
				if (!distanceDurationText.getText().toString().isEmpty()) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.eta_share_message) + distanceDurationText.getText());
					startActivity(Intent.createChooser(shareIntent, getString(R.string.eta_share_title)));
				}

				break;

		}
		return true;
	}

	private void callDriver() {
		Intent intent = new Intent(Intent.ACTION_CALL);
		// Dials the driver number from the push data; without CALL_PHONE it asks for the
		// permission instead, and callDriver runs again from onRequestPermissionsResult once it is
		// granted.
		intent.setData(Uri.parse("tel:" + bookingPushData.DriverMob));
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					PERMISSION_CALL_PHONE);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CALL_PHONE:// If request is cancelled, the result arrays are empty.
				// A denial does nothing further.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callDriver();
				}
				break;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;

		if (mMap == null) {
			App.Toast(this, getString(R.string.mapping_not_supported));
			finish();
		}
		// The traffic button flips the map's traffic layer on each tap.
		findViewById(R.id.trafficView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.setTrafficEnabled(!mMap.isTrafficEnabled());
			}
		});
		String pushdata = getIntent().getExtras().getString("PUSHDATA");
		if (pushdata != null) {
			// The push string is parsed once here; trackVehicle and callDriver read the order
			// number and the driver's phone number from it.
			bookingPushData = new BookingPushData(pushdata);

			driverInfo.setText(getString(R.string.driver_text) + bookingPushData.DriverName + "\n"
					+ getString(R.string.vehicle_text) + bookingPushData.VehicleRegNo + "\n"
					+ getString(R.string.phone_text) + bookingPushData.DriverMob);

			Utils.setSpannableTitle(this, getSupportActionBar(), null, getString(R.string.tracking_activity_title));
			Picasso.with(this).load(getString(R.string.driver_image_url)
					+ bookingPushData.DriverImage)
					.placeholder(R.drawable.driver_place_holder).error(R.drawable.driver_place_holder)
					.into(driverImageView);

			// Shows the vehicle at the position from the push data before the first poll answers.
			showLocInMap(new LatLng(bookingPushData.Latitude, bookingPushData.Longitude));
		}
		// Polling first starts here, once mMap exists and the push data is parsed.
		startTrackingVehicle();
	}
}

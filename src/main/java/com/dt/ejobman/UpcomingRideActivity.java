/*
 * Lists the signed-in user's upcoming bookings. onCreate builds the screen and at once posts the
 * user and language numbers to GetResPublicUpComingOrder, keeping a progress dialog up until the
 * callback. A JSON array reply is mapped to UpcomingBookingData items and bound to the list
 * through UpcomingRideAdapter, while any other outcome goes to TransportManager.onError.
 */
package com.dt.ejobman;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.dt.ejobman.adapters.UpcomingRideAdapter;
import com.dt.ejobman.models.UpcomingBookingData;
import com.dt.ejobman.utils.GConvert;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

public class UpcomingRideActivity extends AppCompatActivity {
	ListView upcomingListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upcomingbooking);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		Utils.setSpannableTitle(this, getSupportActionBar(), null, getString(R.string.rides_menu_label));
		upcomingListView = (ListView) findViewById(R.id.upcomingListView);
		fetchUpcomingBookings();
	}
	
	private void fetchUpcomingBookings() {
		// When offline nothing is requested and no dialog is shown, so the list stays empty.
		if (App.isOnline(this)) {
			App.showProgressDialog(1, this, getString(R.string.please_wait_label));
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("publicUserUno", App.getmUser().PublicUserUno);
			jsonObject.addProperty("languageUno", GConvert.ToInt(getString(R.string.languageUno)));
			GenUtils.Log(App.base_url + "GetResPublicUpComingOrder", jsonObject.toString());
			Ion.with(this)
					.load(App.base_url + "GetResPublicUpComingOrder")
					.setJsonObjectBody(jsonObject)
					.asJsonArray()
					.setCallback(new FutureCallback<JsonArray>() {
						@Override
						public void onCompleted(Exception e, JsonArray result) {
							// Runs on every completion, success or failure, to pair the earlier
							// call made with 1.
							App.showProgressDialog(0, UpcomingRideActivity.this, getString(R.string.please_wait_label));
							if (e == null && result != null) {
								Gson gson = new Gson();
								// The TypeToken keeps the List element type that generics would
								// otherwise erase, so Gson builds UpcomingBookingData objects.
								List<UpcomingBookingData> upcomingBookingDatas = gson.fromJson(result.toString(),
										new TypeToken<List<UpcomingBookingData>>() {}.getType());
								// An empty array still shows a toast and binds an empty adapter.
								if (upcomingBookingDatas.size() == 0) {
									App.Toast(UpcomingRideActivity.this, getString(R.string.no_upcoming_order_toast));
								}
								upcomingListView.setAdapter(new UpcomingRideAdapter(UpcomingRideActivity.this, 0, upcomingBookingDatas));
							} else {
								TransportManager.onError(UpcomingRideActivity.this);
							}
						}
					});
		}
	}
}

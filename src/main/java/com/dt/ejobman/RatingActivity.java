/*
 * Post-trip screen showing the driver's photo and a star rating bar, with buttons to navigate to
 * the drop-off point and to start a new booking. The driver image name comes from the push payload
 * held by App and is appended to the base image URL from resources. While started, the activity is
 * registered on the default EventBus and shows alert-type push messages as toasts.
 */
package com.dt.ejobman;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dt.ejobman.models.BookingPushData;
import com.dt.ejobman.models.MessageEvent;
import com.dt.ejobman.models.MessageType;
import com.dt.ejobman.utils.CircularImageView;
import com.dt.ejobman.utils.RatingBar;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RatingActivity extends ActionBarActivity implements RatingBar.OnRatingSliderChangeListener {
	CircularImageView driverImageView;
	Button btnNavigate,btnNewBooking;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		RatingBar starBar = (RatingBar)findViewById(R.id.driverStarBar);
		starBar.setRanges(2, 4);
		starBar.setOnRatingSliderChangeListener(this);
		
		driverImageView = (CircularImageView)findViewById(R.id.driverImageView);		
		btnNavigate =  (Button)findViewById(R.id.btnNavigate);
		btnNewBooking = (Button)findViewById(R.id.btnNewBooking);
		// BookingPushData parses the stored push payload; its DriverImage is joined to
		// driver_image_url to form the Picasso URL.
		String pushdata = App.getPushData();
		
		BookingPushData bookingPushData = new BookingPushData(pushdata);
		Picasso.with(this).load(getString(R.string.driver_image_url) + bookingPushData.DriverImage).into(driverImageView);	

		
		
		// The navigate button is hidden when App reports no drop-off.
		if (!App.isDropOffAvailable())
			btnNavigate.setVisibility(View.GONE);
		
		btnNavigate.setOnClickListener(new View.OnClickListener(){
		     public void onClick(View v){
		    	// With an empty drop-off string no intent is sent; otherwise the google.navigation
		    	// URI with q= hands the coordinates to a navigation app.
		    	String dropOff = App.getDropOffLatLon();
		    	if (!dropOff.isEmpty()) {
		    		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("google.navigation:q=" + dropOff));
		    		mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mapIntent);	
					}
		     }
		 });
		
		btnNewBooking.setOnClickListener(new View.OnClickListener(){
		     public void onClick(View v){
		    	 // Both flags are cleared before HomeActivity starts, so it opens outside an
		    	 // order.
		    	 App.setIsInOrder(false);
		    	 App.setDropOffAvailable(false);
		    	 startActivity(new Intent(RatingActivity.this,HomeActivity.class));
		     }
		});
	}

	@Override
	public boolean onStartRating() {
		return true;
	}

	@Override
	public void onPendingRating(int newRating) {

	}

	@Override
	public void onFinalRating(int finalRating, boolean stopRating) {
		Toast.makeText(this, getString(R.string.thanks_message_rating), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancelRating() {

	}

	@Override
	public void onStart() {		
		// Registering in onStart and unregistering in onStop keeps onEvent active only while the
		// activity is started; EventBus rejects a second registration of the same subscriber.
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
		// Messages of any other type are ignored.
		if(messageEvent.messageType == MessageType.AlertMessage.getValue()) 
			App.Toast(this, messageEvent.pushMessage.message.toString(),messageEvent.pushMessage.title.toString());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the action bar shows no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

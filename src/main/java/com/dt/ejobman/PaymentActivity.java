/*
 * Lists the user's saved credit cards from the shared booking data, lets the user pick one and,
 * when opened with canDeleteCard, delete one by long-press. onCreate reads the intent extras
 * shouldFinishOnSelect and canDeleteCard, so the starting intent must carry extras. onResume
 * registers the BOOKING_MASTER_DATA receiver and fills the list, each such broadcast while resumed
 * refills it, and onPause unregisters it. A tap stores the card's number in default preferences
 * and, in pick mode, returns it to the caller with result code 228 and closes.
 */
package com.dt.ejobman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dt.ejobman.adapters.CreditCardActivityAdapter;
import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.Utils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class PaymentActivity extends ActionBarActivity implements AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener {
	View v;
	/**
	 * Passed to the adapter on every reload; it starts at 0.
	 */
	static int selectedUno = 0;
	ListView cardsLv;
	Utils mUtils;
	
	BroadcastReceiver bookingDataReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(Context context, Intent intent) {
			loadCards();
		}
	};

	/**
	 * Both flags come from the launching intent's extras: canDeleteCard gates the long-press
	 * listener and shouldFinishOnSelect decides whether a tap ends the activity.
	 */
	boolean canDeleteCard = false, shouldFinishOnSelect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		shouldFinishOnSelect = getIntent().getExtras().getBoolean("shouldFinishOnSelect");
		canDeleteCard = getIntent().getExtras().getBoolean("canDeleteCard");
		
		Utils.setSpannableTitle(this, getSupportActionBar(), null, getString(R.string.credit_card_title_label));
		mUtils = new Utils(this);
		cardsLv = (ListView) findViewById(R.id.orderTypeListView);
		cardsLv.setOnItemClickListener(this);
		// Long-press deletion is attached only when the caller allowed it.
		if(canDeleteCard)
			cardsLv.setOnItemLongClickListener(this);		
		
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position,
			long id) {
		// Asks for confirmation, and only the positive button runs onDeleteCC with the card at the
		// pressed position. Returning true consumes the long-press so the same touch is not also
		// delivered as a tap.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.app_name));
		alertBuilder.setMessage(getString(R.string.delete_credit_card_msg));
		alertBuilder.setPositiveButton(getString(R.string.delete_btn_label), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteCC((CreditCard)parent.getItemAtPosition(position));
				
			}
		});
		alertBuilder.setNegativeButton(getString(R.string.cancel_btn_label), null);
		alertBuilder.show();
		return true;
	}

	
	/**
	 * Rebuilds the adapter from a copy of App.getiData().cards, then re-applies the stored choice.
	 * With no cards, a single placeholder with PublicCreditCardUno -1 carrying the add-a-card
	 * message is shown instead; onItemClick ignores that uno, so tapping it does nothing.
	 */
	private void loadCards(){
		List<CreditCard> mCards = new ArrayList<CreditCard>(); 
		mCards.addAll(App.getiData().cards);
		
		if(mCards.isEmpty()){
			mCards.add(new CreditCard(-1, getString(R.string.no_credit_card_add_msg)));
		}
		
		CreditCardActivityAdapter mAdapter = new CreditCardActivityAdapter(PaymentActivity.this, selectedUno, 0, mCards);		
		cardsLv.setAdapter(mAdapter);
		
		// Index i follows the order of App.getiData().cards, which matches adapter positions
		// because mCards was copied from it in order. If the stored card is third, i is 2 and that
		// row is clicked programmatically, running onItemClick as if tapped. In pick mode this is
		// skipped so reopening the list does not immediately finish the activity.
		int selectedCardUno = mUtils.getChosenCreditCard(0).PublicCreditCardUno;
		int i = 0;
		for(CreditCard mCard:App.getiData().cards){
			if(selectedCardUno == mCard.PublicCreditCardUno){
				if(!shouldFinishOnSelect){
					cardsLv.performItemClick(cardsLv, i, 0);
				}
			}
			i++;
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();		
		// register the broadcast here..
		registerReceiver(bookingDataReceiver, new IntentFilter("BOOKING_MASTER_DATA"));
		// The list is rebuilt on every resume, picking up any change to App.getiData().cards made
		// while another screen was in front.
		loadCards();
	
	}
	@Override
    protected void onPause() {
    	// Mirrors onResume so the receiver is registered at most once at a time; unregistering a
    	// receiver that is not registered throws.
    	super.onPause();    
    	// un register the broadcast.
    	unregisterReceiver(bookingDataReceiver);
    }	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addcreditcard, menu);
		return true;
	}


	/**
	 * Every menu item, whatever its id, opens AddCreditCardctivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
				startActivity(new Intent(this,AddCreditCardctivity.class));
		return true;
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		CreditCard selCreditCard = (CreditCard)parent.getItemAtPosition(position);
		// The -1 placeholder row is skipped. The chosen uno is written with commit, which finishes
		// synchronously, before the optional finish.
		if(selCreditCard.PublicCreditCardUno != -1){
			Intent intent = new Intent();
			intent.putExtra("PublicCreditCardUno", selCreditCard.PublicCreditCardUno);
			intent.putExtra("CreditCardNo", selCreditCard.getStarredCreditCardNo());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("credit_card_uno", selCreditCard.PublicCreditCardUno).commit();
			if(shouldFinishOnSelect){
				// Callers must check result code 228; the intent carries the uno and the starred
				// card number.
				setResult(228, intent);
				finish();
			}
		}
	}

	/**
	 * Does nothing when offline; otherwise posts to InsPublicCreditCard a creditCard object
	 * holding only the card's uno and the user's uno, with every other field blank or 0.
	 */
	public void onDeleteCC(CreditCard mCard){
		if(!App.isOnline(this))
			return;
		
		JsonObject jobj = new JsonObject();
		jobj.addProperty("PublicCreditCardUno", mCard.PublicCreditCardUno);
		jobj.addProperty("CreditCardNo", "");
		jobj.addProperty("NameOnCard","");
		jobj.addProperty("PublicUserUno", App.getmUser().PublicUserUno);
		jobj.addProperty("ExpiryMonth","");
		jobj.addProperty("ExpiryYear", "");
		jobj.addProperty("ZipCode", 0);
		jobj.addProperty("CVV", 0);
		
		JsonObject param = new JsonObject();
		param.add("creditCard", jobj);
		GenUtils.Log(App.base_url +"InsPublicCreditCard", param.toString());
		
		Ion.with(this).load(App.base_url +"InsPublicCreditCard" )
    	.setJsonObjectBody(param)
    	.asJsonObject()
    	.setCallback(new FutureCallback<JsonObject>() {
    	
    		@Override
    		public void onCompleted(Exception e, JsonObject resp) {
    			if((e == null) && (resp != null)){    				
    				// The response must hold InsPublicCreditCardResult with BoolResult: false
    				// shows the server's StringResult, true reloads booking data and confirms the
    				// deletion. An exception or null body goes to TransportManager.onError.
    				JsonObject jobj = resp.get("InsPublicCreditCardResult").getAsJsonObject();
    				if(!jobj.get("BoolResult").getAsBoolean()){ 
    					App.Toast(PaymentActivity.this, jobj.get("StringResult").getAsString());
    					Utils.hideVirtualKeyboard(PaymentActivity.this);
    				}
    				else {
    					Utils.getBookingData(PaymentActivity.this);
    					App.Toast(PaymentActivity.this, PaymentActivity.this.getString(R.string.card_deleted_msg));
    				}
    			}
    			else{
    				TransportManager.onError(PaymentActivity.this);			
    			}
    			
    		}
    	});

		
	}
	
}

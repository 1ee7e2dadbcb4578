/*
 * Settings screen whose order-type, vehicle-group and payment-type list preferences are filled
 * from booking data downloaded when it is created. onCreate binds the preferences, shows the app
 * version and restores summaries from display names kept in default preferences, then
 * getBookingData fetches BookingIData, saves it with App.setiData and passes each list to
 * setupPreference. When a choice changes, its label is saved under a name key so the summary
 * survives restarts. The menu action closes the screen only once the lists have loaded and
 * Utils.checkItemsSelected accepts the stored choices; a failed download closes the screen.
 */
package com.dt.ejobman;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.dt.ejobman.models.BookingIData;
import com.dt.ejobman.models.OrderType;
import com.dt.ejobman.models.PaymentType;
import com.dt.ejobman.models.VehicleGroup;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class PreferenceActivity extends android.preference.PreferenceActivity  {

	private SharedPreferences mprefs;
	ListPreference orderType,vehicleGroup,paymentType,locPreference;
	EditTextPreference versionInfo;
	/**
	 * Set when the payment list, the last of the three, is set up; being static, it keeps its
	 * value across instances of this activity.
	 */
	private static boolean isAllLoaded=false;
	Gson gson;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);		
	  addPreferencesFromResource(R.xml.preferences);
	  mprefs= PreferenceManager.getDefaultSharedPreferences(this);
	  
	  Utils.setSpannableTitle(this, null, getActionBar(),"Settings");
	  
	    paymentType =  (ListPreference) findPreference("payment_type_uno");
	    orderType =  (ListPreference) findPreference("ordertype_uno");
	    vehicleGroup =  (ListPreference) findPreference("vehicle_group_uno");
	    versionInfo = (EditTextPreference) findPreference("version_uno");
	    // Stays empty if the package lookup fails, leaving the version summary blank.
	    String ver = "";
		try {
			
			// Check for version number
			ver = "v" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {				
			e1.printStackTrace();
		}
	     setTitle( getString(R.string.settings_menu_label));
	     versionInfo.setSummary(ver);
	    gson = new Gson();

	    setSummaryFromSettings();

	    getBookingData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_preference, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until loading completes, any menu item only shows a wait message.
		if(!isAllLoaded){
			App.Toast(getApplicationContext(), getString(R.string.loading_settings_msg));
			return true;
		}
		
		String msg = 	"";		
		// On success the toast still shows after finish is called, since the activity ends only
		// after this method returns.
		if( Utils.checkItemsSelected(mprefs)){
			msg = getString(R.string.settings_updated_msg);
			finish();
		}
		else msg = getString(R.string.settings_incomplete_msg);
		App.Toast(this,msg);
		return true;
	}

	private void setListPreferenceData(ListPreference lp,CharSequence[] centries,
			CharSequence[] centryValues) {
		lp.setEntries(centries);
		lp.setEntryValues(centryValues);
	}

	

	/**
	 * A summary is replaced only when its stored name is non-empty, so unset items keep the
	 * summary from the XML.
	 */
	private void setSummaryFromSettings(){
		if(!mprefs.getString("pickup_loc_uno_name", "").contentEquals("")){
			locPreference.setSummary(mprefs.getString("pickup_loc_uno_name", ""));
		}
		
		if(!mprefs.getString("payment_type_name", "").contentEquals(""))
			paymentType.setSummary( mprefs.getString("payment_type_name", ""));
		if(!mprefs.getString("ordertype_name", "").contentEquals(""))
			orderType.setSummary( mprefs.getString("ordertype_name", ""));
		if(!mprefs.getString("vehicle_group_name", "").contentEquals(""))
			vehicleGroup.setSummary( mprefs.getString("vehicle_group_name", ""));		

	}
	
	/**
	 * Shows the progress dialog with mode 1 and hides it with mode 0 first thing in the callback,
	 * so it is dismissed on both success and failure.
	 */
	private void getBookingData(){

		String url =  Utils.getBookingDataURL(this);
		App.showProgressDialog(1, this,null);
		Ion.with(this)
		.load(url)
		.as(TypeToken.get(BookingIData.class))
		.setCallback(new FutureCallback<BookingIData>() {
			@Override
			public void onCompleted(Exception e, BookingIData iData) {
				App.showProgressDialog(0, PreferenceActivity.this,null);
				if ((e == null) && (iData != null)) {	
					App.setiData(iData);
					// The two lists are reused for each group, and clearing them before each loop
					// keeps the previous group's items out. Values are uno numbers turned into
					// strings, since ListPreference stores string values.
					List<String> entries= new ArrayList<String>();
					List<String> entryValues= new ArrayList<String>();

					// Order Types 	
					entries.clear();
					entryValues.clear();
					for (OrderType oType : iData.orderTypes) {
						entries.add(oType.OrderTypeName);
						entryValues.add("" + oType.OrderTypeUno);
					}
					// The last argument is the type code setupPreference switches on: 4 order
					// type, 3 vehicle group, 2 payment type.
					setupPreference(orderType,entries.toArray(new CharSequence[entries.size()]),entryValues.toArray(new CharSequence[entryValues.size()]),4);

					// Vehicle Groups
					entries.clear();
					entryValues.clear();
					for (VehicleGroup vGroup : iData.vGTypes) {
						entries.add(vGroup.VehicleGroupName);
						entryValues.add("" + vGroup.VehicleGroupUno);
					}					
					setupPreference(vehicleGroup,entries.toArray(new CharSequence[entries.size()]),entryValues.toArray(new CharSequence[entryValues.size()]),3);
					
					// Payment Types
					entries.clear();
					entryValues.clear();
					for (PaymentType pType : iData.pTypes) {
						entries.add(pType.PaymentTypeName);
						entryValues.add("" + pType.PaymentTypeUno);						
					}
					setupPreference(paymentType,entries.toArray(new CharSequence[entries.size()]),entryValues.toArray(new CharSequence[entryValues.size()]),2);
					
				}else 
					{
					// On failure the error is reported and the screen closes with the lists
					// unfilled.
					TransportManager.onError(PreferenceActivity.this);
					PreferenceActivity.this.finish();
					}
				}
		});	
	}

	/**
	 * Installs the entries, enables the preference and attaches listeners that capture this
	 * group's arrays and type code.
	 */
	private void setupPreference(final ListPreference listPreference,final CharSequence[] centries,final CharSequence[] centryValues, final int type){
		setListPreferenceData(listPreference, centries,centryValues);
		listPreference.setEnabled(true);
		if(type == 2) isAllLoaded = true;
		listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Re-applies the same arrays on each click, before the choice dialog opens.
				setListPreferenceData(listPreference, centries,centryValues);				
				return true;
			}
		});

		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Finds the new value's position among the entry values to look up its label. With
			// values {"5","7"} and labels {"Cash","Card"}, choosing "7" gives i = 1, so the
			// summary and stored name become "Card".
			int i = 0;
			for(CharSequence str: centryValues){
				if( str.toString().contentEquals(newValue.toString()))					
					break;
				i++;
			}
			preference.setSummary(centries[i].toString());
			// The type code picks the key the label goes under, and apply writes it
			// asynchronously. Returning true lets ListPreference persist the chosen value under
			// its own key.
			switch (type) {

			case 1://LOCATION 
				mprefs.edit().putString("pickup_loc_uno_name", centries[i].toString()).apply();
				break;
			case 2://PAYMENT
				mprefs.edit().putString("payment_type_name", centries[i].toString()).apply();
				
				break;
			case 3://VEHICLE 
				mprefs.edit().putString("vehicle_group_name", centries[i].toString()).apply();
				break;
			case 4://ORDERTYPE
				mprefs.edit().putString("ordertype_name", centries[i].toString()).apply();
				break;

			default:
				break;
			}
			return true;
				} 

		});
	}
	
	private void onError(){
		App.Toast(this,getString(R.string.error_conn));
	}
	
}

/*
 * Shows the current user's full name, user name and mobile number from App.getmUser in three edit
 * fields and applies the app font to them; nothing is saved back.
 */
package com.dt.ejobman;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;

import com.dt.ejobman.utils.Utils;

public class ProfileActivity extends ActionBarActivity {

	EditText FullName,emailAddress,phoneNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		Utils.setSpannableTitle(this, getSupportActionBar(), null,getString(R.string.profile_menu_label));
		
		FullName = (EditText) findViewById(R.id.userFullName);
		emailAddress = (EditText) findViewById(R.id.emailAddress);	
		phoneNo = (EditText) findViewById(R.id.mobileNo);	
		
		FullName.setText(App.getmUser().UserFullName);	
		emailAddress.setText(App.getmUser().UserName);	
		phoneNo.setText(App.getmUser().MobileNo);	
		Utils.setFontforEditText(new EditText[]{FullName,emailAddress,phoneNo}, this);
	}	
}

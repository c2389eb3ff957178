/*
 * Shows the settings list layout with an Up button and the account's rental info as the action bar
 * subtitle; any exception during setup is logged, not thrown.
 */
package com.sellevik.vod;

import android.os.Bundle;
import android.util.Log;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;

public class SettingsListActivity extends SelleVikBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_settings_list);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
		}
		catch(Exception ex){
			Log.e("SettingsListActivity", "Exception", ex);
		}
	}

}

package com.sellevik.vod;

import android.os.Bundle;
import android.util.Log;

import com.sellevik.vod.utility.AppUtils;
import com.sellevik.vod.utility.BaseActivity;

/**
 * Hosts the settings list layout and enables the Up arrow in the action bar.
 */
public class SettingsListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_settings_list);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			AppUtils.AccountSettings acctSettings = null;
			getSupportActionBar().setSubtitle(acctSettings.getRentalInfo());
		}
		catch(Exception ex){
			Log.e("SettingsListActivity", "Exception", ex);
		}
	}

}

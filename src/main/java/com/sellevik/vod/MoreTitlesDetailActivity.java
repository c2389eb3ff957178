/*
 * Hosts MoreTitlesDetailFragment for a chosen item, or sends the user elsewhere. When offline,
 * onCreate opens DownloadedMoviesActivity and finishes. Intents that carry data or a
 * download-completed extra go to onNewIntent. Any other intent sets the layout and, on first
 * creation, adds the fragment with the item id and category index from the launching intent.
 * onNewIntent acts only on VIEW intents: deep links start DeepLinkTask, and intents naming the
 * download directory open the downloads screen, each guarded by a shared ApiConstants flag.
 */
package com.sellevik.vod;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;
import com.sellevik.vod.utility.DeepLinkTask;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.PaymentStatusReceiver;

public class MoreTitlesDetailActivity extends SelleVikBaseActivity {
	private static String TAG = "MoreTitlesDetailActivity";
	/**
	 * Extra key whose presence sends the start intent through onNewIntent instead of the normal
	 * layout setup.
	 */
	public static String downloadCompletedExtra = "download_completed";
	
    ProgressDialog progressDialog;
    boolean closeIfNoConnection = true;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			if (savedInstanceState != null) {
				closeIfNoConnection = savedInstanceState.getBoolean("closeActivityIfNoInternetConnection");
			}
			
			Intent intentStart = this.getIntent();		
	
			boolean connected = hasConnection();
			if (connected == false) {
				Intent intent = new Intent(this, DownloadedMoviesActivity.class);
				// This activity finishes, so going back from the downloads screen does not return
				// here.
				finish();
				startActivity(intent);
			} else {
				// Intents of this kind skip the layout and fragment setup below.
				if(intentStart != null && (intentStart.getData() != null || intentStart.hasExtra(downloadCompletedExtra))) {
					onNewIntent(intentStart);
				} else {
					setContentView(R.layout.more_titles_detail);
	
					getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
					getSupportActionBar().setSubtitle(getResources().getString(R.string.app_slogan));
	
					// savedInstanceState is non-null when there is fragment state
					// saved from previous configurations of this activity
					// (e.g. when rotating the screen from portrait to landscape).
					// In this case, the fragment will automatically be re-added
					// to its container so we don't need to manually add it.
					if (savedInstanceState == null) {
						// Create the detail fragment and add it to the activity using a fragment transaction.
						Intent intent = this.getIntent();
						if (intent != null) {
							Bundle arguments = new Bundle();
							arguments.putString("item_id", intent.getStringExtra("item_id"));
							// category_index falls back to 0 when the extra is missing.
							arguments.putInt("category_index", intent.getIntExtra("category_index", 0));
			
							MoreTitlesDetailFragment fragment = new MoreTitlesDetailFragment();
							fragment.setArguments(arguments);
							getSupportFragmentManager().beginTransaction().add(R.id.more_titles_detail_container, fragment).commit();
						}
					}
	
					if (closeIfNoConnection == true) {
						closeIfNoConnection = false;
					}
				}
			}
		} 
		catch(Exception ex) {
			Log.e("MoreTitlesDetailActivity", "Exception", ex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
    	
		String action = intent.getAction();
     	
    	if(Intent.ACTION_VIEW.equals(action)) {
    		String dataString = intent.getDataString();
    		String intentExtra = intent.getStringExtra(WelcomeListActivity.DOWNLOAD_COMPLETED_EXTRA);
    		Boolean paymentStatus = intent.getBooleanExtra(PaymentStatusReceiver.PAYMENT_STATUS_EXTRA, false);
    		String downloadDir = ApiConstants.getDownloadDirPath(this); 
    		
    		// The host match ignores case; ApiConstants.deepLinkHandled is set before the task
    		// starts, so a repeated deep link is ignored while the flag stays true.
    		if ((dataString != null) && dataString.toLowerCase().contains("moviestream.example") && !ApiConstants.deepLinkHandled) {
    			ApiConstants.deepLinkHandled = true; 
    			DeepLinkTask deepLinkTask = new DeepLinkTask(dataString, this, progressDialog); 
    			deepLinkTask.execute(); 
    		
    			Log.d(TAG, "Intent Data String: " + dataString);     		    		
    		} else {
    			// Matches when either the download-completed extra or the data string contains the
    			// download directory path; ApiConstants.downloadIntentHandled stops this from
    			// opening the downloads screen a second time.
    			if (!ApiConstants.downloadIntentHandled && (((intentExtra != null) && intentExtra.contains(downloadDir)) || ((dataString != null) && (dataString.contains(downloadDir))))) {
    				ApiConstants.downloadIntentHandled = true;
	        		Intent downloadsIntent = new Intent(this, DownloadedMoviesActivity.class);
	        		startActivity(downloadsIntent);
	        	}
    		}
    	}
    	
    	Log.d(TAG, "onNewIntent: " + action);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {

			// When this is the task's only activity, relaunchApp from the base class runs first;
			// otherwise finishing returns to the previous activity in the task.
			if (this.isTaskRoot()) {
				relaunchApp();
				this.finish();
			} else {
				this.finish();
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
   
    private boolean hasConnection() {
		boolean success = false;
		
		if (NetworkUtils.isConnected(this))
			success = true;
		
		return success;
	}
}

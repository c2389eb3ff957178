package com.sellevik.vod;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.sellevik.vod.utility.ApiConstants;

public class MoviePlayerActivity extends ActionBarActivity {
	private String architecture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_movie_player);
			// May be null on some runtimes. toLowerCase below would then throw, and the exception
			// is logged by the catch.
			architecture = System.getProperty("os.arch");
			Log.i("MoviePlayerActivity", "os.arch: " + architecture);
			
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
		            // Defaults to starting playback at 0 seconds.
		            int startPositionSeconds = intent.getIntExtra("movie_start_position_seconds", 0);
		            String userSelectedBitrate = intent.getStringExtra("user_selected_bitrate");
		            String urlPlusToken = intent.getStringExtra("movie_url_plus_token");
		            arguments.putParcelable("movie_item", intent.getParcelableExtra("movie_item"));
		            arguments.putInt("movie_start_position_seconds", startPositionSeconds);
		            arguments.putString("user_selected_bitrate", userSelectedBitrate);  
		            arguments.putString("movie_url_plus_token", urlPlusToken);
					
		            Log.d("MoviePlayerActivity","Architechture: " + architecture.toLowerCase());
		            // The player fragment is added for what MovieDetailFragment.playLocally sends
		            // here: below API 16, or on the BlackBerry device type.
		            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || ApiConstants.deviceTypeId == ApiConstants.blackberryTypeId){
		            	MoviePlayerFragment fragment = new MoviePlayerFragment();
	
		            	fragment.setArguments(arguments);
		            	getSupportFragmentManager().beginTransaction().add(R.id.movie_player_container, fragment).commit();
		            }
				}
			}
		}
		catch(Exception ex){
			Log.e("MoviePlayerActivity", "Exception", ex);
		}
	}
}

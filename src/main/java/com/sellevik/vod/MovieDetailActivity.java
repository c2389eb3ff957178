package com.sellevik.vod;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;
import com.sellevik.vod.utility.MovieItem;

import java.net.URLEncoder;

/**
 * Shows one movie's details. The movie comes in through the "movie_title" parcelable extra and is
 * passed on to MovieDetailFragment.
 */
public class MovieDetailActivity extends SelleVikBaseActivity {
	String logTag = "MovieDetailActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_movie_detail);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
			getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
	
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
					arguments.putParcelable("movie_title", intent.<MovieItem>getParcelableExtra("movie_title"));
	
					MovieDetailFragment fragment = new MovieDetailFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction().add(R.id.movie_detail_container, fragment).commit();
				}
			}
		}
		catch(Exception ex){
			Log.e("MovieDetailActivity", "Exception", ex);
		}
	}
	
	public void onStoryLineClick(View v) {
		
		try {
		    TextView link = (TextView) v;
	
		    String urlTag = (String)link.getTag();
		    // The tag has the form "movieId|searchText". "|" is a regex metacharacter, so it is
		    // bracketed: "42|river" gives "42" and "river". A tag without "|" throws, and the
		    // exception is caught below.
		    String[] tagArray = urlTag.split("[|]");
		    Log.d(logTag, "Movie Tag: " + urlTag);
		    
		    String movieId = tagArray[0];
		    String searchText = tagArray[1];

		    String resultTitle = getString(R.string.titles_in_story_line);
		    resultTitle = getString(R.string.titles_in_story_line, searchText);

		    //get api url
		    String feed = ApiConstants.searchMoviesQuery + "&searchscope=" + ApiConstants.searchScopeStoryLine + "&searchtext=" + URLEncoder.encode(searchText, ApiConstants.encodingName) + "&movieid=" + movieId;
		    
			Intent intent = new Intent(this, AllTitlesActivity.class);
			intent.putExtra("all_sub_category_title", resultTitle);
			intent.putExtra("all_titles_feed", feed);
			// "-4" is the sub-category id that the search flows pass to AllTitlesActivity.
			intent.putExtra("all_titles_sub_category_id", "-4");
			startActivity(intent); 
	    }
	    catch(Exception ex) {
			Log.e("MovieDetailActivity", "Exception", ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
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
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Log.d(logTag, "Activity onRequestPermissionsResult Called with requestCode: " + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}

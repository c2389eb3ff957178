/*
 * Turns search and view intents into other screens, then closes itself. A search builds a
 * movie-search feed from the query and scope and opens AllTitlesActivity with it. A VIEW intent is
 * re-sent as a new implicit intent with the same action and data. Both paths call finish; when
 * offline, onCreate instead shows a dialog whose OK button finishes the activity.
 */
package com.sellevik.vod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchableActivity extends ActionBarActivity {
	
	// This tag identifies this app's log entries.
	private static final String TAG = "SearchableActivity";
    /**
     * Held so onDestroy can dismiss it.
     */
    AlertDialog connectivityDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// When offline nothing else runs, and because true is passed, the dialog's OK button
			// finishes the activity.
			if (checkConnectivity(true) == true) {
				setContentView(R.layout.activity_searchable);

				// Key presses the activity does not handle start a local search.
				setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

				// Get the intent, verify the action and get the query
				Intent intent = getIntent();
				String action = intent.getAction();
				if (Intent.ACTION_SEARCH.equals(action)) {
					launchSearch(intent);
				} else if (Intent.ACTION_VIEW.equals(action)) {
					openViewIntent(intent);
				} else {

					Log.d(TAG, "Create intent NOT from search");
				}
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);

			String action = intent.getAction();
			if (Intent.ACTION_SEARCH.equals(action)) {
				launchSearch(intent);
			} else if (Intent.ACTION_VIEW.equals(action)) {
				openViewIntent(intent);
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}


	private void launchSearch(Intent intent) {
		// The query comes from the intent data when present, otherwise from the
		// SearchManager.QUERY extra.
		String query = intent.getDataString();
		if(query == null){
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		String searchScope = ApiConstants.searchScopeKeywords;
		// A "SearchScope" extra overrides the default keywords scope.
		if (intent.hasExtra("SearchScope")) {
			searchScope = intent.getStringExtra("SearchScope");
		}

		String resultTitle = getString(R.string.search_result_title, query);
		String apiUrl = "";
		try {
			//get api url
			apiUrl = ApiConstants.searchMoviesQuery + "&SearchScope=" + searchScope + "&searchtext=" + URLEncoder.encode(query, ApiConstants.encodingName);
		}
		catch (UnsupportedEncodingException uex) {
			// If encoding fails, apiUrl stays empty and AllTitlesActivity still opens with that
			// empty feed.
			Log.e(TAG, "Exception", uex);
		}
			
	    // Launch all titles activity
	    Intent allTitlesIntent = new Intent(this, AllTitlesActivity.class);
		allTitlesIntent.putExtra("all_sub_category_title", resultTitle);
		allTitlesIntent.putExtra("all_titles_feed", apiUrl);
		// "-4" is the same sub-category id that MovieDetailActivity uses for its story-line
		// search.
		allTitlesIntent.putExtra("all_titles_sub_category_id", "-4");            	
	    startActivity(allTitlesIntent);
	    
	    // Finishing keeps this pass-through activity off the back stack.
	    finish(); 
	}
	
	private void openViewIntent(Intent intent) {
		Uri data = intent.getData();
		String action = intent.getAction();

		// Only the action and data are copied; extras of the incoming intent are not carried over.
		Intent newIntent = new Intent(action);
		newIntent.setData(data);
		startActivity(newIntent);
		finish();
	}
    
    @Override
    public void onDestroy() {
        // Dismissing the dialog here keeps it from outliving the activity's window.
        super.onDestroy();

        // close dialog windows if one is showing
        dismissDialog(connectivityDialog);
    }

    private void dismissDialog(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
            	dialog.dismiss();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }


    private boolean checkConnectivity(final boolean finishIfOffline){
    	boolean hasConnectivity = false;

    	boolean isConnected = NetworkUtils.isConnected(this);
        if (isConnected) {
            hasConnectivity = true;
        } else {
        	connectivityDialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.no_connectivity_message))
            .setCancelable(false)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                	// With false, OK would only close the dialog and leave the activity open.
                	if (finishIfOffline == true) {
                        finish();
                	}
                }
            }).show();
        }
    	
    	return hasConnectivity;
    }	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

/*
 * Lists tags fetched from the server and opens a title search for the one the user taps. onCreate
 * attaches an empty adapter and a click listener to the list, then starts LoadTagsTask. That task
 * stores the fetched StreamInfo list in the tags field off the main thread, and onPostExecute adds
 * each entry's URL text to the adapter in the same order. A tap reads the tag at that position
 * from tags, so the adapter and the tags list have to stay index-aligned. openTagTitles builds the
 * search query and passes it to AllTitlesActivity.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.StreamInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An activity listing the tags. Selecting a tag opens the titles found for it.
 */
public class TagsActivity extends ActionBarActivity {
	// ===========================================================
	// Fields
	// ===========================================================
	private static String TAG = "TagsActivity";
	/**
	 * In each StreamInfo, the URL field holds the tag name that is shown and searched, and the
	 * title field holds the tag id.
	 */
	ArrayList<StreamInfo> tags;
	ListView tagList;
	private ArrayAdapter<String> tagAdapter;
	AlertDialog connectivityDialog = null;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.activity_tags);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.tagList = (ListView) this.findViewById(R.id.tagList);
			final int layoutID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.layout.my_simple_list_item_activated_1 : R.layout.my_simple_list_item_checked);
			// Created with no items; LoadTagsTask fills it once the fetch returns.
			this.tagAdapter = new ArrayAdapter<String>(this, layoutID);
			tagList.setAdapter(tagAdapter);
			this.tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// When offline, the tap only shows the dialog; false keeps this screen open
					// after OK.
					if (checkConnectivity(false)) {
						final String tagName = tags.get(position).getUrl();
						final String tagId = tags.get(position).getTitle();
						final String searchscope = ApiConstants.searchScopeTag;
						// The result title uses the tag name in lower case.
						final String allSubCategoryTitle = getString(R.string.search_result_title, tagName.toLowerCase());
						openTagTitles(tagName, tagId, searchscope, allSubCategoryTitle);
					}
				}
			});
			// Started after the listener is attached; until the task finishes, the list has no
			// rows to tap.
			new LoadTagsTask().execute();
		} catch (final Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public void openTagTitles(final String searchtext, final String tagId, final String searchscope, final String allSubCategoryTitle) {
		// URLEncoder turns spaces into + and & into %26, so a tag such as "rock & roll" becomes
		// rock+%26+roll and cannot split the query; if encoding fails, the URL stays empty and the
		// intent is still started.
		String rssURL = "";
		try {
			// Only the search text is URL-encoded. searchscope and tagId are appended as they
			// are.
			rssURL = ApiConstants.searchMoviesQuery + "&searchscope=" + searchscope + "&searchtext=" + URLEncoder.encode(searchtext, ApiConstants.encodingName) + "&tagid="
					+ tagId;
		} catch (final UnsupportedEncodingException e) {
			Log.e(TAG, "Exception", e);
		}
		final Intent tagTitleIntent = new Intent(this, AllTitlesActivity.class);
		// AllTitlesActivity receives the screen title, the feed URL and the sub-category id under
		// these extra keys.
		tagTitleIntent.putExtra("all_sub_category_title", allSubCategoryTitle);
		tagTitleIntent.putExtra("all_titles_feed", rssURL);
		tagTitleIntent.putExtra("all_titles_sub_category_id", "-4");
		startActivity(tagTitleIntent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Close this activity when the Home button in the Action Bar
		// is clicked.
		if (id == android.R.id.home) {
			// Home in the action bar simply finishes, returning to whatever screen is below.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is closed on pause and is not shown again on resume.
		dismissDialog(this.connectivityDialog);
	}

	private void dismissDialog(final AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (final Exception e) {
			// Do nothing
		}
	}

	private boolean checkConnectivity(final boolean finishOnDismiss) {
		// Returns NetworkUtils' answer; when offline it also shows a non-cancelable dialog whose
		// OK finishes the activity only if finishOnDismiss is true.
		final boolean isConnected = NetworkUtils.isConnected(this);
		boolean isOnline = false;
		if (isConnected)
			isOnline = true;
		else
			this.connectivityDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.no_connectivity_message)).setCancelable(false).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (finishOnDismiss)
								TagsActivity.this.finish();
						}
					}).show();
		return isOnline;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private class LoadTagsTask extends AsyncTask<Void, Void, ArrayList<StreamInfo>> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected ArrayList<StreamInfo> doInBackground(final Void... params) {
			// The field is assigned here on the background thread, before onPostExecute fills the
			// adapter on the main thread, so click positions can index into it.
			TagsActivity.this.tags = SelleVikHelper.fetchTags();
			return TagsActivity.this.tags;
		}

		@Override
		protected void onPostExecute(final ArrayList<StreamInfo> tags) {
			// Rows are added in list order, which keeps adapter position i pointing at
			// tags.get(i).
			for (int i = 0; i < tags.size(); i++) {
				final StreamInfo tag = tags.get(i);
				TagsActivity.this.tagAdapter.add(tag.getUrl());
				TagsActivity.this.tagAdapter.notifyDataSetChanged();
			}
		}
	}
}

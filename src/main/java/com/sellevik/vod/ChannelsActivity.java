/*
 * Shows a list of channels that is loaded in the background by SelleVikHelper.fetchChannels, using
 * the screen width, while a non-cancelable progress dialog is shown. The fetched list is stored in
 * the channels field and fed into the adapter on the UI thread. A channel button's tag holds its
 * list position. Tapping it checks connectivity and then opens AllTitlesActivity with a channel
 * search feed built from that channel. Both dialogs are kept in fields so that onPause and
 * onDestroy can dismiss them.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikBaseActivity;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ProductInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ChannelsActivity extends SelleVikBaseActivity {

    private static String TAG = "ChannelsActivity";
	
    /**
     * Set in onCreate; getChannelListView looks it up again only if this is still null.
     */
    private ListView channelList;
	ChannelAdapter adapter;
	ProgressDialog progressDialog;
	
	/**
	 * Filled by the background task, which assigns it on the worker thread. openChannel indexes
	 * into it, so it must be loaded before any channel is opened.
	 */
	ArrayList<ProductInfo> channels = null;
	
	/** Alert dialog that informs the user that they are not connected */
	AlertDialog noConnectivityDialog  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_channels);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
	        
	        channelList = (ListView) findViewById(R.id.channelList);
			adapter = new ChannelAdapter(this);
	        setChannelAdapter(adapter);
	        
	        /**
			 * Load in the list of channels
			 */
			if (channels != null) {
				addChannels(channels);
			} else {
				// The results reach the adapter later, in onPostExecute on the UI thread.
				new LoadChannelsTask().execute();
			}	        
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

    /**
     * The clicked view's tag must be an Integer position. Any failure, including a bad cast, is
     * caught and logged. The debug line is logged even when there is no connection.
     */
    public void goToChannelOnClickHandler(View view) {
		try {
            if (checkConnectivity()) {
                openChannel((Integer) view.getTag());
            }
            Log.d(TAG, "Goto Channel button tapped");
        } catch (Exception e) {
            Log.e(TAG, "Exception in IO Thread", e);
		}
	}
	
	public void openChannel(int position){
    	// The description is used as both the shown title and the search text, and the name
    	// becomes the channel id.
    	ProductInfo product = channels.get(position);
    	String channelTitle = product.getDescription();
    	String channelId = product.getName();
    	String subCategory = ApiConstants.searchScopeChannel;

        String title = getString(R.string.channel_result_title, channelTitle);
        String urlString = "";
        try {
            // URLEncoder turns a space into "+", so a title of "News 24" gives
            // "&searchtext=News+24". If the encoding fails, urlString stays "" and
            // AllTitlesActivity is still started with an empty feed.
            urlString  = ApiConstants.searchMoviesQuery + "&searchscope=" + subCategory + "&searchtext=" + URLEncoder.encode(channelTitle, ApiConstants.encodingName) + "&channelid=" + channelId;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Exception", e);
        }
        Intent intent = new Intent(ChannelsActivity.this, AllTitlesActivity.class);
        intent.putExtra("all_sub_category_title", title);
        intent.putExtra("all_titles_feed", urlString);
        intent.putExtra("all_titles_sub_category_id", "-4");
        intent.putExtra("channel_position", position);
        startActivity(intent);
	}
	
	private void addChannels(ArrayList<ProductInfo> list){
		// The list is cleared first so that reloading does not duplicate entries. The adapter is
		// notified after each item it adds.
		adapter.clear();
        final int length = list.size();
        for (int i = 0; i < length; i++) {
        	ProductInfo product = list.get(i);
        	adapter.add(product);
        	adapter.notifyDataSetChanged();
		} 
	}
	
	protected ListView getChannelListView() {
        // The fallback looks for R.id.downloadMovieList.
        if (channelList == null) 
        	channelList = (ListView) findViewById(R.id.downloadMovieList);
        return channelList;
    }

    /**
     * Binds the adapter to whichever list getChannelListView resolves.
     */
    protected void setChannelAdapter(ListAdapter listAdapter) {
    	getChannelListView().setAdapter(listAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When this activity is the task root, relaunch the app before finishing.
            if(this.isTaskRoot()) {
                relaunchApp(); 
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private class LoadChannelsTask extends AsyncTask<Void, Void, ArrayList<ProductInfo>> {
        @Override
        protected void onPreExecute() {
			// The arguments true and false make the dialog indeterminate and not cancelable by the
			// user. It is closed in onChannelsLoaded or in onDestroy.
			progressDialog = ProgressDialog.show(ChannelsActivity.this,
					"",
					getString(R.string.loading), true, false);        	
        }

        /**
         * Runs on the worker thread through doInBackground. It also stores the result in the
         * channels field that openChannel reads.
         */
        protected ArrayList<ProductInfo> loadChannels(Void... foo) {
        	// The screen width is passed on to the channel fetch.
            int width;
            // Display.getSize exists from API 13; older devices use getWidth instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                ChannelsActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
                width = size.x;
            } else {
                width = ChannelsActivity.this.getWindowManager().getDefaultDisplay().getWidth();
            }
        	
			channels =	SelleVikHelper.fetchChannels(width);
			return channels;
        }

        @Override
        protected ArrayList<ProductInfo> doInBackground(Void... foo) {
            return loadChannels(foo);
        }

        @Override
        protected void onPostExecute(ArrayList<ProductInfo> result) {
        	// onPostExecute runs on the UI thread, so the adapter can be changed safely from here.
        	onChannelsLoaded(result);
        }
        
        protected void onChannelsLoaded(ArrayList<ProductInfo> result) {
            addChannels(result);
            dismissProgressDialog(progressDialog);
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        // Make sure the no connectivity dialog is not visible
        dismissAlertDialog(noConnectivityDialog);
    }

    @Override 
    public void onDestroy() {
        // Closes a dialog still showing when the load outlives the activity, so it is not left
        // attached to a destroyed window.
        dismissProgressDialog(progressDialog);
        super.onDestroy();
    }    

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Null-safe; any exception thrown while dismissing is ignored.
     */
    private void dismissAlertDialog(AlertDialog alert) {
        try {
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Do nothing
        }
    }

    private void dismissProgressDialog(ProgressDialog progressDialog) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Do nothing
        }
    }

    /**
     * Returns true when a connection exists. Otherwise it shows an alert that cannot be cancelled
     * and has only an OK button, and stores it so onPause can dismiss it.
     */
    private boolean checkConnectivity() {
        boolean success = false;

        // Make sure we are connected
        if (NetworkUtils.isConnected(this)) {
            success = true;
        } else {
            noConnectivityDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.no_connectivity_message))
                    .setCancelable(false)
                    .setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing to do here really
                        }
                    }).show();
        }

        return success;
    }
}

/*
 * Shows the welcome menu as a single-choice list whose rows are SubtitleTrack items kept in the
 * shared SubtitleTracks.tracks list. The host activity calls buildMenu to refill that list from
 * AccountSettings and ApiConstants, and onListItemClick dispatches on each row's string-resource
 * id to open another screen or a dialog. The checked row is tracked in activatedPosition and kept
 * across recreation through saved state. Most rows first need a network connection, tested by
 * checkConnectivity, which shows a dialog when offline.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;
import com.sellevik.vod.utility.SubtitleTracks;
import com.sellevik.vod.utility.SubtitleTracks.SubtitleTrack;

public class WelcomeListFragment extends ListFragment {

	/**
	 * Built over SubtitleTracks.tracks, so rows added straight to that list appear only after
	 * notifyDataSetChanged.
	 */
	ArrayAdapter<SubtitleTrack> adapter;
	FragmentActivity hostActivity;
	AlertDialog noConnectivityDialog = null;
	AlertDialog notSupportedDialog = null;
	AlertDialog howToRentDialog = null;
	AlertDialog howToRenewDialog = null;	
	
	/**
	 * Index of the checked row, or INVALID_POSITION when none is tracked.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	
	private static String TAG = "WelcomeListFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			hostActivity = getActivity();			
			//create array adapter for tracks
			int listItemId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.layout.my_simple_list_item_activated_1 : R.layout.my_simple_list_item_checked;
            adapter = new ArrayAdapter<SubtitleTrack>(hostActivity, listItemId, SubtitleTracks.tracks);
            setListAdapter(adapter);			
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first row is checked by default, then replaced by a saved position if one exists.
		setActivatedPosition(0);
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			activatedPosition = savedInstanceState.getInt("activated_position");
			setActivatedPosition(activatedPosition);
		}
	}	
	
	/**
	 * Rebuilds every row from scratch, so calling it again for the same account state does not
	 * duplicate rows.
	 */
	public void buildMenu(Boolean showEverything) {
		// Clearing through the adapter empties the shared tracks list it is built on before the
		// new rows are appended.
		adapter.clear();

		// With showEverything false the downloaded-movies row is placed first; with true it
		// follows Watch movies and Channels.
		if (!showEverything) {
			addDownloadedItem(showEverything);
		}
		
        SubtitleTrack watchMovies = new SubtitleTrack(R.string.welcome_item_watch_movies, getString(R.string.welcome_item_watch_movies), showEverything);
        SubtitleTracks.tracks.add(watchMovies);
		
        SubtitleTrack channels = new SubtitleTrack(R.string.welcome_item_channels, getString(R.string.welcome_item_channels), showEverything);
        SubtitleTracks.tracks.add(channels);
        
        if (showEverything) {
			addDownloadedItem(showEverything);			
		}
        
        // Linked devices get Settings, and a link row too if the user is anonymous; unlinked
        // devices get only the link row.
        if (AccountSettings.getLinkedDevice()) {			
			SubtitleTrack settings = new SubtitleTrack(R.string.welcome_item_settings, getString(R.string.welcome_item_settings), showEverything);
	        SubtitleTracks.tracks.add(settings);
	        
			if (AccountSettings.getAnonymousUser()) {				
				SubtitleTrack managePayments = new SubtitleTrack(R.string.welcome_item_link_your_device, getString(R.string.welcome_item_link_your_device), showEverything);
				SubtitleTracks.tracks.add(managePayments);
			}
		}
		else {  
			SubtitleTrack linkYourDevice = new SubtitleTrack(R.string.welcome_item_link_your_device, getString(R.string.welcome_item_link_your_device), showEverything);
	        SubtitleTracks.tracks.add(linkYourDevice);  
		}
        
        // Purchase rows appear only when the portal is disabled.
        if (!AccountSettings.getPortalEnabled()) {        
        	
        	// The carrier-billing row depends on the network country ISO code, uppercased and
        	// trimmed before the comparison.
        	String countryId = ((TelephonyManager) hostActivity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase().trim();
        	Log.d(TAG, "Country ID: " + countryId);
        	if (countryId.equals("NG")) {			
    			// A non-null server-supplied label in carrierBillingMenuText, inAppBuyMenuText or onlineBuyMenuText replaces the built-in
    			// text. The row id stays the same, so click handling does not change.
    			SubtitleTrack buyAirtime = ApiConstants.carrierBillingMenuText != null ? 
    					new SubtitleTrack(R.string.welcome_item_buy_airtime, ApiConstants.carrierBillingMenuText, showEverything.booleanValue()) : new SubtitleTrack(R.string.welcome_item_buy_airtime, getString(R.string.welcome_item_buy_airtime), showEverything.booleanValue());
    	        SubtitleTracks.tracks.add(buyAirtime);
    		}	
        	
        	// The in-app purchase row is added only when ApiConstants.isMarketInstalled reports
        	// true.
        	if (ApiConstants.isMarketInstalled(hostActivity)) {			
    			SubtitleTrack buyPlayBillingTrial = ApiConstants.inAppBuyMenuText != null ? 
    					new SubtitleTrack(R.string.welcome_item_buy_in_app_purchase_google, ApiConstants.inAppBuyMenuText, showEverything.booleanValue()) : new SubtitleTrack(R.string.welcome_item_buy_in_app_purchase_google, getString(R.string.welcome_item_buy_in_app_purchase_google), showEverything.booleanValue());
    	        SubtitleTracks.tracks.add(buyPlayBillingTrial);
    		}        	
			    		
    		SubtitleTrack buyOnlinePurchase = ApiConstants.onlineBuyMenuText != null ? 
        	new SubtitleTrack(R.string.welcome_item_buy_online_purchase, ApiConstants.onlineBuyMenuText, showEverything.booleanValue()) : new SubtitleTrack(R.string.welcome_item_buy_online_purchase, getString(R.string.welcome_item_buy_online_purchase), showEverything.booleanValue());
            SubtitleTracks.tracks.add(buyOnlinePurchase);	
        	
        }
		
        // Sign-up shows for unlinked devices, and for linked ones when getAnonymousUser is
        // true.
        if (!AccountSettings.getLinkedDevice() || AccountSettings.getAnonymousUser()) {
        	SubtitleTrack signUp = new SubtitleTrack(R.string.welcome_item_sign_up, getString(R.string.welcome_item_sign_up), showEverything);
            SubtitleTracks.tracks.add(signUp);	
        }

        // Example: a linked, non-anonymous device with the portal disabled, country NG, market
        // installed and showEverything true gets Watch movies, Channels, Downloaded (if enabled),
        // Settings, airtime, in-app, online purchase, FAQ and Contact support.
        if (AccountSettings.getLinkedDevice()) {
        	SubtitleTrack faq = new SubtitleTrack(R.string.welcome_item_faq, getString(R.string.welcome_item_faq), showEverything);
            SubtitleTracks.tracks.add(faq);	
            
            SubtitleTrack support = new SubtitleTrack(R.string.welcome_item_contact_support, getString(R.string.welcome_item_contact_support), showEverything);
            SubtitleTracks.tracks.add(support);
        }
        
		// The list was changed directly, so the adapter must be told to redraw; the check then
		// returns to the first row.
		adapter.notifyDataSetChanged();
		setActivatedPosition(0);		
	}
	
	/**
	 * Picks the supported row on Ice Cream Sandwich and later and the not-supported row before
	 * that; either one is added only when getDownloadingEnabled allows it.
	 */
	private void addDownloadedItem(Boolean showEverything) {
		// Unlike the other rows, this row always passes true as the third argument, whatever
		// showEverything is.
		SubtitleTrack downloadedMovies =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new SubtitleTrack(R.string.welcome_item_downloaded_movies, getString(R.string.welcome_item_downloaded_movies), true) : 
			new SubtitleTrack(R.string.welcome_item_downloaded_movies_not_supported, getString(R.string.welcome_item_downloaded_movies_not_supported), true);
        
        if (AccountSettings.getDownloadingEnabled(showEverything)) {        	
        	SubtitleTracks.tracks.add(downloadedMovies);
        }
	}
	
	@Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    	super.onListItemClick(listView, view, position, id);
    	SubtitleTrack selectedTrack = (SubtitleTrack) getListAdapter().getItem(position);
    	// Rows are matched by string-resource id rather than position, because the set and order
    	// of rows vary with account state.
    	int titleId = selectedTrack.getTrackId();    	
   
    	// The two downloaded-movies rows are handled before the connectivity check, so they work
    	// offline.
    	if (position != ListView.INVALID_POSITION && titleId == R.string.welcome_item_downloaded_movies) {
    		Intent downloadedMoviesIntent = new Intent(getActivity(), DownloadedMoviesActivity.class);
			startActivity(downloadedMoviesIntent);
    	} else if (position != ListView.INVALID_POSITION && titleId == R.string.welcome_item_downloaded_movies_not_supported) {
    		notSupportedDialog = new AlertDialog.Builder(hostActivity).setTitle(R.string.downloaded_movies_not_supported_title)
 				   .setMessage(R.string.downloaded_movies_not_supported_message)
 			       .setPositiveButton(R.string.button_ok, null).setIcon(R.drawable.ic_launcher).show();
    	} else if (position != ListView.INVALID_POSITION && 
    		checkConnectivity()) { 
        	
        	setActivatedPosition(position);
        		
        	if (titleId == R.string.welcome_item_watch_movies) {
        		Intent allTitlesIntent = new Intent(getActivity(), MoreTitlesDetailActivity.class);
				startActivity(allTitlesIntent);
        	}
        	else if (titleId == R.string.welcome_item_channels) {
        		Intent channelsIntent = new Intent(getActivity(), ChannelsActivity.class);
				startActivity(channelsIntent);
        	}
        	else if (titleId == R.string.welcome_item_search) {			
        		hostActivity.onSearchRequested();
        	}
        	else if (titleId == R.string.welcome_item_search_by_tags) {			
        		Intent tagSearchIntent = new Intent(getActivity(), TagsActivity.class);
				startActivity(tagSearchIntent); 
        	}
        	else if (titleId == R.string.welcome_item_settings) {			
        		Intent settingsIntent = new Intent(getActivity(), SettingsListActivity.class);
				startActivity(settingsIntent);
        	}
        	else if (titleId == R.string.welcome_item_how_to_rent_subscribe && ApiConstants.deviceTypeId == ApiConstants.blackberryTypeId) {
        		howToRentDialog = new AlertDialog.Builder(getActivity()).setTitle(ApiConstants.howToRentText.getKey())
  				   .setMessage(ApiConstants.howToRentText.getValue())
  			       .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
        	}
        	else if (titleId == R.string.welcome_item_how_to_renew_subscription && ApiConstants.deviceTypeId == ApiConstants.blackberryTypeId) {
        		howToRenewDialog = new AlertDialog.Builder(getActivity()).setTitle(ApiConstants.howToRenewText.getKey())
  				   .setMessage(ApiConstants.howToRenewText.getValue())
  			       .setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
        	}
			else if (titleId == R.string.welcome_item_link_your_device) {	
				Intent signInIntent = new Intent(getActivity(), SignInActivity.class);
				startActivity(signInIntent);
			}
			else if (titleId == R.string.welcome_item_sign_up) {
				Intent directIntent = new Intent(getActivity(), WebBrowserActivity.class);			
				String registerUrl = ApiConstants.registerUrl;
				directIntent.putExtra("url_string", registerUrl);
				startActivity(directIntent);
			}
			else if (titleId == R.string.welcome_item_buy_online_purchase) {
				Intent directIntent = new Intent(getActivity(), WebBrowserActivity.class);			
				String cartUrl = ApiConstants.cartUrl;
				directIntent.putExtra("url_string", cartUrl);
				startActivity(directIntent);
			}
			else if (titleId == R.string.welcome_item_buy_in_app_purchase_google) {
				final Intent buyGoogleIntent = new Intent(getActivity(), BuyListActivityGoogle.class);
				buyGoogleIntent.putExtra("RestoreOperation", false);
				startActivity(buyGoogleIntent);				
			}
			else if (titleId == R.string.welcome_item_restore_in_app_purchases) {
				if (ApiConstants.isMarketInstalled(hostActivity)) {
					final Intent buyGoogleIntent = new Intent(getActivity(), BuyListActivityGoogle.class);
					buyGoogleIntent.putExtra("RestoreOperation", true);
					startActivity(buyGoogleIntent);
				}				
			}
			else if (titleId == R.string.welcome_item_faq) {
				Intent directIntent = new Intent(getActivity(), WebBrowserActivity.class);			
				String faqUrl = ApiConstants.faqUrl;
				directIntent.putExtra("url_string", faqUrl);
				startActivity(directIntent);
			}	        	
			else if (titleId == R.string.welcome_item_contact_support) {
				Intent directIntent = new Intent(getActivity(), WebBrowserActivity.class);			
				String supportTicketUrl = ApiConstants.supportTicketUrl;
				directIntent.putExtra("url_string", supportTicketUrl);
				startActivity(directIntent);
			}			
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a valid position is saved, so onViewCreated keeps the default first row otherwise.
		if (activatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activatedPosition);
		}
	}
    
    /**
     * INVALID_POSITION unchecks the previously activated row; any other value checks that row.
     * Either way focus moves to the list and the value is stored.
     */
    private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		getListView().requestFocus();
		activatedPosition = position;
	}
    
    @Override
	public void onPause() {
		super.onPause();
		
		// All four dialogs are dismissed on pause; null or hidden ones are skipped.
		dismissDialog(noConnectivityDialog);
		dismissDialog(notSupportedDialog);
		dismissDialog(howToRentDialog);
		dismissDialog(howToRenewDialog);
	}
	
	/**
	 * Dismisses only a showing dialog and swallows any exception from dismiss.
	 */
	private void dismissDialog(AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}
    
    /**
     * Returns true when connected; otherwise shows a non-cancelable notice with an OK button and
     * returns false.
     */
    private boolean checkConnectivity() {
		
		boolean hasConnectivity = NetworkUtils.isConnected(hostActivity);
		if (hasConnectivity) {
			return true;
		} else {
			noConnectivityDialog = new AlertDialog.Builder(hostActivity)
			   .setMessage(getString(R.string.no_connectivity_message))
		       .setCancelable(false)
		       .setTitle(R.string.app_name)
		       .setIcon(R.drawable.ic_launcher)
		       .setPositiveButton(R.string.button_ok, null).show();
		}
		return false;
	}
}

/*
 * Drives the welcome screen: it routes incoming view intents to deep-link or downloaded-movie
 * handling, then, when online, opens the title detail screen and loads the account in background
 * tasks before filling the hosted WelcomeListFragment menu. When offline it builds only the
 * reduced menu. Static flags in ApiConstants (deepLinkHandled, downloadIntentHandled) stop a
 * repeated intent from being handled twice until the back key clears them. After a successful
 * account load it shows a welcome image that opens a title search, and its dialogs are dismissed
 * on pause or destroy.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.sellevik.vod.utility.BillingHelper;
import com.sellevik.vod.utility.BillingResult;
import com.sellevik.vod.utility.DeepLinkTask;
import com.sellevik.vod.utility.Inventory;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikApplication;
import com.sellevik.vod.utility.SelleVikBaseActivity;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;
import com.sellevik.vod.utility.PaymentStatusReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class WelcomeListActivity extends SelleVikBaseActivity {

	/**
	 * Modal dialog shown by InitTask while the account loads; RefreshTask and onDestroy also
	 * dismiss it.
	 */
	ProgressDialog loadingDialog;
	/**
	 * Handed to DeepLinkTask when a deep link arrives and dismissed in onDestroy.
	 */
	ProgressDialog progressDialog;
	
	BillingHelper billingHelper;
	
	// Misc. objects
	private static String TAG = "WelcomeListActivity";
	/**
	 * Trial lengths in days.
	 */
	public static final int[] TRIAL_DAYS = { 7, 30 };
	/**
	 * Intent extra whose value is compared against the download directory path in onNewIntent.
	 */
	public static String DOWNLOAD_COMPLETED_EXTRA = "download_completed";
	/**
	 * Saved and restored across recreation under the key "closeActivityIfNoInternetConnection".
	 */
	boolean closeIfNoInternet = true;	
	boolean consumed = false;
	
	// Alert dialogs
	AlertDialog infoDialog = null;
	AlertDialog inventoryErrorDialog = null;
	AlertDialog errorDialog = null;
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_welcome);
			
			// Restore saved instance state
			if (savedInstanceState != null) {
				// Brings back the flag written by onSaveInstanceState.
				closeIfNoInternet = savedInstanceState.getBoolean("closeActivityIfNoInternetConnection");
			}			

	        // See if we have an intent to process
	        Intent intent = getIntent();
	    	if (intent != null) {
	    		boolean handleIntent = false;
	    		
	        	// Only intents that carry a data URI or the download-completed extra are routed
	        	// through onNewIntent; a plain launch skips it.
	        	if (intent.getData() != null) {
	    			handleIntent = true;
	    		} else {
	    			if (intent.hasExtra(DOWNLOAD_COMPLETED_EXTRA)) {
	    				handleIntent = true;
	    			}
	    		}
	        	
	    		if (handleIntent) {
	    			onNewIntent(intent);
	    		}	    		
	    	}
	    	
			// Online, the detail screen is started at once while the account loads behind it; the
			// menu is filled later by InitTask.
			if (this.isOnline(false)) {
				
		        final Intent movieIntent = new Intent(this, MoreTitlesDetailActivity.class);
		        startActivity(movieIntent);
		    	
		    	new InitTask().execute();		    	
	    				
				// Screen texts for the how-to dialogs are fetched only on BlackBerry devices, the
				// only device type whose menu clicks read them.
				if (ApiConstants.deviceTypeId == ApiConstants.blackberryTypeId) {
					new PrefsTask().execute();
				}				
			} else {
				// Offline, the menu is built with showEverything false, which puts the
				// downloaded-movies row first.
				getSupportActionBar().setSubtitle(getString(R.string.offline_mode_message));
				WelcomeListFragment listFragment = (WelcomeListFragment) getSupportFragmentManager().findFragmentById(R.id.welcome_list);
				listFragment.buildMenu(false);
			}	
			
			if (closeIfNoInternet) {						
				closeIfNoInternet = false;
			}

		} catch (Exception e) {			
			Log.e(TAG, "Exception in IO Thread", e);
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		String action = intent.getAction();
		
		// Only ACTION_VIEW intents are acted on; any other action is just logged.
		if (Intent.ACTION_VIEW.equals(action)) {
			String data = intent.getDataString();
			String downloadCompleteAction = intent.getStringExtra(DOWNLOAD_COMPLETED_EXTRA);
			Boolean paypalPayment = intent.getBooleanExtra(PaymentStatusReceiver.PAYMENT_STATUS_EXTRA, false);
			// A download intent matches when either its extra or its data string contains this
			// path.
			final String downloadDirPath = ApiConstants.getDownloadDirPath(this);
			
			// The host match ignores case. deepLinkHandled lets only one deep link start until
			// onBackPressed clears it.
			if (data != null && data.toLowerCase().contains("moviesite.example") && !ApiConstants.deepLinkHandled) {
				ApiConstants.deepLinkHandled = true;
				
				new DeepLinkTask(data, this, progressDialog).execute();
				Log.d(TAG, "Intent Data String: " + data);
			}
			else if ((!ApiConstants.downloadIntentHandled) && ((downloadCompleteAction != null && downloadCompleteAction.contains(downloadDirPath)) ||
				(data != null && data.contains(downloadDirPath)))) {
				ApiConstants.downloadIntentHandled = true;
				
				Intent downloadedMoviesIntent = new Intent(this, DownloadedMoviesActivity.class);
				startActivity(downloadedMoviesIntent);
			}
		}		
		Log.d(TAG, "onNewIntent: " + action);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Read back in onCreate under the same key.
	    savedInstanceState.putBoolean("closeActivityIfNoInternetConnection", this.closeIfNoInternet);
	}
		
	/**
	 * Runs loadAccount off the UI thread behind a modal loading dialog. An empty result means
	 * success.
	 */
	private class InitTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(WelcomeListActivity.this);
			loadingDialog.setIcon(R.drawable.ic_launcher);
			loadingDialog.setTitle(R.string.app_name);
			loadingDialog.setMessage(getString(R.string.welcome_loading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... unused) {
			return loadInitialData(unused);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onInitFinished(result);
		}
		
		protected String loadInitialData(Void... unused) {
			return loadAccount();
		}
		
		/**
		 * Runs on the UI thread after loadAccount; an empty errorMessage means success.
		 */
		protected void onInitFinished(String errorMessage) {
			WelcomeListFragment listFragment = (WelcomeListFragment) getSupportFragmentManager().findFragmentById(R.id.welcome_list);
			if (listFragment != null) {
				// The full menu is built whether or not loading failed.
				listFragment.buildMenu(true);
			}
			
			if (!errorMessage.equals("")) {				
				// No dialog is shown once the activity is finishing, since it could not be
				// displayed.
				if (isFinishing()) {
					return;
				}
				
				dismissProgress(loadingDialog);				
				// Not cancelable, and its OK button finishes the activity, so an account error
				// leaves no way to stay on this screen.
				errorDialog = new AlertDialog.Builder(WelcomeListActivity.this)
                .setTitle(R.string.error_title)
                .setMessage(errorMessage)
                .setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
                }).show();
			} else {
				// Purchase menus are reloaded only when the portal is disabled, the same condition
				// under which the fragment adds the buy rows.
				if (!AccountSettings.getPortalEnabled()) {
					new RefreshTask().execute();
				}
				
				getSupportActionBar().setSubtitle(AccountSettings.getRentalInfo());
				showWelcomeImage();
			}			
			// Also reached after the error dialog is shown; dismissProgress skips a dialog that is
			// already hidden.
			dismissProgress(loadingDialog);
		}
	}
	
	/**
	 * Runs on the background thread and returns either an empty string or the error text from
	 * SelleVikHelper.loadAccountInfo.
	 */
	private String loadAccount() {
		String errorMessage = "";
		
		String deviceSerial = ApiConstants.getDeviceSerial(this);
		
		// Retrieve the saved user id from the last session
		SharedPreferences prefs = getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);		
		// Falls back to ApiConstants.defaultUserId when no user id was saved in the private
		// preferences.
		String userId = prefs.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
		
		// An empty result means no error
		String accountResult = SelleVikHelper.loadAccountInfo(userId, deviceSerial, SelleVikHelper.getScreenSizeCode(getResources()), this);
		
		if (!accountResult.isEmpty()) {
			errorMessage = accountResult;
		}
		return errorMessage;
	}	
	
	/**
	 * Reloads purchase menus in the background, then rebuilds the fragment menu so it reflects the
	 * new values.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Integer> {
		// run in UI thread
	    @Override
	    protected void onPreExecute()
	    {
	    }
		
		// run in background thread
	    @Override
	    protected Integer doInBackground(Void... unused) {
	    	return loadPurchaseMenus(unused);
	    }
		    
		// run in UI thread
	    @Override 
	    protected void onPostExecute(Integer result) {
	    	refreshFragment(result);	    
	    }
		
		protected Integer loadPurchaseMenus(Void... unused) {
	    	SelleVikHelper.loadPurchaseMenus();
	    	// The returned 1 carries no information; refreshFragment does not read it.
	    	return 1;
		}
		
		protected void refreshFragment(Integer result) {			
			// Skips the UI work once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			
			// The loading dialog is normally already gone by now; calling again is harmless
			// because dismissProgress checks isShowing.
			dismissProgress(WelcomeListActivity.this.loadingDialog);
			
			WelcomeListFragment listFragment = (WelcomeListFragment) getSupportFragmentManager().findFragmentById(R.id.welcome_list);
			if (listFragment != null) {
				listFragment.buildMenu(true);
			}
			
		}
	}	
	
	/**
	 * Loads the three screen texts into ApiConstants.howToRentText, linkDeviceText and howToRenewText. The fragment's
	 * BlackBerry how-to dialogs read howToRentText and howToRenewText.
	 */
	private class PrefsTask extends AsyncTask<Void, Void, Integer> {
		// run in UI thread
	    @Override
	    protected void onPreExecute()
	    {
	    }
		
		// run in background thread
	    @Override
	    protected Integer doInBackground(Void... unused) {
	    	return loadPreferences(unused);
	    }
		    
		// run in UI thread
	    @Override 
	    protected void onPostExecute(Integer result) {
	    	onPreferencesLoaded(result);	    
	    }
		
	    protected Integer loadPreferences(Void... unused) {
	    	loadLabels();
	    	// The returned value is constant and onPreferencesLoaded does nothing with it.
	    	return 1;
	    }
	    
	    protected void onPreferencesLoaded(Integer result) {	    	
	    }
	}	
	
	/**
	 * Dismisses the dialog only if it exists and is showing; any exception from dismiss is
	 * swallowed, so callers can call it more than once.
	 */
	private void dismissProgress(final ProgressDialog progress) {
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception ex) {
		}
	}	
	
	/**
	 * Runs on PrefsTask's background thread and writes the fetched texts into static ApiConstants
	 * fields that the fragment later reads.
	 */
	private void loadLabels() {		
		ApiConstants.linkDeviceText = SelleVikHelper.fetchScreenContent(ApiConstants.linkDeviceScreenId);
		ApiConstants.howToRentText = SelleVikHelper.fetchScreenContent(ApiConstants.howToRentScreenId);
		ApiConstants.howToRenewText = SelleVikHelper.fetchScreenContent(ApiConstants.howToRenewScreenId);
	}
	
	// Shows the welcome image; selecting it opens a search for its titles
	private void showWelcomeImage() {		
		final NetworkImageView welcomeImageView = (NetworkImageView) findViewById(R.id.welcome_image);
		boolean hasTouchScreen = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		// Nothing is set up if the layout has no welcome image view.
		if (welcomeImageView != null) {
			String imageUrl = AccountSettings.getWelcomeImageUrl();			
			Bitmap cachedImage = SelleVikApplication.getInstance().getImageCache().getBitmap(imageUrl);
			
			// A bitmap already in the application image cache is shown directly; otherwise
			// NetworkImageView fetches the URL through the shared image loader.
			if (cachedImage != null) {
				welcomeImageView.setImageBitmap(cachedImage);	
			}
			else {
				welcomeImageView.setImageUrl(imageUrl, SelleVikApplication.getInstance().getImageLoader());
			}
			
			// Touch screens use a touch listener, while devices without one get a click listener
			// so a focused image can be chosen with keys.
			if (hasTouchScreen) {
				welcomeImageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {						
						// One search a touch: on its down event, not on each move and up.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							String searchQuery = AccountSettings.getWelcomeImageSearchTerm();
							openAllTitles(searchQuery, ApiConstants.searchScopePhrase, searchQuery.toUpperCase());
						}
						
						// Returning false leaves the event unconsumed, so the view's own handling
						// still runs.
						return false;
					}			
				});							
			} else {
				welcomeImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						String searchQuery = AccountSettings.getWelcomeImageSearchTerm();
						openAllTitles(searchQuery, ApiConstants.searchScopePhrase, searchQuery.toUpperCase());
					}			
				});
			}
			
			// Tints the image while it has focus so key navigation shows the selection, and clears
			// the tint when focus leaves.
			welcomeImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
		        public void onFocusChange(View view, boolean isFocused) {		        	
		        	if (isFocused) {		        		
		        		welcomeImageView.setColorFilter(getResources().getColor(R.color.dark_seleced_image), PorterDuff.Mode.SCREEN);
		        	} else {
		        		welcomeImageView.clearColorFilter();
		        	}
		        }
		    });
		}
	}
	
	/**
	 * Opens AllTitlesActivity with a search feed built from the given text and scope, and uses
	 * subCategoryTitle as the screen title.
	 */
	public void openAllTitles(String name, String movieCategoryId, String subCategoryTitle) {
		
		String feedPath = "";
		try {
			// Example: name "Old Films" is form-encoded to "Old+Films", so the feed ends with
			// "&searchscope=" plus the scope and "&searchtext=Old+Films", and the welcome image
			// passes "OLD FILMS" as the title.
			feedPath = ApiConstants.searchMoviesQuery + "&searchscope=" + movieCategoryId + "&searchtext=" + URLEncoder.encode(name, ApiConstants.encodingName);
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, feedPath stays empty and the activity is still started.
			Log.e(TAG, "Exception", e);
		}	
		
		Intent allTitlesIntent = new Intent(this, AllTitlesActivity.class);
		allTitlesIntent.putExtra("all_sub_category_title", subCategoryTitle);
		allTitlesIntent.putExtra("all_titles_feed", feedPath);
		allTitlesIntent.putExtra("all_titles_sub_category_id", "-4");

		startActivity(allTitlesIntent);
	}
	
	@Override
	public void onBackPressed() {
		// Clearing both static flags lets the next launch handle a deep link or download intent
		// again.
		ApiConstants.downloadIntentHandled = false;
    	ApiConstants.deepLinkHandled = false;
    	
    	finish();
	}
	
	@Override
	public void onDestroy() {
		
		// The helper is disposed before the reference is dropped; it may already be null.
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
		
		// Both progress dialogs are dismissed before super.onDestroy so none stays attached to the
		// finished activity.
		dismissProgress(loadingDialog);	
		dismissProgress(progressDialog);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The alert dialogs are dismissed whenever the activity pauses; null or hidden ones are
		// skipped.
		dismissAlert(infoDialog);
		dismissAlert(inventoryErrorDialog);		
		dismissAlert(errorDialog);		
	}
	
	/**
	 * Same guard as dismissProgress: dismiss only a showing dialog and swallow any exception.
	 */
	private void dismissAlert(AlertDialog alert) {
		try {
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	private boolean isOnline(boolean closeActivity) {
        // Verify device is connected to the Internet
        return NetworkUtils.isConnected(this);
	}	
	
	/**
	 * Inventory callback: a failed query shows an error dialog with the result message, and a
	 * successful one disposes the billing helper and drops the reference.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {		
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {			
			if (result.isFailure()) {
				// The billing result's message is formatted into the inventory error string.
				String errorMessage = getString(R.string.inventory_query_error_message, result.getMessage());
				Log.d(TAG, errorMessage);
								
				inventoryErrorDialog = new AlertDialog.Builder(WelcomeListActivity.this)
                .setTitle(R.string.error_title)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.button_ok, null).show();
			} else {
				List<String> consumedItems = inv.getItems();
				consumedItems.isEmpty();

				// Dispose of billing helper
				if (billingHelper != null) {
					billingHelper.dispose();
				}
		        billingHelper = null;
			}			
		}
	};


	@Override
	public void onStart() {			
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}	
}

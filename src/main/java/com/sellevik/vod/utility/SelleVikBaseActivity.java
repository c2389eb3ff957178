/*
 * Base activity that the app's screens extend to share one options menu, menu routing, and cast
 * support. onCreate stores a relaunch intent in static fields and prepares a cast-state listener.
 * onResume registers that listener and onPause removes it, so the cast introductory overlay can
 * only appear while the screen is in the foreground. Each time the menu is prepared, an AsyncTask
 * loads account info off the UI thread and then hides login, sign-up or settings items based on
 * AccountSettings. Options-menu and popup clicks go through one routing method that starts the
 * matching activity; popup clicks pass a connectivity check first.
 */
package com.sellevik.vod.utility;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.sellevik.vod.BuyingOptionsActivity;
import com.sellevik.vod.ChannelsActivity;
import com.sellevik.vod.DownloadedMoviesActivity;
import com.sellevik.vod.R;
import com.sellevik.vod.SettingsListActivity;
import com.sellevik.vod.SignInActivity;
import com.sellevik.vod.TagsActivity;
import com.sellevik.vod.WebBrowserActivity;

public class SelleVikBaseActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener {

  String baseTag = "SelleVikBaseActivity";
  Menu activeMenu;
  /**
   * Evaluated per instance from the running SDK level; true on Honeycomb and later.
   */
  boolean supportsActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  /**
   * Static, so every activity's onCreate overwrites these with a fresh launch intent and
   * PendingIntent shared by all screens.
   */
  public static PendingIntent restartPendingIntent;
  public static Intent launchIntent;
  public Menu optionsMenu = null;
  AlertDialog connectivityDialog = null;
  private CastContext castContext;
  private MenuItem castMenuItem;
  private CastStateListener castStateListener;
  private IntroductoryOverlay castOverlay;

  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    optionsMenu = null;
    // castContext is assigned only at the end of this try block, while onResume and onPause use
    // it. An exception on any earlier line leaves castContext unset for this instance.
    try {
    	SelleVikApplication app = (SelleVikApplication) getApplicationContext();
    	launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP means that when the launch activity is already in the task, the activities
        // above it are closed instead of a new copy being stacked.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        restartPendingIntent = PendingIntent.getActivity(SelleVikApplication.getInstance().getBaseContext(), 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
        castStateListener = new CastStateListener() {
		      @Override
		      public void onCastStateChanged(int newState) {
		        // Any cast state other than NO_DEVICES_AVAILABLE, including connecting and
		        // connected, triggers the overlay attempt.
		        if (newState != CastState.NO_DEVICES_AVAILABLE) {                  
		        	showCastOverlay();
		        }
		      }
		};
		castContext = CastContext.getSharedInstance(this);
    }
    catch(Exception ex) {
    	Log.e("MovieDetailActivity", "Exception", ex);
    }
    
  }
  
  public void relaunchApp() {
      // Uses the launchIntent stored by the most recent onCreate of any screen, since the field is
      // static.
      startActivity(launchIntent);
  }
  
  /**
   * Loads the stored user id and the device serial and asks SelleVikHelper for account info. This is
   * called from a background thread; an empty result is treated as login unavailable.
   */
  private String loadAccount() {
	String returnVal = "";
    // Creates and stores a device serial on first use, so this always has a non-empty id to pass
    // on.
    String uniqueID =  ApiConstants.getDeviceSerial(this);
    SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, MODE_PRIVATE);
    String storedUserId = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);

    // The string returned by loadAccountInfo becomes the task result and reaches
    // applyMenuVisibility unchanged.
    returnVal = SelleVikHelper.loadAccountInfo(storedUserId, uniqueID, SelleVikHelper.getScreenSizeCode(getResources()), SelleVikBaseActivity.this);
    return returnVal;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.activeMenu = menu;
    getMenuInflater().inflate(R.menu.menu, menu);
    try {
	     SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	     MenuItem searchItem = menu.findItem(R.id.menu_search);
	     MenuItem tagSearchItem = menu.findItem(R.id.menu_tag_search);
	     // The action view can be null when the layout does not supply a SearchView, which is why
	     // it is checked before use.
	     SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	     if (searchView != null && searchManager != null) {
	       searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	       searchView.setIconifiedByDefault(true);
	     }
	     
	     // The returned cast item is kept so that showCastOverlay has an anchor for the overlay
	     // and can check whether it is visible.
	     castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
	    	          R.id.media_route_menu_item);
    }
    catch(Exception ex) {
    	Log.e(baseTag, "Exception in Base Activity", ex);
    }
    

    return super.onCreateOptionsMenu(menu);
  }
  
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
      // A new task starts every time the menu is prepared. Returning true right away shows the
      // menu at once, and item visibility changes only after the task finishes.
      new MenuUpdateTask(menu).execute();
      return true;
  }

  /**
   * Fetches the account info off the UI thread, then changes menu items in onPostExecute, which
   * runs on the UI thread as menu changes require.
   */
  private class MenuUpdateTask extends AsyncTask<Void, Void, String>
  {
      /**
       * Holds the menu given to onPrepareOptionsMenu so that the UI-thread step can change its
       * items later.
       */
      Menu menu;

      MenuUpdateTask(Menu menu)
      {
          this.menu = menu;
      }

      @Override protected void onPreExecute()
      {
      }

      /**
       * Runs on a worker thread, so loadAccount and everything it calls stay off the UI thread.
       */
      @Override protected String doInBackground(Void... params)
      {
          return fetchAccount(params);
      }

      @Override protected void onPostExecute(String result)
      {
          applyMenuVisibility(result);
      }
      
      protected String fetchAccount(Void... params) {
    	  return loadAccount();
      }

      /**
       * Acts only when the result is the empty string; any non-empty result leaves every menu item
       * as it was.
       */
      protected void applyMenuVisibility(String errorMessage)
      {
    	  if(errorMessage.equals("")) {
	    		ApiConstants.loginUnavailable = true;    		
	    		// getLinkedDevice and getAnonymousUser are static, so calling them through this
	    		// variable reads the shared class state, whatever the variable holds.
	    		ApiConstants.AccountSettings accountSettings = null;
	    		// Linked devices of non-anonymous users hide both login and sign-up.
	    		if(accountSettings.getLinkedDevice() && !accountSettings.getAnonymousUser()) {
	    			menu.findItem(R.id.menu_login).setVisible(false);
	    			menu.findItem(R.id.menu_sign_up).setVisible(false);
	    		}
	    		
	    		// Settings stay hidden until the device is linked, whether or not the user is
	    		// anonymous.
	    		if(!accountSettings.getLinkedDevice()) {
	    			menu.findItem(R.id.menu_settings).setVisible(false);
	    		}
	    	}
    	  	
      }
  }
  
  /**
   * Popup items go through the connectivity check first, then the same routing as the options menu.
   */
  public boolean onMenuItemClick (MenuItem item) {
	  // When offline, checkConnectivity shows a dialog and false is returned, so the click is not
	  // routed anywhere.
	  if(checkConnectivity()) {
      return onOptionsItemSelected(item);
	  }
	  else {
		  return false;
	  }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The Up/home button closes this screen and returns true without reaching the routing below.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    // This check stands on its own, so after starting the launch activity the else-if chain below
    // is still tested and the method returns super's result.
    if(item.getItemId() == R.id.menu_home) {
        Intent intentHome = getBaseContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
        intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentHome);
    } 
    
    // Both buy entries open the same buying options screen.
    if(item.getItemId() == R.id.menu_buy || item.getItemId() == R.id.menu_buy_2)
    {
    	  //Buy
    	  Intent intentBuy = new Intent(SelleVikBaseActivity.this, BuyingOptionsActivity.class);
    	  startActivity(intentBuy);
    }
    
    else if(item.getItemId() == R.id.menu_featured_channels)
    {
  	  //Featured Channels
  	  Intent intentChannels = new Intent(SelleVikBaseActivity.this, ChannelsActivity.class);
  	  startActivity(intentChannels);
    }

    else if(item.getItemId() == R.id.menu_downloaded_movies)
    {
  	  //Downloaded Movies Activity
  	  Intent intentMovies = new Intent(SelleVikBaseActivity.this, DownloadedMoviesActivity.class);
  	  startActivity(intentMovies);
    }
    
    else if(item.getItemId() == R.id.menu_login)
    {
  	  //Sign In Activity
  	  Intent intentSignIn = new Intent(SelleVikBaseActivity.this, SignInActivity.class);
  	  startActivity(intentSignIn);
    }
    
    else if(item.getItemId() == R.id.menu_sign_up)
    {
  	  //Sign Up
  	  Intent intentRegister = new Intent(SelleVikBaseActivity.this, WebBrowserActivity.class);
  	  // WebBrowserActivity receives the page to open under the extra key url_string; the FAQ and
  	  // support entries use the same key.
  	  intentRegister.putExtra("url_string", ApiConstants.registerUrl);
  	  startActivity(intentRegister);
    }
    
    else if(item.getItemId() == R.id.menu_search)
    {
  	  //Search
  	  onSearchRequested();
  	  // Search returns true directly, so it is the only entry in this chain that skips
  	  // super.onOptionsItemSelected.
  	  return true;
    }
    
    else if(item.getItemId() == R.id.menu_tag_search)
    {
    	  //Tag Search
    	  Intent intentTagSearch = new Intent(SelleVikBaseActivity.this, TagsActivity.class);
    	  startActivity(intentTagSearch);
    }
    
    else if(item.getItemId() == R.id.menu_settings)
    {
  	  //Settings List Activity
  	  Intent intentSettings = new Intent(SelleVikBaseActivity.this, SettingsListActivity.class);
  	  startActivity(intentSettings);
    }
    
    else if(item.getItemId() == R.id.menu_faq)
    {
  	  //FAQ
  	  Intent intentFAQ = new Intent(SelleVikBaseActivity.this, WebBrowserActivity.class);
  	  intentFAQ.putExtra("url_string", ApiConstants.faqUrl);
  	  startActivity(intentFAQ);
    }
    
    else if(item.getItemId() == R.id.menu_contact_support)
    {
  	  //Contact Support
  	  Intent intentSupport = new Intent(SelleVikBaseActivity.this, WebBrowserActivity.class);
  	  intentSupport.putExtra("url_string", ApiConstants.supportTicketUrl);
  	  startActivity(intentSupport);
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
  return super.dispatchKeyEvent(event);
}
  
  /**
   * Removes any overlay still showing before a new one can be created, so at most one overlay
   * reference is kept.
   */
  private void showCastOverlay() {
	    // Handle showing the cast button introductory overlay.
	    if (castOverlay != null) {
	      castOverlay.remove();
	    }

	    if (castMenuItem != null && castMenuItem.isVisible()) {
	      // The overlay is built in a Runnable posted to the Handler of the calling thread's
	      // Looper, so it runs on a later pass of that thread's message loop.
	      new Handler().post(new Runnable() {
	        @Override
	        public void run() {
	          // setSingleTime limits the overlay to a single showing, and the dismiss listener
	          // clears castOverlay so that the next call does not try to remove a finished
	          // overlay.
	          castOverlay = new IntroductoryOverlay.Builder(
	              SelleVikBaseActivity.this, castMenuItem)
	              .setTitleText(R.string.introducting_cast)
	              .setSingleTime()
	              .setOnOverlayDismissedListener(
	                  new IntroductoryOverlay.OnOverlayDismissedListener() {
	                    @Override
	                    public void onOverlayDismissed() {
	                        castOverlay = null;
	                    }
	                  })
	              .build();
	          castOverlay.show();
	        }
	      });
	    }
	  }
  
  private boolean checkConnectivity() {
	  boolean isOK = false;
	  if(NetworkUtils.isConnected(SelleVikBaseActivity.this))
	  {
		  isOK = true;
	  }
	  else 
	  {
		// The dialog cannot be cancelled with back or an outside tap; the OK button, whose
		// listener is null, just dismisses it. The dialog is stored in connectivityDialog.
		connectivityDialog = new AlertDialog.Builder(this)
		.setMessage(
		   getString(R.string.no_connectivity_message))
		   .setCancelable(false)
		   .setTitle(R.string.app_name)
		   .setIcon(R.drawable.ic_launcher)
		   .setPositiveButton(R.string.button_ok, null)
		   .show();
	  }
    
    return isOK;
}

  
@Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void onResume() {
    Log.d(baseTag, "onResume() was called");
    super.onResume();
    // Paired with the removal in onPause, so the listener is attached only while this activity is
    // resumed.
    castContext.addCastStateListener(castStateListener);
  }
  
  @Override
  protected void onPause() {
   super.onPause();
   // Removing the listener here keeps a paused screen from trying to show the cast overlay.
   castContext.removeCastStateListener(castStateListener);
  }
  
  @Override
  protected void onDestroy() {
	Log.d(baseTag, "onDestroy is called");
    super.onDestroy();
  }
  
}

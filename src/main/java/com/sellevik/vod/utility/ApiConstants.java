/*
 * Holds the app's shared configuration and process-wide state as static members: preference keys,
 * API action query fragments, screen and protocol codes, service URLs, and mutable caches that
 * screens read and write. Two nested holders, SessionState and AccountSettings, keep session and
 * account values in static fields, so the values live only as long as the process. Of those
 * holders, only the downloading flag and the user id fallback go through SharedPreferences under
 * prefsName. The helper methods create per-install values once and then persist them (download
 * directory, device serial), detect the device type when the class loads, and format durations,
 * pixel sizes and package facts.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.sellevik.vod.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public class ApiConstants {

	  /**
	   * Tag for every Log call in this class; it is the simple class name of SelleVikApplication,
	   * not of this class.
	   */
	  public static final String logTag = SelleVikApplication.class.getSimpleName();
	  /**
	   * Every SharedPreferences read and write here opens this same private file, so the keys
	   * below share one namespace.
	   */
	  public static String prefsName = "SelleVikPref";
	  public static String userIdKey = "UserId";
	  public static String registrationCodeKey = "RegistrationCode";
	  public static String deviceSerialKey = "DeviceSerialNumber";
	  public static String downloadingEnabledKey = "IsDownloadingEnabled";
	  /**
	   * Private because getDownloadDirPath is the only reader and writer of this key.
	   */
	  private static String downloadDirPathKey = "SelleVikDownloadDirPath";
	  
	  public static String movieType = "movie";
	  public static String moreTitlesType = "MoreTitles";
	  public static String allTitlesType = "AllTitles";
	  public static String searchType = "Search";
	  public static String settingsType = "Settings";
	  public static String blankType = "Blank";
	  public static String playAction = "play";
	  public static String pauseAction = "pause";
	  public static String unpauseAction = "unpause";
	  public static String seekAction = "seek";
	  public static String stopAction = "stop";
	  public static String streamWatchProtocolId = "9";
	  public static String downloadWatchProtocolId = "15";
	  public static String codeSixteen = "16";
	  public static String searchScopeKeywords = "1";
	  public static String searchScopePhrase = "2";
	  public static String searchScopeChannel = "3";
	  public static String searchScopeTag = "4";
	  public static String searchScopeStoryLine = "8";
	  public static int zeroCode = 0;
	  /**
	   * getSubscriptionTitle and getSubscriptionMessage compare AccountSettings.subscriptionStatus
	   * against this value; any other status, including the default 0, produces empty text.
	   */
	  public static int inactiveSubscriptionCode = 100;
	  public static String uiActionTag = "ANDROID UI ACTION";
	  
	  //API Values
	  public static String apiBaseUrl = "https://api.examplevod.example/vodapi.php?";
	  /**
	   * These ids must stay declared above deviceTypeId. They are non-final statics, so
	   * detectDeviceType, which runs during class initialization, would read them as 0 if they
	   * were moved below its call.
	   */
	  public static int phoneTypeId = 2;
	  public static int blackberryTypeId = 3;
	  public static int amazonTypeId = 7;
	  //Get Device Type ID
	  public static int deviceTypeId = detectDeviceType();

	  /**
	   * Built once when the class initializes, from the already computed deviceTypeId; on a device
	   * detected as Amazon it reads "&DeviceTypeId=7". Later changes to deviceTypeId do not update
	   * it.
	   */
	  public static String deviceTypeQuery = "&DeviceTypeId=" + deviceTypeId;
	  /**
	   * Value returned for the user id when none is stored, by getCachedUserId and by the menu
	   * account lookup.
	   */
	  public static String defaultUserId = "0";
	  public static String noIdValue = "-1";
	  
	  public static String apiKeySuffix = "&ApiKey=YOUR_API_KEY";

	  public static String getMoviesResultCountAction = "GetMoviesResultCount";
	  public static String getMoviesAction = "GetMovies";
	  /**
	   * The concatenation runs at class initialization using getMoviesAction and apiKeySuffix,
	   * which are declared earlier and therefore already set.
	   */
	  public static String searchMoviesQuery = "action=" + getMoviesAction + "&catname=&screenlevel=3&categorytitle=Search&subcatid=-4" + apiKeySuffix;
	  public static String getCategoriesAction = "action=GetCategories";
	  public static String checkSubscriptionAction = "action=CheckLinkedAndPortalSubscriptionStatus";
	  public static String deviceActivationAction = "action=GetDeviceActivationInstruction";
	  public static String validateUserNameAction = "action=IsValidUserNameAndPassword";
	  public static String linkDeviceAction = "action=LinkDevice";
	  public static String isRentedMovieAction = "action=IsRentedMovie";
	  public static String rateMovieAction = "action=RateMovie";
	  public static String addWatchListAction = "action=AddMovieToWatchList";
	  public static String removeWatchListAction = "action=RemoveMovieFromWatchList";
	  public static String isInWatchListAction = "action=IsInUserWatchList";
	  public static String rentMovieAction = "action=RentMovie";
	  public static String getUserCreditsAction = "action=GetUserCredits";
	  public static String validateUserIdAction = "action=IsValidUserIdAndPassword";
	  public static String unlinkDeviceAction = "action=UnLinkDevice";
	  
	  public static String addWatchEventAction = "action=AddWatchEvent";
	  public static String saveBookmarkAction = "action=SaveMovieBookmark";
	  public static String getBookmarkAction = "action=GetMovieBookmarkPosition";
	  public static String getWelcomeImageAction = "action=GetWelcomeImageUrlRandom";
	  public static String getAuthTokenAction = "action=GetTimeStampedAuthenticationToken";
	  public static String getRentalExpiryAction = "action=GetRentedMovieHoursToExpiration";
	  public static String getStreamUrlAction = "action=GetMovieStreamUrl";
	  public static String getProductIdsAction = "action=GetAndroidProductIds";
	  public static String saveCreditsPurchaseAction = "action=SaveInAppPurchasedCredits";
	  public static String saveSubscriptionPurchaseAction = "action=SaveInAppPurchasedSubscription";
	  public static String saveDayPassPurchaseAction = "action=SaveInAppPurchasedDayPass";
	  public static String getBuyMenuAction = "action=GetBuyWelcomeMenu";
	  public static String getSearchSuggestionsAction = "action=GetSearchSuggestions";
	  public static String getTagsAction = "action=GetTags";
	  public static String downloadMovieAction = "action=DownloadDrmEncryptedMovie";
	  public static String getLicenseTokenAction = "action=GetLicenseAcquisitionActionToken";  
	  public static String getChannelsAction = "action=GetChannels";
	  public static String searchDeepLinkAction = "action=GetSearchEngineDeepLinkResult";
	  
	  /**
	   * Process-wide caches shared across screens. Hashtable synchronizes each single call, but it
	   * throws on a null key or value, so callers must not store null movie entries.
	   */
	  public static ArrayList<String> titleList = new ArrayList<String>();
	  public static Hashtable<String, Float> movieRatings = new Hashtable<String, Float>();
	  public static Hashtable<String, Boolean> watchListFlags = new Hashtable<String, Boolean>();
	  public static Hashtable<String, Integer> bookmarkPositions = new Hashtable<String, Integer>();
	  /**
	   * Plain static flags with no synchronization; their meaning depends on the code that sets
	   * and clears them.
	   */
	  public static boolean pendingSyncFlag = false;
	  public static boolean pendingRentFlag = false;
	  public static String encodingName = "utf-8";
	  public static enum RentalResult {DUMMY_RESULT, MOVIE_IS_RENTED, MOVIE_IS_NOT_RENTED, LOW_AVAILABLE_CREDIT, SHOW_RENT_CONFIRMATION_DIALOG };
	  public static String appIdentifier = "YOUR_SENDER_ID";
	  public static String howToRentScreenId = "-1";
	  public static String zeroIdValue = "0";
	  public static String linkDeviceScreenId = "1";
	  public static String twoIdValue = "2";
	  public static String howToRenewScreenId = "3";
	  
	  public static String registerUrl = "https://shop.examplevod.example/register.php?isandroidapp=true";
	  public static String cartUrl = "https://shop.examplevod.example/cart.php";
	  public static String faqUrl = "https://shop.examplevod.example/whmcms.php?mod=faq&gid=1";
	  public static String supportTicketUrl = "https://shop.examplevod.example/submitticket.php?step=2&deptid=3";
	  public static KeyValue howToRentText, linkDeviceText, howToRenewText;
	  public static String reservedTextP, onlineBuyMenuText, inAppBuyMenuText, carrierBillingMenuText, networkQualityCode;
	  public static boolean billingSetupStarted = false;
	  /**
	   * Boxed Booleans. Comparing them with == instead of reading the value can give unexpected
	   * results.
	   */
	  public static Boolean downloadIntentHandled = false;
	  public static Boolean deepLinkHandled = false;
	  public static Boolean loginUnavailable = false;
	  
	  /**
	   * In-memory session values only; nothing here is written to SharedPreferences, so they reset
	   * to false and null when the process restarts.
	   */
	  public static class SessionState {
		    private static boolean deviceLinked = false;
		    private static String registrationCode;
		    private static String userId;

		    public static boolean isDeviceLinked() {
		      return deviceLinked;
		    }

		    public static void setDeviceLinked(boolean value) {
		      deviceLinked = value;
		    }
		    
		    public static String getRegistrationCode() {
		      return registrationCode;
		    }

		    public static void setRegistrationCode(String value) {
		      registrationCode = value;
		    }
		    
		    public static String getUserId() {
		      return userId;
		    }

		    public static void setUserId(String value) {
		      userId = value;
		    }
	  }
	  
	  /**
	   * Account values kept in static fields, shared by every screen. Most are filled from outside
	   * and exist only in memory; the user id and downloading flag also consult SharedPreferences.
	   */
	  public static class AccountSettings {
		    private static boolean linkedDevice;
		    private static boolean portalEnabled;
		    private static Boolean anonymousUser;
		    private static int subscriptionStatus;
		    private static String cachedUserId;
		    private static String firstName;
		    private static String lastName;
		    private static String userName;
		    private static String subscriptionExpireDate;
		    private static String subscriptionProvider;
		    private static String welcomeImageUrl;
		    private static String welcomeImageSearchTerm;
		    private static String email;
		    private static String activeMessage;
		    private static boolean onlyFaqSupportEnabled = false;
		    private static boolean allSupportEnabled = false;
		    private static boolean downloadingEnabled = false;
		    private static String rentalInfo;
		    private static String spotlightImageUrl;
		    private static String spotlightSearchTerm;

		    public static void setOnlyFaqSupportEnabled(boolean value) {
		    	onlyFaqSupportEnabled = value;
		    }
		    
		    public static void setAllSupportEnabled(boolean value) {
			    allSupportEnabled = value;
			}
		    
		    public static String getWelcomeImageUrl() {
		      return welcomeImageUrl;
		    }

		    public static void setWelcomeImageUrl(String value) {
		      welcomeImageUrl = value;
		    }

		    public static String getWelcomeImageSearchTerm() {
		      return welcomeImageSearchTerm;
		    }

		    public static void setWelcomeImageSearchTerm(String value) {
		      welcomeImageSearchTerm = value;
		    }
		    
		    public static boolean getLinkedDevice() {
			      return linkedDevice;
			}

		    public static void setLinkedDevice(boolean value) {
			      linkedDevice = value;
			}
		    
		    /**
		     * Produces an empty string for every status except inactiveSubscriptionCode (100), in
		     * which case it looks up the inactive title resource. With status 0, for example, the
		     * caller gets "".
		     */
		    public static String getSubscriptionTitle(Resources res) {
		    	String subscriptionTitle = "";
			    if(subscriptionStatus == inactiveSubscriptionCode) {
				    subscriptionTitle = res.getString(R.string.inactive_subcription_title);
			    }
			    
			    return subscriptionTitle;
			}
		    
		    /**
		     * Follows the same rule as getSubscriptionTitle: the message resource is returned only
		     * for status 100, otherwise "".
		     */
		    public static String getSubscriptionMessage(Resources res) {
		    	String subscriptionMessage = "";
			    if(subscriptionStatus == inactiveSubscriptionCode) {
				    subscriptionMessage = res.getString(R.string.inactive_subscription_message);
			    }
			    
			    return subscriptionMessage;
			}
		    
		    public static void setSubscriptionStatus(int value) {
		    	subscriptionStatus = value;
		    }
		    
			/**
			 * The in-memory value wins once set. Until then each call reads the stored user id
			 * from preferences, falling back to "0", without caching that result.
			 */
			public static String getCachedUserId() {
			    if(cachedUserId != null)
			    	return cachedUserId;
			    else
			    	return SelleVikApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(userIdKey, defaultUserId);
			}

			public static void setCachedUserId(String value) {
			    cachedUserId = value;
			}
			
		    public static void setFirstName(String value) {
		    	firstName = value;
		    }
		    
		    public static void setLastName(String value) {
		    	lastName = value;
		    }

		    public static boolean getPortalEnabled() {
		      return portalEnabled;
		    }

		    public static void setPortalEnabled(boolean value) {
		      portalEnabled = value;
		    }
		    
		    public static String getUserName() {
			      return userName;
			}

			public static void setUserName(String value) {
			      userName = value;
			}
			
			public static void setActiveMessage(String value) {
		    	activeMessage = value;
		    }
		    
			public static void setEmail(String value) {
		    	email = value;
		    }
			
			public static String getSubscriptionExpireDate(){
				return subscriptionExpireDate;
			}

			public static void setSubscriptionExpireDate(String value) {
			      subscriptionExpireDate = value;
			}
			
			public static void setSubscriptionProvider(String value) {
			      subscriptionProvider = value;
			}
			
			public static Boolean getAnonymousUser() {
			      return anonymousUser;
			}

			public static void setAnonymousUser(Boolean value) {
				anonymousUser = value;
			}
			
			/**
			 * With reset false, the flag is reloaded from preferences (true when never stored),
			 * overwriting memory. With reset true, the in-memory value is returned as is, and that
			 * value starts as false before any load or set.
			 */
			public static boolean getDownloadingEnabled(boolean reset) {
				if(!reset)
					downloadingEnabled = SelleVikApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(downloadingEnabledKey, true);
			    return downloadingEnabled;
			}

			/**
			 * Updates memory and preferences together; commit writes synchronously, so this blocks
			 * the calling thread until the write finishes.
			 */
			public static void setDownloadingEnabled(boolean value) {
				downloadingEnabled = value;
				SharedPreferences.Editor settings = SelleVikApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
				settings.putBoolean(downloadingEnabledKey, value);
	            settings.commit();
			}
			
			public static String getRentalInfo() {
				return rentalInfo;
			}

			public static void setRentalInfo(String value) {
				rentalInfo = value;
			}
			
			public static String getSpotlightImageUrl() {
				return spotlightImageUrl;
			}

			public static void setSpotlightImageUrl(String value) {
				spotlightImageUrl = value;
			}
			
			public static String getSpotlightSearchTerm() {
				return spotlightSearchTerm;
			}

			public static void setSpotlightSearchTerm(String value) {
				spotlightSearchTerm = value;
			}
			
	  }
	  
	  /**
	   * Returns the stored directory if one exists. Otherwise it builds one once and persists it,
	   * so later changes in storage state do not move it. The path always ends with a separator,
	   * for example <external storage>/<app_name>/ when media is mounted writable, or
	   * /data/data/<package>/<app_name>/ otherwise.
	   */
	  public static String getDownloadDirPath(Context context) {
		  String path = "";
		  SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		  path = prefs.getString(downloadDirPathKey, "");
		  String state = Environment.getExternalStorageState();
		  
		  if(path.equals("")) {
			  if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				  // External storage is available
				  path = Environment.getExternalStorageDirectory() +
				  		File.separator + context.getString(R.string.app_name) +
				  		File.separator;
			  }
			  else {
				  //External storage is not available
				  path = "/data/data/" + context.getPackageName() +
				  		File.separator + context.getString(R.string.app_name) +
				  		File.separator;
			  }
			  
			  // Persisting the path keeps previously downloaded files at the same location across
			  // launches, even if external storage becomes unavailable later.
			  SharedPreferences.Editor settings = prefs.edit();
			  settings.putString(downloadDirPathKey, path);
	          settings.commit();
		  }
		  
		  Log.d(logTag, "ExampleVod Download Dir Path: " + path);
		  return path;
	  }
	  
	  /**
	   * Defaults to phoneTypeId (2). The checks lowercase model and manufacturer so they ignore
	   * case, and Amazon is tested first, so a manufacturer string "Amazon" gives 7 regardless of
	   * the model. This method runs during static initialization of this class through
	   * deviceTypeId.
	   */
	  public static int detectDeviceType() {
		    //Detect Device Type
		    int deviceTypeId = phoneTypeId;
		    String deviceName = android.os.Build.MODEL;
		    String deviceMan = android.os.Build.MANUFACTURER;
		    SelleVikApplication.getAppContext();
		    Log.d(logTag, "Device Name: " + deviceName);
		    Log.d(logTag, "Manufacturer: " + deviceMan);
		    //Check if Amazon
		    if(deviceName.toLowerCase().contains("amazon") || deviceMan.toLowerCase().contains("amazon"))
			    deviceTypeId = amazonTypeId;
		    else if(deviceName.toLowerCase().contains("blackberry") || deviceMan.toLowerCase().contains("rim"))
			    deviceTypeId = blackberryTypeId;
		    
		    return deviceTypeId;
	  }

	  /**
	   * An empty stored value counts as absent. In that case a random UUID is generated and
	   * committed, so every later call on this install returns the same id.
	   */
	  public static String getDeviceSerial(Context context) {
		  SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		  String uniqueID = prefs.getString(deviceSerialKey, "");
		  
		  if(uniqueID.equals("")) {
			  uniqueID = UUID.randomUUID().toString();
			  
			  SharedPreferences.Editor settings = prefs.edit();
			  settings.putString(deviceSerialKey, uniqueID);
	          settings.commit();
		  }
		  
		  return uniqueID;
	  }
	  
	  /**
	   * Takes the duration in seconds. Seconds are shown only when there are no whole minutes or
	   * hours. For example, 3725 gives hours 1, remainder 125, minutes 2, so the hour_minute
	   * string with (1, 2) is used and the 5 seconds are dropped; 3600 uses the hour string with
	   * 1, and 59 uses the second string with 59.
	   */
	  public static String formatDuration(int duration, Resources res) {
		  String durationText = "";
		  
		  int hours = duration / 3600;
		  int leftOverSec = duration % 3600;
		  int minutes = leftOverSec / 60; 
		  int sec = leftOverSec % 60;
		  
		  if(hours > 0 || minutes > 0) 
			{
			  if(hours > 0 && minutes > 0) {
				  durationText = res.getString(R.string.hour_minute, hours, minutes);
			  }
			  else if(hours > 0) {
				  durationText = res.getString(R.string.hour, hours);
			  }
			  else if(minutes > 0) {
				  durationText = res.getString(R.string.minute, minutes);
			  }    
			}
			else
		    durationText = res.getString(R.string.second, sec);
		  
		  return durationText;
	  }
	  
	  /**
	   * Adding 0.5 before the int cast rounds positive results to the nearest pixel; 3dp at
	   * density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
	   */
	  public static int dpToPx(int dp, Context context) {
		  float density = context.getResources().getDisplayMetrics().density;
		  return (int) (dp * density + 0.5f);
	  }
	  
	  /**
	   * Returns -1 when the package manager cannot find this app's own package.
	   */
	  public static int getVersionCode(Context context) {
		  int versionCode = -1;
		  try {
			  PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			  versionCode = pInfo.versionCode;
		  }
		  catch (PackageManager.NameNotFoundException e) {
			  e.printStackTrace();
		  }
		  
		  return versionCode;
	  }
	  
	  /**
	   * True only when the com.android.vending package exists and its label is not exactly
	   * "Market"; a missing package or a "Market" label gives false.
	   */
	  public static boolean isMarketInstalled(Context context) {
		  boolean marketInstalled = false;
		  PackageManager pm = context.getPackageManager();
		  
		  try {
			PackageInfo pi = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			String appName = (String) pi.applicationInfo.loadLabel(pm);
			if(appName != null && !appName.equals("Market"))
				marketInstalled = true;
			
		  }
		  catch(PackageManager.NameNotFoundException e) {
			  marketInstalled = false;
		  }

		  return marketInstalled;
	      
	  }
	  
	  
}

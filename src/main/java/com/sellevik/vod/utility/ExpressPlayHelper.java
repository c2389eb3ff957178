/*
 * Starts the Wasabi runtime and requests licenses for downloaded movies that lack one. The public
 * start methods launch an InitTask only while the shared ExpressPlayManager reports it is not
 * loaded. InitTask loads the manager's binary and initializes and personalizes the runtime in the
 * background, then shows the requested dialogs and, in silent mode, runs checkDownloadedLicenses.
 * That scan starts a LicenseTask for each unlicensed content id, and the task feeds the returned
 * hint to the runtime as a service token.
 */
package com.sellevik.vod.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;
import com.intertrust.wasabi.media.MediaFile;
import com.sellevik.vod.DownloadedMoviesActivity;
import com.sellevik.vod.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

public class ExpressPlayHelper {

	static String logTag = "ExpressPlayLicenseManager";

	/**
	 * Does InitTask's runtime steps on the caller's thread but does not load the manager binary.
	 * Only NullPointerException and ErrorCodeException are caught and logged, so any other runtime
	 * exception reaches the caller.
	 */
	public static void initializeRuntime(Context ctx){
		
		try
		{
			Runtime.setProperty(Runtime.Property.ROOTED_OK, true);
			
			// InitTask uses the same private "wasabi" directory, so both paths initialize from one
			// location.
			File runtimeDir = ctx.getDir("wasabi", Context.MODE_PRIVATE);
			Runtime.initialize(runtimeDir.getAbsolutePath());
			
			if (!Runtime.isPersonalized()) {
				Runtime.personalize();
			}
		}
		catch (NullPointerException e)
		{
			Log.e(logTag, e.getLocalizedMessage());
		}
		catch (ErrorCodeException e)
		{
			Log.e(logTag, "runtime initialization or personalization error: " + e.getLocalizedMessage());
		}
			
	}
	
	// Requests a license for every downloaded movie whose content has no license yet.
	public static void checkDownloadedLicenses(final Context ctx){
		String dlPath = ApiConstants.getDownloadDirPath(ctx);
		File downloadDir = new File(dlPath);
		if(downloadDir.exists()){
			File[]files = downloadDir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					filename = filename.toLowerCase();
					return filename.endsWith(".mlv");
				}
			});
			// listFiles returns null on an I/O error or when the path is not a directory, so null
			// and empty both mean there is nothing to check.
			if(files != null && files.length > 0){
				// Content ids already handled in this call, so several files that share one
				// content id lead to at most one check or request.
				Set<String>contentIds = new HashSet<String>();
				for(int i = 0; i < files.length; i++){
					String filename = files[i].getName();
					String filePath = files[i].getAbsolutePath();
					// The movie id is the name up to the first underscore, so "42_hd.mlv" gives
					// "42". Names are expected to contain an underscore.
					String movieId = filename.substring(0, filename.indexOf("_"));
					try {
						MediaFile mp = new MediaFile(filePath);
						String contentId = mp.getTrackInfoArray()[0].getContentId();
						Log.d(logTag,"Video Track Content Id: "+contentId);
						if(!contentIds.contains(contentId)){
							contentIds.add(contentId);
							try{
								// Any ErrorCodeException from checkLicense counts as no license
								// and leads to a request, and the outer catch is not reached.
								Runtime.checkLicense(contentId);
								Log.d(logTag,"License already exists for "+filename);
							}catch(ErrorCodeException e){
								// The stored user id, or ApiConstants.defaultUserId when none is
								// saved, becomes LicenseTask's first constructor argument.
								SharedPreferences prefs = ctx.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
								String userId = prefs.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
								// execute returns at once and the license is applied later in
								// onPostExecute, so this scan finishes before any license arrives.
								new LicenseTask(userId, movieId).execute();
								e.printStackTrace();
							}
						}
					} catch (ErrorCodeException e) {
						e.printStackTrace();
					}
				}			
			}
		}
	}
	
	public static boolean isLicensed(){
		return ExpressPlayManager.getInstance().isLoaded();
	}

	/**
	 * Each instance's flags are fixed. silent hides the progress dialog and turns on the license
	 * scan after loading, and the two show flags choose which result dialog may appear.
	 */
	private static class InitTask extends AsyncTask<Void, Void, Void>{
		
		Context context;
		ProgressDialog progressDialog;
		ExpressPlayManager manager;
		AlertDialog resultDialog;
		boolean showSuccessDialog;
		boolean showFailureDialog;
		boolean silent;
		
		
		public InitTask(ExpressPlayManager mgr, Context ctx, ProgressDialog pd, 
				AlertDialog ad, boolean showSuccess, boolean showFailure, boolean runSilently){
			context = ctx;
			progressDialog = pd;
			manager = mgr;
			resultDialog = ad;
			showSuccessDialog = showSuccess;
			showFailureDialog = showFailure;
			silent = runSilently;
			
			Log.d(logTag, "Express Play binary URL: " + manager.getBinaryUrl());
		}

		@Override
		protected void onPreExecute() {
			// When not silent, the dialog passed in is replaced by a newly shown non-cancelable
			// one, which onPostExecute dismisses at the end.
			if(!silent)
				progressDialog = ProgressDialog.show(context, "", context.getString(R.string.initializing_download_started), true, false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
									
			try
	        {
				// The binary is loaded before the runtime calls. Any exception from any step is
				// only logged, and onPostExecute judges success by manager.isLoaded().
				manager.loadBinary();
				Runtime.setProperty(Runtime.Property.ROOTED_OK, true);
				File runtimeDir = context.getDir("wasabi", Context.MODE_PRIVATE);
				Runtime.initialize(runtimeDir.getAbsolutePath());
				
				if (!Runtime.isPersonalized()) {
					Runtime.personalize();
				}
				
	        } catch (Exception e) {
	        	Log.e(logTag, "Failed loading and initializing Express Play binary", e);
	        }
	        
	        return null;
		}

		@Override
		protected void onPostExecute (Void result) {

			super.onPostExecute(result);

			// This branch depends only on the binary load, so it is taken even when runtime
			// initialization threw after a successful load.
			if (manager.isLoaded())
	        {
	        	
	        	if(showSuccessDialog){
		        	resultDialog = new AlertDialog
		    			.Builder(context)
		    			.setTitle(R.string.success_title)
		    			.setMessage(R.string.initializing_download_successful)
		    			.setIcon(R.drawable.ic_launcher)
		    			.setPositiveButton(R.string.button_ok, null)
		    			.show(); 
	        	}
	        	
	        	if(silent){
	        		checkDownloadedLicenses(context);
	        	}
	        	
	        	if(context instanceof DownloadedMoviesActivity){
	        		((DownloadedMoviesActivity)context).onRuntimeInitialized();
	        	}
	        	
	        	Log.d(logTag,"\nLoaded completely");
	        	
				try
			    {
					Log.d(logTag,"\nExpress Play initialized");
					Log.d(logTag,"\nKey space: " + Runtime.getProperty(Runtime.Property.KEY_SPACE));
					Log.d(logTag,"\nNemo device ID: " + Runtime.getProperty(Runtime.Property.NEMO_DEVICE_ID));
					Log.d(logTag,"\nPersonality node ID: " + Runtime.getProperty(Runtime.Property.PERSONALITY_NODE_ID));
		    		Log.d(logTag,"\nINITIALIZATION SUCCESSFUL");
				} catch (Exception e) {
					Log.e(logTag, "Failed to initialize Express Play", e);
					Log.e(logTag,"\nERROR: Failed to initialize Runtime");
				}
	        	
	        }
	        else
	        {
	        	if(showFailureDialog){
		        	resultDialog = new AlertDialog
		        			.Builder(context)
		        			.setTitle(R.string.initializing_download_failed_title)
		        			.setMessage(R.string.initializing_download_failed_message)
		        			.setIcon(R.drawable.ic_launcher)
		        			.setPositiveButton(R.string.button_ok, null)
		        			.show(); 
	        	}
	        	
	        	Log.e(logTag, "\nERROR: Failed to load");
	        }
			
			dismissDialog(progressDialog);
		}
		
	}
	
	/**
	 * Dismisses only a non-null dialog that is showing, and swallows any exception from doing so,
	 * so the caller's callback carries on.
	 */
	private static void dismissDialog(ProgressDialog dialog){
		try{
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Asks SelleVikHelper.requestLicense for license data on a background thread and applies the
	 * result on the UI thread.
	 */
	private static class LicenseTask extends AsyncTask<Void, Void, DisplaySettings>{
			
		String serverUrl;
		String movieId;
		
		
		public LicenseTask(final String sUrl, final String mId){
			this.serverUrl = sUrl;
			this.movieId = mId;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(DisplaySettings result) {
				applyLicense(result);
		}

		@Override
		protected DisplaySettings doInBackground(Void... arg0) {

			DisplaySettings lr = SelleVikHelper.requestLicense(serverUrl, movieId);
					
			return lr;
		}
		
		/**
		 * Only an enabled result is used: its hint goes to the runtime as a service token.
		 */
		protected void applyLicense(DisplaySettings result){
			if(result.isEnabled()){
				try {
					Runtime.processServiceToken(result.getHint());
				} catch (ErrorCodeException e) {
					e.printStackTrace();
				}
				Log.d(logTag,"License sucessfully aquired for "+movieId);
			}
		}
	}

	/**
	 * showSuccess controls the success dialog and showFailure the failure dialog.
	 */
	public static void startInitialization(Context ctx, ProgressDialog progressDialog,
			AlertDialog ad, boolean showSuccess, boolean showFailure){
		
		// If the manager is already loaded this call does nothing and shows no dialog. The task
		// runs non-silent, so a progress dialog appears and no license scan follows.
		ExpressPlayManager manager = ExpressPlayManager.getInstance();
        if (!manager.isLoaded())
        {
            new InitTask(
            		manager, 
            		ctx, 
            		progressDialog, 
            		ad,
            		showSuccess, 
            		showFailure, 
            		false
            ).execute();
        }
		
	}
	
	/**
	 * Both result dialogs are off. The silent argument alone decides whether a progress dialog
	 * shows (false) or whether downloaded licenses are checked after loading (true).
	 */
	public static void startSilentInitialization(Context ctx, boolean silent){
		
		ExpressPlayManager manager = ExpressPlayManager.getInstance();
        if (!manager.isLoaded())
        {
            new InitTask(
            		manager, 
            		ctx, 
            		null, 
            		null,
            		false, 
            		false, 
            		silent
            ).execute();
        }
		
	}
		
}

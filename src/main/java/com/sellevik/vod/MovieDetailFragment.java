/*
 * Shows one movie's details and drives the actions on it: local or cast playback, renting or
 * owning after a credit check, downloading through DownloadManager, rating and watch-list
 * membership. onCreate reads the movie and cast context, and onCreateView fills the views and
 * picks button labels from account settings and shared ApiConstants caches. Server calls run in
 * AsyncTasks, most of which show a ProgressDialog held in a field and hand their result to a
 * callback that skips UI work once the activity is finishing. Clicks go through onClick, and
 * chained steps share fields such as resumePosition, ownPurchase and downloadTicket.
 */
package com.sellevik.vod;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.RentalResult;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;
import com.sellevik.vod.utility.ClientSession;
import com.sellevik.vod.utility.DownloadRequest;
import com.sellevik.vod.utility.MovieAdapter;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikApplication;
import com.sellevik.vod.utility.SelleVikHelper;

import java.io.File;
import java.util.List;

/**
 * A fragment showing the details of a single movie.
 */
public class MovieDetailFragment extends Fragment implements View.OnClickListener, View.OnKeyListener,
	AdapterView.OnItemClickListener, RatingBar.OnRatingBarChangeListener
{
	/**
	 * Written on background threads by FetchResumeTask, RefreshMovieTask and PlayMovieTask (and by
	 * onResume from the bookmark cache), then read on the UI thread by updateResumeButtons;
	 * resumePosition 0 hides the resume button.
	 */
	int resumePosition, remainingRental;
	
	static int retryDelayMillis = 500;
	int spareCounter = 0;
	
	/**
	 * Lets onResume skip its cache refresh on the first resume, which directly follows
	 * onCreateView; later resumes, such as coming back from the player, refresh the resume state.
	 */
	private boolean resumedOnce = false;
	
	private Handler handler = new Handler();
	
	/**
	 * AlertDialog references kept so onPause can dismiss any that is still showing.
	 */
	AlertDialog genericDialog = null, rentedDialog = null, notRentedDialog = null, noConnectivityDialog = null,
			playerErrorDialog = null, unusedDialogA = null, downloadNotSupportedDialog = null, unusedDialogC = null,
			unusedDialogD = null, unusedDialogE = null, downloadedAlreadyDialog = null;
	
	/**
	 * Progress dialogs, each owned by one task: set in onPreExecute (or the PlayMovieTask
	 * constructor), dismissed by that task's result callback, and dismissed again in onDestroy
	 * when the callback returned early because the activity was finishing.
	 */
	ProgressDialog checkingCreditsDialog, addingToWatchListDialog, checkingWatchListDialog, removingFromWatchListDialog,
			refreshDialog, loadingItemDialog, processingDialog, fetchingPositionDialog, rentingDialog, pendingDialog,
			savingRatingDialog;
	
	/**
	 * Set by startDownload; downloadId is the handle DownloadManager.enqueue returned for the last
	 * queued file.
	 */
	DownloadManager downloadManager;
	Long downloadId;
	
	private CastContext castContext;
	private SessionManagerListener<CastSession> sessionListener;
	/**
	 * Current cast session: read from the session manager in onCreate and replaced when the
	 * session listener reports a start or resume; onStreamUrlReceived plays remotely only while it
	 * is connected.
	 */
	private CastSession castSession;
	
	/**
	 * resumeFromFiveMinutePreview is set once a free title starts and consumed by onResume;
	 * ownPurchase is reset by every button press, set only by the own button, then read by the
	 * credit check, confirmation, rent call and result dialog.
	 */
	Boolean resumeFromFiveMinutePreview = false, ownPurchase = false;
	/**
	 * Watch-event session returned by the last PlaybackSyncTask; null until the first cast play
	 * event, after which its id goes with pause, seek and stop events.
	 */
	ClientSession playbackSession;
	/**
	 * Ticket fetched by PrepareDownloadTask; onRequestPermissionsResult reads it to start the
	 * download once storage permission is granted.
	 */
	DownloadRequest downloadTicket;
	
	/**
	 * Captured in onCreateView; tasks use it to show dialogs and, through isFinishing(), to skip
	 * UI work once the activity is closing.
	 */
	FragmentActivity activity;
	View rootView;
	Button resumeButton, watchButton;
	private Button downloadButton, rentOrFreeButton, ownButton, watchListButton;
	private RatingBar userRatingBar;
	
	private MovieAdapter adapter;
	/**
	 * Movie shown here, read from the fragment arguments in onCreate; rent results and saved
	 * ratings change it in place.
	 */
	MovieItem movie;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			resumePosition = 0;
			
			// The listener must exist before onResume registers it with the session manager, so it
			// is built first.
			createSessionListener();
			castContext = CastContext.getSharedInstance(getActivity());
			castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(getActivity(), savedInstanceState);
			
			// Picks up a session that was already connected before this screen opened, so playback
			// can go to the receiver without a new session event.
			castSession = castContext.getSessionManager().getCurrentCastSession();
			
			// The key matches the extra openMovieDetail puts on its intent. If it is absent, movie
			// stays null and the first use of it in onCreateView throws, which that method's catch
			// only logs.
			if( getArguments().containsKey("movie_title") )
				movie = (MovieItem)getArguments().getParcelable("movie_title");
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception", err);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		try
		{
			// Stored before any task starts, since every task and callback dereferences activity.
			activity = getActivity();
			
			rootView = inflater.inflate(R.layout.fragment_movie_detail, container, false);
			
			// getContentId() is the key for titleList, movieRatings, watchListFlags and every server
			// call below.
			String newMovieTitle = movie.getContentId();
			
			boolean portalEnabled = AccountSettings.getPortalEnabled();
			boolean linkedDevice = AccountSettings.getLinkedDevice();
			
			resumeButton = (Button)rootView.findViewById(R.id.resume_playing_button);
			resumeButton.setOnClickListener(this);
			resumeButton.setOnKeyListener(this);
			
			downloadButton = (Button)rootView.findViewById(R.id.download_button);
			
			// The download button appears only when account settings allow downloading for the
			// current connectivity; below Android 4.0 it stays visible but relabelled, and onClick
			// then shows the not-supported dialog instead of downloading.
			if( AccountSettings.getDownloadingEnabled(isNetworkAvailable()) )
			{
				downloadButton.setVisibility(View.VISIBLE);
				
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
					downloadButton.setText(R.string.download_button_not_supported);
				
				downloadButton.setOnClickListener(this);
				downloadButton.setOnKeyListener(this);
			}
			else
				downloadButton.setVisibility(View.GONE);
			
			watchButton = (Button)rootView.findViewById(R.id.watch_movie_button);
			watchButton.setOnClickListener(this);
			watchButton.setOnKeyListener(this);
			
			watchListButton = (Button)rootView.findViewById(R.id.watch_list_button);
			watchListButton.setOnClickListener(this);
			
			rentOrFreeButton = (Button)rootView.findViewById(R.id.rent_button);
			ownButton = (Button)rootView.findViewById(R.id.own_button);
			
			RatingBar movieRatingBar = (RatingBar)rootView.findViewById(R.id.movie_ratingBarForDisplay);
			TextView movieRateDescription = (TextView)rootView.findViewById(R.id.movie_rateMovieDescription);
			userRatingBar = (RatingBar)rootView.findViewById(R.id.movie_ratingBarForUserRating);
			
			// Own is only offered for downloadable titles; updateRentalButtons may hide it further
			// when there is no own price.
			if( !movie.isDownloadable() )
				ownButton.setVisibility(View.GONE);
			
			// Three cases: a portal account on a title that is neither downloadable nor featured
			// goes straight to full-length play; a title already in the shared titleList (for
			// example one rented through onRentResult) is marked featured locally and treated as
			// rented; anything else gets the buttons for its own featured flag.
			if( portalEnabled && !movie.isDownloadable() && !movie.isFeatured() )
				showFullLengthPlayMode();
			else if( ApiConstants.titleList.contains(newMovieTitle) )
			{
				movie.setFeatured("1");
				movie.stripPreviewPrefixes();
				updateRentalButtons(true);
			}
			else
				updateRentalButtons(movie.isFeatured());
			
			float movieRating = movie.getStarRating();
			float userRating = movie.getUserStarRating();
			
			// Linked or portal accounts get an editable user rating bar; its value comes first
			// from the shared movieRatings cache that onRatingChanged fills, then from the item's
			// user rating when above zero, and otherwise stays at the overall star rating.
			if( linkedDevice || portalEnabled )
			{
				movieRatingBar.setVisibility(View.GONE);
				movieRateDescription.setVisibility(View.VISIBLE);
				userRatingBar.setRating(movieRating);
				
				if( ApiConstants.movieRatings.containsKey(newMovieTitle) )
				{
					float ratingValue = ApiConstants.movieRatings.get(newMovieTitle);
					userRatingBar.setRating(ratingValue);
				}
				else if( userRating > 0.0 )
				{
					userRatingBar.setRating(userRating);
				}
				
				userRatingBar.setVisibility(View.VISIBLE);
				// Registered after the initial setRating calls, so filling in the bar does not
				// invoke onRatingChanged and its connectivity check.
				userRatingBar.setOnRatingBarChangeListener(this);
			}
			else
			{
				// Other accounts see only the read-only overall rating.
				movieRatingBar.setRating(movieRating);
				
				movieRatingBar.setVisibility(View.VISIBLE);
				movieRateDescription.setVisibility(View.GONE);
				userRatingBar.setVisibility(View.GONE);
			}
			
			// Only linked devices track a watch list: a cached flag sets the label directly, and a
			// missing entry starts CheckWatchListTask, which caches the server's answer. The ==
			// checks match because flags written in this file are autoboxed to Boolean.TRUE or
			// Boolean.FALSE.
			if( linkedDevice )
			{
				if( ApiConstants.watchListFlags.containsKey(newMovieTitle) && (ApiConstants.watchListFlags.get(newMovieTitle) == Boolean.FALSE) )
					watchListButton.setText(getString(R.string.add_to_watch_list));
				else if( ApiConstants.watchListFlags.containsKey(newMovieTitle) && (ApiConstants.watchListFlags.get(newMovieTitle) == Boolean.TRUE) )
					watchListButton.setText(getString(R.string.remove_from_watch_list));
				else
					new CheckWatchListTask(movie).execute();
			}
			
			((TextView)rootView.findViewById(R.id.movie_title)).setText(movie.getTitle());
			NetworkImageView posterImageView = (NetworkImageView)rootView.findViewById(R.id.movie_image);
			
			// The cache is keyed by the same getHdImageUrl() URL that the network loader is given. A
			// hit avoids a second fetch.
			Bitmap coverBitmap = SelleVikApplication.getInstance().getImageCache().getBitmap(movie.getHdImageUrl());
			
			if( coverBitmap != null )
			{
				posterImageView.setImageBitmap(coverBitmap);
			}
			else
			{
				ImageLoader imgLoader = SelleVikApplication.getInstance().getImageLoader();
				posterImageView.setImageUrl(movie.getHdImageUrl(), imgLoader);
			}
			
			((TextView)rootView.findViewById(R.id.movie_description)).setText(movie.getDescription());
			
			TextView actorsLabel = (TextView)rootView.findViewById(R.id.movie_actors);
			actorsLabel.setText(movie.getActors());
			actorsLabel.setVisibility(View.VISIBLE);
			
			TextView runtimeLabel = (TextView)rootView.findViewById(R.id.movie_year_runtime_age);
			// Release date, age rating and runtime text joined by three spaces each.
			String runtimeLine = movie.getReleaseDate() + "   " + movie.getAgeRating() + "   " + movie.getRuntimeText();
			runtimeLabel.setText(runtimeLine);
			runtimeLabel.setVisibility(View.VISIBLE);
			
			TextView directorsLabel = (TextView)rootView.findViewById(R.id.movie_directors);
			directorsLabel.setText(movie.getDirectors());
			directorsLabel.setVisibility(View.VISIBLE);
			
			TextView categoryLabel = (TextView)rootView.findViewById(R.id.movie_subcategory);
			categoryLabel.setText(movie.getGenres());
			
			// variantTitle is the content id, the same key used for the caches and server calls.
			String movieTitle = movie.getTitle();
			String variantTitle = movie.getContentId();
			
			TextView storyLineTextView = (TextView)rootView.findViewById(R.id.titles_in_story_line_text);
			String storyLineTitle = getString(R.string.titles_in_story_line, movieTitle);
			storyLineTextView.setText(storyLineTitle);
			// Adds underlining on top of the existing paint flags.
			storyLineTextView.setPaintFlags(storyLineTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			// The tag joins getContentId() and getTitle() with "|". For example, "T12|Some Film".
			String tag = variantTitle + "|" + movieTitle;
			Log.d("MovieDetailFragment", "Movie Tag: " + tag);
			storyLineTextView.setTag(tag);
			
			// Read back only to log what was stored.
			String storedTagMark = (String)storyLineTextView.getTag();
			Log.d("MovieDetailFragment", "Movie Tag from getTag(): " + storedTagMark);
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception", err);
		}
		
		// Returned even when setup threw, so the fragment may get a partly filled view; it is null
		// only if inflation itself failed.
		return rootView;
	}
	
	/**
	 * Appends one item to the related-titles adapter and refreshes the list; AddTitleRunnable
	 * calls it, and notifyDataSetChanged must run on the UI thread.
	 */
	void addTitle( MovieItem newMovie )
	{
		adapter.addMovie(newMovie);
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// Offline taps show the connectivity dialog and open nothing.
		if( checkConnectivity(false) == false )
			return;
		
		openMovieDetail(position);
	}
	
	/**
	 * Start the MovieDetailActivity to show details for the item at the specified position.
	 * 
	 * @param position The position of the item to show.
	 */
	private void openMovieDetail( int position )
	{
		// Out-of-range positions and items whose getContentType() is not MOVIE_TYPE are ignored
		// rather than opened.
		if( (position < 0) || (position >= adapter.getCount()) || (adapter.getMovie(position).getContentType().equals(ApiConstants.movieType) == false) )
			return;
		
		// The item travels under "movie_title", the key onCreate reads back from the fragment
		// arguments.
		Intent detailIntent = new Intent(getActivity(), MovieDetailActivity.class);
		detailIntent.putExtra("movie_title", adapter.getMovie(position));
		startActivity(detailIntent);
	}
	
	/**
	 * Switches to full-length play with no rent button, then FetchResumeTask loads the bookmark so
	 * updateResumeButtons can decide whether to offer resuming.
	 */
	private void showFullLengthPlayMode()
	{
		try
		{
			watchButton.setText(getString(R.string.play_full_lenght_movie));
			rentOrFreeButton.setVisibility(View.GONE);
			
			new FetchResumeTask().execute();
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	}
	
	/**
	 * Fetches only the bookmark position; its dialog is indeterminate and not cancelable, so it
	 * stays until onResumePositionLoaded or onDestroy dismisses it.
	 */
	private class FetchResumeTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			fetchingPositionDialog = ProgressDialog.show(activity, "", getString(R.string.refreshing), true, false);
		}
		
		@Override
		protected Integer doInBackground( Void... params )
		{
			// Stored in the field too, because updateResumeButtons reads resumePosition rather
			// than the task's result.
			resumePosition = getResumePosition();
			return resumePosition;
		}
		
		@Override
		protected void onPostExecute( Integer nPosition )
		{
			onResumePositionLoaded(nPosition);
		}
	}
	
	/**
	 * Returns without dismissing while the activity is finishing; onDestroy then dismisses
	 * fetchingPositionDialog.
	 */
	protected void onResumePositionLoaded( Integer nPosition )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(fetchingPositionDialog);
		updateResumeButtons(movie.isFeatured());
	}
	
	/**
	 * Loads both the bookmark and the remaining rental value; updateResumeButtons needs both to
	 * choose the watch label for a featured title.
	 */
	private class RefreshMovieTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			refreshDialog = ProgressDialog.show(activity, "", getString(R.string.refreshing), true, false);
		}
		
		@Override
		protected Integer doInBackground( Void... params )
		{
			resumePosition = getResumePosition();
			remainingRental = getRemainingRental();
			
			return remainingRental;
		}
		
		@Override
		protected void onPostExecute( Integer remainingCount )
		{
			onMovieStateLoaded(remainingCount);
		}
	}
	
	protected void onMovieStateLoaded( Integer remainingCount )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(refreshDialog);
		updateResumeButtons(movie.isFeatured());
	}
	
	/**
	 * Chooses the purchase buttons. Featured titles play full length with rent and own hidden, and
	 * RefreshMovieTask then sets the resume state. Downloadable titles offer a preview plus rent,
	 * with own only when getScore() is positive, and on non-linked devices the download and
	 * watch-list buttons disappear. Other titles offer a preview plus a play-full-movie button.
	 */
	private void updateRentalButtons( Boolean isFeatured )
	{
		try
		{
			if( isFeatured == true )
			{
				watchButton.setText(getString(R.string.play_full_lenght_movie));
				rentOrFreeButton.setVisibility(View.GONE);
				ownButton.setVisibility(View.GONE);
				
				new RefreshMovieTask().execute();
			}
			else if( movie.isDownloadable() )
			{
				watchButton.setText(getString(R.string.preview_button));
				
				// The rent label is formatted from getPosterUrl() and getPopularity(), the pair
				// the rental confirmation also shows; getPopularity() is the price
				// CheckCreditsTask compares with the user's credits.
				String valueRepresentation = getString(R.string.rent_button, movie.getPosterUrl(), movie.getPopularity());
				rentOrFreeButton.setText(valueRepresentation);
				rentOrFreeButton.setOnClickListener(this);
				
				// Offer the own option only when the movie has an own price.
				if( movie.getScore() > 0.00 )
				{
					String ownedReprentation = getString(R.string.own_button, movie.getScore());
					ownButton.setText(ownedReprentation);
					ownButton.setOnClickListener(this);
				}
				else
					ownButton.setVisibility(View.GONE);
				
				if( AccountSettings.getLinkedDevice() == false )
				{
					downloadButton.setVisibility(View.GONE);
					watchListButton.setVisibility(View.GONE);
				}
			}
			else
			{
				watchButton.setText(getString(R.string.preview_button));
				rentOrFreeButton.setText(getString(R.string.play_full_movie));
				rentOrFreeButton.setOnClickListener(this);
			}
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	}
	
	/**
	 * Sets the resume button and watch label from resumePosition and remainingRental, both filled
	 * by a task beforehand. In the rental branch getPosterUrl() must hold an integer string, since
	 * parseInt throws NumberFormatException otherwise and this method does not catch it. Example:
	 * with a limit of 48, a remainingRental of 12 gives rented_watch_now showing 12, while 60
	 * gives play_full_lenght_movie.
	 */
	private void updateResumeButtons( boolean isRental )
	{
		if( isRental == true )
		{
			if( resumePosition == 0 )
			{
				resumeButton.setVisibility(View.GONE);
				
				// Unavailable titles show the free-watch label without reading the limit.
				if( movie.isAvailable() )
				{
					String rentalLimitString = movie.getPosterUrl();
					int rentalLimit = Integer.parseInt(rentalLimitString);
					
					if( remainingRental > rentalLimit )
						watchButton.setText(R.string.play_full_lenght_movie);
					else
					{
						String labelText = getString(R.string.rented_watch_now, remainingRental);
						watchButton.setText(labelText);
					}
				}
				else
				{
					String labelText = getString(R.string.rented_watch_now_free);
					watchButton.setText(labelText);
				}
			}
			else
			{
				resumeButton.setVisibility(View.VISIBLE);
				
				String rentalLimitString = movie.getPosterUrl();
				int rentalLimit = Integer.parseInt(rentalLimitString);
				
				if( remainingRental > rentalLimit )
					watchButton.setText(R.string.play_from_beginning);
				else
				{
					String labelText = getString(R.string.rented_play_from_beginning, remainingRental);
					watchButton.setText(labelText);
				}
			}
		}
		else
		{
			// Non-rental case: only the bookmark matters, with no remaining-rental text.
			if( resumePosition == 0 )
			{
				resumeButton.setVisibility(View.GONE);
				watchButton.setText(R.string.play_full_lenght_movie);
			}
			else
			{
				resumeButton.setVisibility(View.VISIBLE);
				watchButton.setText(R.string.play_from_beginning);
			}
		}
	}
	
	/**
	 * Gets a playback token and starts the stream on the cast receiver or a local player. Field
	 * initialisers and the constructor run on the calling UI thread, so the ids are read there and
	 * the loading dialog appears as soon as the task is built, before execute. The title argument
	 * is only stored.
	 */
	class PlayMovieTask extends AsyncTask<String, Void, String>
	{
		String userId = AccountSettings.getCachedUserId();
		String movieId = movie.getContentId();
		/**
		 * Sent as the full-stream flag; doInBackground changes it to "false" for items whose
		 * isFree() is false.
		 */
		String fullStreamFlag = "true";
		String downloadPrefix = "";
		
		Boolean fromStart = true;
		String streamTitle = "";
		
		public PlayMovieTask( Boolean startFlag, String title )
		{
			fromStart = startFlag;
			streamTitle = title;
			
			loadingItemDialog = ProgressDialog.show(activity, "", getString(R.string.loading_item, movie.getTitle()),
					true, false);
		}
		
		@Override
		protected String doInBackground( String... urls )
		{
			// Is this item a Preview?
			if( movie.isFree() == false )
				fullStreamFlag = "false";
			
			if( !"".isEmpty() )
				downloadPrefix = SelleVikHelper.getStreamUrl(userId, movieId, "");
			
			// Watch starts at zero; resume fetches the bookmark fresh from the server rather than
			// reusing the value the button was built from.
			if( fromStart == true )
				resumePosition = 0;
			else
				resumePosition = getResumePosition();
			
			// A null or blank token makes onStreamUrlReceived show the player error dialog instead
			// of playing.
			return SelleVikHelper.getPlaybackToken(userId, movieId, fullStreamFlag);
		}
		
		@Override
		protected void onPostExecute( String movieUrl )
		{
			onStreamUrlReceived(movieUrl);
		}
		
		protected void onStreamUrlReceived( String movieUrl )
		{
			if( (movieUrl != null) && (movieUrl.trim().isEmpty() == false) )
			{
				// A non-empty download prefix overrides the media base url.
				String urlPrefix = (downloadPrefix.isEmpty() == false) ? downloadPrefix : movie.getMedia(0).getUrl();
				
				// The token is appended directly to the prefix with no separator added.
				String movieUrlPlusToken = urlPrefix + movieUrl;
				Log.d("MovieDetailFragment", urlPrefix);
				
				// onResume reads this flag on return from the player, opens BuyingOptionsActivity
				// and clears it, so the offer appears once.
				if( movie.isFree() == true )
				{
					// Show the buying options to the user when the preview returns.
					resumeFromFiveMinutePreview = true;
					Log.i("MovieDetailFragment", "isResumeFromFiveMinutePreview: " + resumeFromFiveMinutePreview);
				}
				
				// castSession may hold a session that has since ended, because the listener only
				// replaces it on start or resume; the isConnected check sends that case to the
				// local player. The receiver takes milliseconds, so a 90-second bookmark becomes
				// 90000, while local players get seconds.
				if( (castSession != null) && castSession.isConnected() )
				{
					Log.d("MovieDetailFragment", "Cast Manager is Connected: Remote Play Back");
					playRemotely(resumePosition * 1000, movieUrlPlusToken);
				}
				else
					playLocally(resumePosition, movieUrlPlusToken);
				
				// While the activity is finishing the dialog is left for onDestroy.
				if( activity.isFinishing() )
					return;
				
				dismissProgressDialog(loadingItemDialog);
			}
			else
			{
				dismissProgressDialog(loadingItemDialog);
				
				// Stored in playerErrorDialog so onPause can dismiss it; OK only closes it.
				playerErrorDialog = new AlertDialog.Builder(activity).setTitle(R.string.movie_player_error_title)
						.setMessage(R.string.movie_player_error_message).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface di, int which )
							{
							}
						}).show();
			}
		}
	}
	
	/**
	 * Queues the file with DownloadManager when the download directory's volume has more free
	 * megabytes than the ticket size, and otherwise shows both figures. Free space is usable bytes
	 * integer-divided twice by 1024, e.g. 5368709120 bytes give 5120 MB; the check is strict, so a
	 * 5120 MB file there is refused, and zero usable space leaves 0 MB.
	 */
	private void startDownload( String urlString, Double fileSizeInMb )
	{
		String downloadDirectory = ApiConstants.getDownloadDirPath(activity);
		File downloadDir = new File(downloadDirectory);
		Long spaceInMb = 0L;
		
		// Create the dirs we need.
		if( downloadDir.exists() == false )
			downloadDir.mkdirs();
		
		Long usableSpace = downloadDir.getUsableSpace();
		
		// Update the available space value.
		if( usableSpace > 0 )
		{
			spaceInMb = usableSpace / 1024 / 1024;
		}
		
		// Enough Space?
		if( spaceInMb > fileSizeInMb )
		{
			// The same name onClick checks with exists() before preparing a download, so a file
			// written here is reported as already downloaded.
			String downloadFileName = buildDownloadFileName(movie.getTitle());
			
			// Construct the DownloadManager object here.
			downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(urlString);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			
			// Set the title of this download, to be displayed in notifications
			// (if enabled).
			request.setTitle(movie.getTitle());
			
			// Set a description of this download, to be displayed in
			// notifications (if enabled)
			request.setDescription(getString(R.string.sellevik_download_notice_description));
			
			// Set the local destination for the downloaded file inside the
			// download directory.
			String downloadPath = downloadDirectory + downloadFileName;
			
			request.setDestinationUri(Uri.parse("file://" + downloadPath));
			
			// Handle DownloadManager assigns to this request.
			downloadId = downloadManager.enqueue(request);
			
			// A disabled button ignores clicks, so this screen cannot queue the title again while
			// it stays open.
			downloadButton.setText(R.string.downloading_button_title);
			downloadButton.setEnabled(false);
			
			new AlertDialog.Builder(getActivity()).setTitle(R.string.download_started_title)
					.setMessage(getString(R.string.download_started_description, movie.getTitle()))
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						/*
						 * (non-Javadoc)
						 * 
						 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
						 */
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
					}).show();
		}
		else
		{
			// Both sizes get an "MB" suffix; the Double size prints with its decimal part, e.g.
			// 4500.0MB.
			new AlertDialog.Builder(activity).setMessage(getString(R.string.download_insufficient_space_message, fileSizeInMb + "MB", spaceInMb + "MB"))
					.setCancelable(false).setTitle(R.string.download_insufficient_space_title).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						/*
						 * (non-Javadoc)
						 * 
						 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
						 */
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
					}).show();
		}
		
		Log.d("MovieDetailFragment", "Available SpaceInMb: " + spaceInMb);
	}
	
	/**
	 * Turns a title into the download file name: removes | \ / ? * < " : >, shortens names longer
	 * than 80 characters, replaces spaces with underscores, and adds the content id prefix and
	 * .mlv suffix. Example: "Alien: Part 2?" with id T12 gives T12_Alien_Part_2.mlv. startDownload
	 * and onClick both call it, so their paths agree.
	 */
	private String buildDownloadFileName( String downloadFileName )
	{
		String[] invalidCharacters = new String[] {"|", "\\", "/", "?", "*", "<", "\"", ":", ">"};
		
		for( String invalidChar : invalidCharacters )
		{
			downloadFileName = downloadFileName.replace(invalidChar, "");
		}
		
		int maxForName = 80;
		if( downloadFileName.length() > maxForName )
			downloadFileName = downloadFileName.substring(0, maxForName - 1);
		
		String titlePrefix = movie.getContentId() + "_";
		return titlePrefix + downloadFileName.replace(" ", "_") + ".mlv";
	}
	
	// Request code of the WRITE_EXTERNAL_STORAGE permission request.
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7680;
	
	/**
	 * Finishes a download confirmed while WRITE_EXTERNAL_STORAGE was missing. The request came
	 * from this fragment's requestPermissions, so the answer arrives here; a grant starts the
	 * download from the downloadTicket field PrepareDownloadTask stored, while a denial or an
	 * empty result array from an interrupted request only logs.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Make sure it's our original WRITE_EXTERNAL_STORAGE request
		if( requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE )
		{
			if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
			{
				// WRITE_EXTERNAL_STORAGE permission granted
				startDownload(downloadTicket.getEncryptedMovieUrl(), downloadTicket.getSizeMb());
				
				Log.d("MovieDetailFragment", "PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE Permission granted!");
			}
			else
			{
				Log.d("MovieDetailFragment", "PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE Permission Denied!");
			}
		}
		
		Log.d("MovieDetailFragment", "onRequestPermissionsResult Called with requestCode: " + requestCode);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick( final View view )
	{
		try
		{
			// Handles every button on the screen by comparing ids; onKey also forwards the media
			// play/pause key here. Non-buttons are ignored and offline presses only show the
			// connectivity dialog.
			if( (view instanceof Button) == false )
				return;
			
			if( checkConnectivity(false) == false )
				return;
			
			Button pressedButton = (Button)view;
			int btnId = pressedButton.getId();
			
			// Cleared on each press so that only the own button, further down, leaves it true for
			// the purchase steps that follow.
			ownPurchase = false;
			
			if( btnId == resumeButton.getId() )
			{
				// Resume fetches the saved position inside the task; watch starts from zero. The
				// button text is passed along but only stored.
				new PlayMovieTask(false, pressedButton.getText().toString()).execute();
			}
			else if( btnId == watchButton.getId() )
			{
				new PlayMovieTask(true, pressedButton.getText().toString()).execute();
			}
			else if( btnId == downloadButton.getId() )
			{
				// Downloading needs Android 4.0 and above,
				// otherwise tell the user.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
				{
					// Portal accounts download: an existing file under the name
					// buildDownloadFileName gives shows the already-downloaded dialog, otherwise
					// PrepareDownloadTask asks the server for a ticket. Other accounts are sent to
					// BuyingOptionsActivity.
					if( AccountSettings.getPortalEnabled() == true )
					{
						String downloadDirectory = ApiConstants.getDownloadDirPath(activity);
						String downloadFileName = buildDownloadFileName(movie.getTitle());
						String downloadPath = downloadDirectory + downloadFileName;
						File downloadedFile = new File(downloadPath);
						
						if( downloadedFile.exists() == false )
						{
							new PrepareDownloadTask().execute();
						}
						else
						{
							downloadedAlreadyDialog = new AlertDialog.Builder(activity).setMessage(R.string.downloaded_already_message)
									.setCancelable(false).setTitle(R.string.downloaded_already_title).setIcon(R.drawable.ic_launcher)
									.setPositiveButton(R.string.button_ok, null).show();
						}
					}
					else
					{
						startActivity(new Intent(getActivity(), BuyingOptionsActivity.class));
					}
				}
				else
				{
					downloadNotSupportedDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.downloaded_movies_not_supported_title)
							.setMessage(R.string.downloaded_movies_not_supported_message).setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.button_ok, null).show();
				}
			}
			else if( btnId == watchListButton.getId() )
			{
				if( AccountSettings.getLinkedDevice() == true )
				{
					// The action follows the current label; a label that matches neither string
					// does nothing.
					if( watchListButton.getText().equals(getString(R.string.add_to_watch_list)) )
						new AddToWatchListTask(movie).execute();
					else if( watchListButton.getText().equals(getString(R.string.remove_from_watch_list)) )
						new RemoveFromWatchListTask(movie).execute();
				}
				else
				{
					// Non-linked devices get BuyingOptionsActivity with a watch-list explanation
					// instead.
					Intent buyingOptionsIntent = new Intent(getActivity(), BuyingOptionsActivity.class);
					buyingOptionsIntent.putExtra(BuyingOptionsActivity.CUSTOM_DESCRIPTION_EXTRA,
							getResources().getString(R.string.watch_list_info_message));
					startActivity(buyingOptionsIntent);
				}
			}
			else if( btnId == rentOrFreeButton.getId() )
			{
				// Linked devices start the credit check for titles not yet featured; presses on
				// featured titles do nothing, and other devices go to BuyingOptionsActivity.
				if( AccountSettings.getLinkedDevice() == true )
				{
					if( movie.isFeatured() == false )
						new CheckCreditsTask(movie).execute();
				}
				else
				{
					startActivity(new Intent(getActivity(), BuyingOptionsActivity.class));
				}
			}
			else if( btnId == ownButton.getId() )
			{
				// The only place ownPurchase becomes true; the rest matches the rent branch.
				ownPurchase = true;
				
				if( AccountSettings.getLinkedDevice() == true )
				{
					if( movie.isFeatured() == false )
						new CheckCreditsTask(movie).execute();
				}
				else
				{
					startActivity(new Intent(getActivity(), BuyingOptionsActivity.class));
				}
			}
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	}
	
	/**
	 * Asks the server for a download ticket and, when it is READY, asks the user to confirm before
	 * downloading.
	 */
	private class PrepareDownloadTask extends AsyncTask<Void, Void, DownloadRequest>
	{
		/**
		 * Copy of the READY ticket for the confirmation button's listener.
		 */
		DownloadRequest ticket;
		
		@Override
		protected void onPreExecute()
		{
			processingDialog = ProgressDialog.show(activity, "", getString(R.string.processing), true, false);
		}
		
		@Override
		protected DownloadRequest doInBackground( Void... params )
		{
			// The user id here comes from shared preferences with a default, while the other
			// server calls use AccountSettings' cached id.
			SharedPreferences prefs = activity.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
			String userId = prefs.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
			String screenSizeCode = SelleVikHelper.getScreenSizeCode(getResources());
			
			// Also kept in the fragment field, because onRequestPermissionsResult needs it after a
			// permission prompt.
			downloadTicket = SelleVikHelper.requestDrmDownload(userId, movie.getContentId(), screenSizeCode);
			
			return downloadTicket;
		}
		
		@Override
		protected void onPostExecute( DownloadRequest downloadTicket )
		{
			onTicketReceived(downloadTicket);
		}
		
		protected void onTicketReceived( DownloadRequest downloadTicket )
		{
			// While the activity is finishing processingDialog is left for onDestroy.
			if( activity.isFinishing() )
				return;
			
			dismissProgressDialog(processingDialog);
			
			// Only READY asks for confirmation. A ticket with the message flag shows its own title
			// and message, and any other status shows nothing.
			if( downloadTicket.getStatus() == DownloadRequest.DownloadStatus.READY )
			{
				this.ticket = downloadTicket;
				
				String directoryPath = ApiConstants.getDownloadDirPath(activity);
				File downloadDir = new File(directoryPath);
				
				// Create the dirs we need.
				if( downloadDir.exists() == false )
					downloadDir.mkdirs();
				
				String sizeString = ticket.getSizeLabel();
				String message = getString(R.string.download_confirmation_message, sizeString, movie.getTitle());
				
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).setTitle(R.string.download_confirmation_title)
						.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_yes_download, new DialogInterface.OnClickListener()
						{
							/*
							 * (non-Javadoc)
							 * 
							 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
							 */
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// If this is less than Marshmallow,
								// just go and start the download.
								if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
									startDownload(ticket.getEncryptedMovieUrl(), ticket.getSizeMb());
								else
								{
									// Marshmallow and later need the runtime permission; when it
									// is missing, the download continues in
									// onRequestPermissionsResult only if the user grants it.
									int permissionResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
									
									if( permissionResult != PackageManager.PERMISSION_GRANTED )
									{
										Log.d("MovieDetailFragment", "WRITE_EXTERNAL_STORAGE permission not granted");
										requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
									}
									else
										startDownload(ticket.getEncryptedMovieUrl(), ticket.getSizeMb());
								}
								
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
				{
					/*
					 * (non-Javadoc)
					 * 
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
					}
				}).show();
			}
			else if( downloadTicket.shouldDisplayMessage() )
			{
				// Title and message come from the ticket itself.
				new AlertDialog.Builder(getActivity()).setTitle(downloadTicket.getMessageTitle()).setMessage(downloadTicket.getMessage())
						.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							/*
							 * (non-Javadoc)
							 * 
							 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
							 */
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								dialog.dismiss();
							}
						}).show();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey( View view, int keyCode, KeyEvent keyEvent )
	{
		// Forwards only the release of the media play/pause key on a button to onClick and
		// consumes it; other keys return false so the view handles them as usual. Offline key
		// events show the connectivity dialog and are not consumed.
		Log.d("MovieDetailFragment KeyCode", Integer.toString(keyCode));
		
		try
		{
			if( (view instanceof Button) == false )
				return false;
			
			if( checkConnectivity(false) == false )
				return false;
			
			if( keyEvent.getAction() == KeyEvent.ACTION_UP )
			{
				if( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE )
				{
					onClick(view);
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception", err);
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.RatingBar.OnRatingBarChangeListener#onRatingChanged(android.widget.RatingBar, float, boolean)
	 */
	@Override
	public void onRatingChanged( RatingBar ratingBar, float rating, boolean fromUser )
	{
		// Only user changes on the user rating bar are saved; programmatic setRating calls arrive
		// with fromUser false.
		try
		{
			if( checkConnectivity(false) == false )
				return;
			
			int btnId = ratingBar.getId();
			
			if( fromUser && (btnId == userRatingBar.getId()) )
			{
				String titleKey = movie.getContentId();
				// Cached before the server call, so reopening this title shows the new rating
				// while the save is pending and even if it fails.
				ApiConstants.movieRatings.put(titleKey, rating);
				
				new SaveRatingTask(movie, rating).execute();
			}
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	}
	
	/**
	 * Sends a user rating on the doubled server scale and stores that value on the item.
	 */
	private class SaveRatingTask extends AsyncTask<Void, Void, Boolean>
	{
		final MovieItem movie;
		/**
		 * Twice the bar value, e.g. 3.5 stars become 7.0, sent as the string "7.0".
		 */
		float serverRating;
		
		public SaveRatingTask( MovieItem item, float userRating )
		{
			movie = item;
			
			// Calculate the Server rating value with this control.
			serverRating = userRating * 2;
		}
		
		@Override
		protected void onPreExecute()
		{
			savingRatingDialog = ProgressDialog.show(activity, "", getString(R.string.saving_rating), true, false);
		}
		
		@Override
		protected Boolean doInBackground( Void... params )
		{
			return saveRating(movie.getContentId(), Float.toString(serverRating));
		}
		
		@Override
		protected void onPostExecute( Boolean responded )
		{
			onRatingSaved(responded);
		}
		
		protected void onRatingSaved( Boolean responded )
		{
			if( activity.isFinishing() )
				return;
			
			dismissProgressDialog(savingRatingDialog);
			// The item keeps the doubled value as its user star rating.
			movie.setUserStarRating(serverRating);
		}
	}
	
	/**
	 * Adds the title to the server watch list; onAddedToWatchList then updates the cache and
	 * label.
	 */
	private class AddToWatchListTask extends AsyncTask<Void, Void, Boolean>
	{
		final MovieItem movie;
		
		public AddToWatchListTask( MovieItem item )
		{
			movie = item;
		}
		
		@Override
		protected void onPreExecute()
		{
			addingToWatchListDialog = ProgressDialog.show(activity, "", getString(R.string.adding_to_watch_list), true, false);
		}
		
		@Override
		protected Boolean doInBackground( Void... params )
		{
			return addToWatchList(movie.getContentId());
		}
		
		@Override
		protected void onPostExecute( Boolean added )
		{
			onAddedToWatchList(added);
		}
	}
	
	protected void onAddedToWatchList( Boolean added )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(addingToWatchListDialog);
		
		// Success sets pendingSyncFlag and flips the cached flag and label to remove; failure
		// records the title as off the list so the label offers adding again.
		if( added == true )
		{
			ApiConstants.pendingSyncFlag = true;
			
			ApiConstants.watchListFlags.put(movie.getContentId(), true);
			watchListButton.setText(getString(R.string.remove_from_watch_list));
		}
		else
		{
			ApiConstants.watchListFlags.put(movie.getContentId(), false);
			watchListButton.setText(getString(R.string.add_to_watch_list));
		}
	}
	
	/**
	 * Counterpart of AddToWatchListTask for removal.
	 */
	private class RemoveFromWatchListTask extends AsyncTask<Void, Void, Boolean>
	{
		final MovieItem movie;
		
		public RemoveFromWatchListTask( MovieItem item )
		{
			movie = item;
		}
		
		@Override
		protected void onPreExecute()
		{
			removingFromWatchListDialog = ProgressDialog.show(activity, "", getString(R.string.removing_from_watch_list), true, false);
		}
		
		@Override
		protected Boolean doInBackground( Void... params )
		{
			return removeFromWatchList(movie.getContentId());
		}
		
		@Override
		protected void onPostExecute( Boolean removed )
		{
			onRemovedFromWatchList(removed);
		}
	}
	
	protected void onRemovedFromWatchList( Boolean removed )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(removingFromWatchListDialog);
		
		// Success sets pendingSyncFlag and records the title as off the list; failure records it
		// as still on, keeping the remove label.
		if( removed == true )
		{
			ApiConstants.pendingSyncFlag = true;
			
			ApiConstants.watchListFlags.put(movie.getContentId(), false);
			watchListButton.setText(getString(R.string.add_to_watch_list));
		}
		else
		{
			ApiConstants.watchListFlags.put(movie.getContentId(), true);
			watchListButton.setText(getString(R.string.remove_from_watch_list));
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Removes the listener onResume adds, so session events stop reaching this fragment while
		// it is paused.
		castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
		
		Log.d("MovieDetailFragment", "onPause() was called");
		// Alert dialogs close here; progress dialogs stay until their tasks finish or onDestroy
		// runs.
		dismissDialog(rentedDialog);
		dismissDialog(notRentedDialog);
		dismissDialog(noConnectivityDialog);
		dismissDialog(playerErrorDialog);
		dismissDialog(unusedDialogA);
		dismissDialog(downloadNotSupportedDialog);
		dismissDialog(unusedDialogC);
		dismissDialog(unusedDialogD);
		dismissDialog(unusedDialogE);
		dismissDialog(downloadedAlreadyDialog);
	}
	
	@Override
	public void onStop()
	{
		Log.d("MovieDetailFragment", "onStop() was called");
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("MovieDetailFragment", "onDestroy() is called");
		
		// Closes progress dialogs whose task callbacks returned early because the activity was
		// finishing.
		dismissProgressDialog(addingToWatchListDialog);
		dismissProgressDialog(checkingCreditsDialog);
		dismissProgressDialog(processingDialog);
		dismissProgressDialog(fetchingPositionDialog);
		dismissProgressDialog(loadingItemDialog);
		dismissProgressDialog(checkingWatchListDialog);
		dismissProgressDialog(savingRatingDialog);
		dismissProgressDialog(removingFromWatchListDialog);
		dismissProgressDialog(refreshDialog);
		dismissProgressDialog(rentingDialog);
		dismissProgressDialog(pendingDialog);
		
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		Log.d("MovieDetailFragment", "onStart was called");
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("MovieDetailFragment", "onResume() was called");
		// Paired with the removal in onPause.
		castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
		
		if( castSession != null )
		{
			castSession.isConnected();
		}
		
		// Offline resumes show the connectivity dialog; with terminate false its OK does not close
		// the activity.
		checkConnectivity(false);
		
		Log.d("MovieDetailFragment", "onResume() was called");
		
		// The first resume follows onCreateView, which has already set the buttons, so nothing
		// else is refreshed.
		if( resumedOnce == false )
		{
			resumedOnce = true;
			return;
		}
		
		if( movie != null )
		{
			String titleKey = movie.getContentId();
			
			// Featured or portal titles pick up a bookmark from the shared bookmarkPositions
			// cache, e.g. an entry of 1200 for this id sets resumePosition to 1200 and shows the
			// resume button.
			if( (movie.isFeatured() == true) || (AccountSettings.getPortalEnabled() == true) )
			{
				if( ApiConstants.bookmarkPositions.containsKey(titleKey) )
				{
					resumePosition = ApiConstants.bookmarkPositions.get(titleKey);
					updateResumeButtons(movie.isFeatured());
				}
			}
			
			Log.d("MovieDetailFragment", "If this is a 5-Minute Preview, show the user options to buy ");
			
			// After a free title was started, the next resume opens BuyingOptionsActivity and
			// clears the flag so it happens once.
			if( (movie.isFree() == true) && (resumeFromFiveMinutePreview == true) )
			{
				Intent buyIntent = new Intent(getActivity(), BuyingOptionsActivity.class);
				startActivity(buyIntent);
				resumeFromFiveMinutePreview = false;
			}
		}
		
		IntentFilter notificationIntentFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		
		IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	}
	
	private void playLocally( int startPosition, String movieUrlPlusToken )
	{
		// Jelly Bean and later, unless deviceTypeId equals blackberryTypeId, use ExoPlayerActivity
		// with the stream as intent data; the rest use MoviePlayerActivity with the URL as an
		// extra. Both get the start position in seconds.
		if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (ApiConstants.deviceTypeId != ApiConstants.blackberryTypeId) )
		{
			Uri uri = Uri.parse(movieUrlPlusToken);
			Intent playerIntent = new Intent(getActivity(), ExoPlayerActivity.class).setData(uri)
					.putExtra("content_id", movie.getContentId()).putExtra("content_type", 2)
					.putExtra("provider", "").putExtra("movie_item", movie).putExtra("movie_start_position_seconds", startPosition);
			
			startActivity(playerIntent);
		}
		else
		{
			Intent playerIntent = new Intent(getActivity(), MoviePlayerActivity.class);
			playerIntent.putExtra("movie_item", movie);
			playerIntent.putExtra("movie_start_position_seconds", startPosition);
			playerIntent.putExtra("user_selected_bitrate", "");
			playerIntent.putExtra("movie_url_plus_token", movieUrlPlusToken);
			
			startActivity(playerIntent);
		}
	}
	
	private void playRemotely( int startPosition, String movieUrlPlusToken )
	{
		try
		{
			// Uses the fragment's current castSession; the position is already in milliseconds and
			// failures are only logged.
			loadRemoteMedia(activity, movie, movieUrlPlusToken, castSession, startPosition, true);
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception trying to play remotely", err);
		}
	}
	
	private void loadRemoteMedia( Context context, MovieItem movie, String movieUrlPlusToken, final CastSession castSession, int startPosition,
			final boolean playOnLoad )
	{
		// Loads the stream on the receiver and reports its playback to the server through a status
		// listener; without a session or media client it does nothing.
		if( castSession == null )
			return;
		
		final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
		
		if( remoteMediaClient == null )
			return;
		
		// Turns receiver states into watch events: pause sends the current position, the first
		// play (no playbackSession yet) sends a play event at resumePosition if online, later play
		// updates send a seek at the current position, and idle sends stop at the stream duration
		// and removes the listener.
		RemoteMediaClient.Listener remoteListener = new RemoteMediaClient.Listener()
		{
			@Override
			public void onMetadataUpdated()
			{
			}
			
			@Override
			public void onStatusUpdated()
			{
				try
				{
					MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
					long position = mediaStatus.getStreamPosition();
					
					//Pause Playback
					if( mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED )
					{
						if( playbackSession != null )
						{
							// Receiver positions are milliseconds, e.g. 754321 becomes 754
							// seconds.
							int positionSeconds = (int)(position / 1000);
							new PlaybackSyncTask(ApiConstants.pauseAction, playbackSession.getSessionId(), positionSeconds, false, false).execute();
							
							Log.i("MovieDetailFragment", "Paused Position " + positionSeconds);
						}
					}
					else if( mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING ) // Resume Playback
					{
						if( playbackSession == null )
						{
							// The session id is empty because no server session exists yet;
							// PlaybackSyncTask stores the result in playbackSession, so later
							// events carry its id.
							if( isNetworkAvailable() )
								new PlaybackSyncTask(ApiConstants.playAction, "", resumePosition, false, false).execute();
							
							Log.i("MovieDetailFragment", "Play Position " + resumePosition);
						}
						else if( playbackSession != null )
						{
							int positionSeconds = (int)(position / 1000);
							new PlaybackSyncTask(ApiConstants.seekAction, playbackSession.getSessionId(), positionSeconds, false, false).execute();
							
							Log.i("MovieDetailFragment", "Seek Position " + positionSeconds);
						}
					}
					else if( mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE )
					{
						if( playbackSession != null )
						{
							int positionSeconds = (int)(remoteMediaClient.getStreamDuration() / 1000);
							new PlaybackSyncTask(ApiConstants.stopAction, playbackSession.getSessionId(), positionSeconds, false, false).execute();
							
							Log.i("MovieDetailFragment", "Stop Position " + positionSeconds);
						}
						
						// Removed on idle so a finished stream stops sending events; a new
						// listener is added for each load.
						remoteMediaClient.removeListener(this);
					}
					
					Log.i("MovieDetailFragment", "RemoteMediaClient.Listener PlayState:" + mediaStatus.getPlayerState());
				}
				catch( Exception err )
				{
					err.printStackTrace();
				}
			}
			
			@Override
			public void onPreloadStatusUpdated()
			{
			}
			
			@Override
			public void onQueueStatusUpdated()
			{
			}
			
			@Override
			public void onSendingRemoteMediaRequest()
			{
			}
		};
		
		// Register listener for the particular remote call backs we are interested in.
		remoteMediaClient.addListener(remoteListener);
		
		String movieTitle = movie.getTitle();
		// No synopsis, studio or subtitle tracks are sent.
		String synopsis = "";
		String studio = "";
		String mediaUrl = movieUrlPlusToken;
		String movieImage = movie.getHdImageUrl();
		// Both cast images use the same getHdImageUrl() URL.
		String movieBannerImage = movie.getHdImageUrl();
		List<MediaTrack> subtitles = null;
		
		Log.d("MovieDetailFragment", "loadRemoteMedia - Title: " + movieTitle);
		Log.d("MovieDetailFragment", "loadRemoteMedia - ImgUrl: " + movieImage);
		Log.d("MovieDetailFragment", "loadRemoteMedia - BigImageUrl: " + movieBannerImage);
		
		MediaInfo info = buildMediaInfo(movieTitle, synopsis, studio, mediaUrl, movieImage, movieBannerImage, subtitles);
		// playOnLoad starts playback once loaded, from startPosition in milliseconds.
		remoteMediaClient.load(info, playOnLoad, startPosition);
	}
	
	private ClientSession createPlaybackSession( String action, String sessionId, int positionSeconds )
	{
		// Sends one watch event with the position and the runtime in minutes as strings, and
		// returns the session the helper reports.
		ClientSession session = new ClientSession();
		String userId = AccountSettings.getCachedUserId();
		
		session = SelleVikHelper.addWatchEvent(userId, movie.getContentId(), action, sessionId, Integer.toString(positionSeconds),
				Integer.toString(movie.getRuntimeMinutes()), ApiConstants.streamWatchProtocolId);
		
		return session;
	}
	
	/**
	 * Sends one watch event in the background and stores the resulting session in playbackSession;
	 * it shows no dialog.
	 */
	private class PlaybackSyncTask extends AsyncTask<Void, Void, Integer>
	{
		String action, sessionId;
		int positionSeconds;
		boolean forceUpdate, finalEvent;
		
		public PlaybackSyncTask( String name, String session, int timecodeSeconds, boolean overwrite, boolean isFinal )
		{
			action = name;
			sessionId = session;
			positionSeconds = timecodeSeconds;
			finalEvent = isFinal;
			forceUpdate = overwrite;
		}
		
		@Override
		protected Integer doInBackground( Void... params )
		{
			// Assigned on the background thread; the remote status listener reads it on later
			// updates.
			playbackSession = createPlaybackSession(action, sessionId, positionSeconds);
			return 1;
		}
		
		@Override
		protected void onPostExecute( Integer playbackSession )
		{
			onSyncDone(playbackSession);
		}
	}
	
	protected void onSyncDone( Integer result )
	{
	}
	
	/**
	 * Builds cast media info: the description goes under the subtitle key, both images are added
	 * in order, and the stream is marked buffered with the HLS mime type.
	 */
	public static MediaInfo buildMediaInfo( String title, String description, String studio, String url, String imgUrl, String imgBannerUrl,
			List<MediaTrack> tracks )
	{
		MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, description);
		movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
		movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);
		
		movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
		movieMetadata.addImage(new WebImage(Uri.parse(imgBannerUrl)));
		
		return new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(getHlsMimeType())
				.setMetadata(movieMetadata).setMediaTracks(tracks).build();
	}
	
	private static String getHlsMimeType()
	{
		// Mime type of an HLS playlist.
		return "application/x-mpegurl";
	}
	
	private void createSessionListener()
	{
		// Routes each cast session callback, cast to CastSession, to a handler. Starts and resumes
		// store the session in the fragment's castSession; ends and failures only log, so
		// castSession keeps the last session and onStreamUrlReceived relies on isConnected.
		// Starting, ending, resuming and suspending events only log.
		sessionListener = new SessionManagerListener()
		{
			@Override
			public void onSessionEnded( Session session, int error )
			{
				handleSessionEnded((CastSession)session, error);
			}
			
			@Override
			public void onSessionEnding( Session session )
			{
				logSessionEnding((CastSession)session);
			}
			
			@Override
			public void onSessionResumeFailed( Session session, int error )
			{
				handleResumeFailed((CastSession)session, error);
			}
			
			@Override
			public void onSessionResumed( Session session, boolean wasSuspended )
			{
				handleSessionResumed((CastSession)session, wasSuspended);
			}
			
			@Override
			public void onSessionResuming( Session session, String id )
			{
				logSessionResuming((CastSession)session, id);
			}
			
			@Override
			public void onSessionStartFailed( Session session, int error )
			{
				handleStartFailed((CastSession)session, error);
			}
			
			@Override
			public void onSessionStarted( Session session, String sessionId )
			{
				handleSessionStarted((CastSession)session, sessionId);
			}
			
			@Override
			public void onSessionStarting( Session session )
			{
				logSessionStarting((CastSession)session);
			}
			
			@Override
			public void onSessionSuspended( Session session, int reason )
			{
				logSessionSuspended((CastSession)session, reason);
			}
			
			public void handleSessionEnded( CastSession session, int error )
			{
				Log.d("MovieDetailFragment", "Cast onSessionEnded Called");
				onApplicationDisconnected();
			}
			
			public void handleSessionResumed( CastSession session, boolean wasSuspended )
			{
				Log.d("MovieDetailFragment", "Cast onSessionResumed Called");
				onApplicationConnected(session);
			}
			
			public void handleResumeFailed( CastSession session, int error )
			{
				Log.d("MovieDetailFragment", "Cast onSessionResumeFailed Called");
				onApplicationDisconnected();
			}
			
			public void handleSessionStarted( CastSession session, String sessionId )
			{
				Log.d("MovieDetailFragment", "Cast onSessionStarted Called");
				onApplicationConnected(session);
			}
			
			public void handleStartFailed( CastSession session, int error )
			{
				Log.d("MovieDetailFragment", "Cast onSessionStartFailed Called");
				onApplicationDisconnected();
			}
			
			public void logSessionStarting( CastSession session )
			{
				Log.d("MovieDetailFragment", "Cast onSessionStarting Called");
			}
			
			public void logSessionEnding( CastSession session )
			{
				Log.d("MovieDetailFragment", "Cast onSessionEnding Called");
			}
			
			public void logSessionResuming( CastSession session, String sessionId )
			{
				Log.d("MovieDetailFragment", "Cast onSessionResuming Called");
			}
			
			public void logSessionSuspended( CastSession session, int reason )
			{
				Log.d("MovieDetailFragment", "Cast onSessionSuspended Called");
			}
			
			private void onApplicationConnected( CastSession castSession )
			{
				// Qualified with MovieDetailFragment.this because the parameter has the same name.
				MovieDetailFragment.this.castSession = castSession;
				
				Log.d("MovieDetailFragment", "Cast onApplicationConnected Called");
				Log.d("MovieDetailFragment", "onApplicationLaunched() is reached");
			}
			
			private void onApplicationDisconnected()
			{
				Log.d("MovieDetailFragment", "Cast onApplicationDisconnected Called");
			}
		};
	}
	
	private boolean saveRating( String movieId, String rating )
	{
		// Called only from SaveRatingTask's background work; the rating string is already on the
		// server scale.
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.rateMovie(userId, movieId, rating);
	}
	
	private boolean addToWatchList( String movieId )
	{
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.addToWatchlist(userId, movieId);
	}
	
	private boolean removeFromWatchList( String movieId )
	{
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.removeFromWatchlist(userId, movieId);
	}
	
	private boolean isOnWatchList( String title )
	{
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.isInWatchlist(userId, title);
	}
	
	private boolean rentMovie( String movieId )
	{
		// The buy flag is "true" after the own button and "false" after rent.
		String userId = AccountSettings.getCachedUserId();
		String buyFlag = ownPurchase == true ? "true" : "false";
		
		return SelleVikHelper.setMovieOwned(userId, movieId, buyFlag);
	}
	
	private int getRemainingRental()
	{
		// Compared with the integer in getPosterUrl() by updateResumeButtons.
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.getMovieStatus(userId, movie.getContentId());
	}
	
	private float getAvailableCredits()
	{
		// User balance that CheckCreditsTask compares with the price.
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.getUserBalance(userId);
	}
	
	/**
	 * Fetches the user's credits and compares them with the price: getScore() for own,
	 * getPopularity() for rent. Equal credits are enough, e.g. 4.99 against a price of 4.99 leads
	 * to the confirmation dialog, while 4.00 leads to the low-credit dialog.
	 */
	private class CheckCreditsTask extends AsyncTask<Void, Void, RentalResult>
	{
		final MovieItem movie;
		/**
		 * Kept for the low-credit message.
		 */
		float availableCredits;
		
		public CheckCreditsTask( MovieItem item )
		{
			movie = item;
		}
		
		@Override
		protected void onPreExecute()
		{
			checkingCreditsDialog = ProgressDialog.show(activity, "", getString(R.string.checking_available_credits), true,
					false);
		}
		
		@Override
		protected RentalResult doInBackground( Void... params )
		{
			availableCredits = getAvailableCredits();
			
			Log.d("MovieDetailFragment", "Movie Price: " + String.valueOf(movie.getPopularity()));
			
			if( ownPurchase == true )
			{
				if( availableCredits >= (float)movie.getScore() )
					return RentalResult.SHOW_RENT_CONFIRMATION_DIALOG;
				else
					return RentalResult.LOW_AVAILABLE_CREDIT;
			}
			else
			{
				if( availableCredits >= movie.getPopularity() )
					return RentalResult.SHOW_RENT_CONFIRMATION_DIALOG;
				else
					return RentalResult.LOW_AVAILABLE_CREDIT;
			}
		}
		
		@Override
		protected void onPostExecute( RentalResult result )
		{
			onCreditsChecked(result);
		}
		
		protected void onCreditsChecked( RentalResult creditsCheck )
		{
			// While the activity is finishing checkingCreditsDialog is left for onDestroy.
			if( activity.isFinishing() )
				return;
			
			dismissProgressDialog(checkingCreditsDialog);
			
			if( creditsCheck == RentalResult.LOW_AVAILABLE_CREDIT )
			{
				String title = getString(R.string.low_available_credit_title);
				// Message choice: the own text for own, the premium rent text for downloadable
				// titles, the plain rent text otherwise; each shows the available credits.
				String description = getString(R.string.low_credit_rent_message, Float.toString(availableCredits));
				
				if( ownPurchase == true )
					description = getString(R.string.low_credit_own_message, Float.toString(availableCredits));
				else if( movie.isDownloadable() == true )
					description = getString(R.string.low_credit_rent_premium_message, Float.toString(availableCredits));
				
				new AlertDialog.Builder(activity).setTitle(title).setMessage(description).setIcon(R.drawable.ic_launcher).setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							/*
							 * (non-Javadoc)
							 * 
							 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
							 */
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// OK opens BuyingOptionsActivity before closing.
								Intent intent = new Intent(getActivity(), BuyingOptionsActivity.class);
								startActivity(intent);
								
								dialog.dismiss();
							}
						}).show();
			}
			else if( creditsCheck == RentalResult.SHOW_RENT_CONFIRMATION_DIALOG )
				showRentConfirmation();
		}
	}
	
	/**
	 * Asks the server whether the title is on the watch list when watchListFlags has no entry;
	 * onWatchListChecked caches the answer and sets the label.
	 */
	private class CheckWatchListTask extends AsyncTask<Void, Void, Boolean>
	{
		final MovieItem movie;
		
		public CheckWatchListTask( MovieItem item )
		{
			movie = item;
		}
		
		@Override
		protected void onPreExecute()
		{
			checkingWatchListDialog = ProgressDialog.show(activity, "", getString(R.string.refreshing), true, false);
		}
		
		@Override
		protected Boolean doInBackground( Void... params )
		{
			return isOnWatchList(movie.getContentId());
		}
		
		@Override
		protected void onPostExecute( Boolean onWatchList )
		{
			onWatchListChecked(onWatchList);
		}
	}
	
	protected void onWatchListChecked( Boolean onWatchList )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(checkingWatchListDialog);
		
		if( onWatchList == true )
		{
			ApiConstants.watchListFlags.put(movie.getContentId(), true);
			watchListButton.setText(getString(R.string.remove_from_watch_list));
		}
		else
		{
			ApiConstants.watchListFlags.put(movie.getContentId(), false);
			watchListButton.setText(getString(R.string.add_to_watch_list));
		}
	}
	
	/**
	 * Handles RentMovieTask's result. On success the item is marked featured and its content id
	 * joins titleList, so this screen and any later one for the title treat it as rented;
	 * updateRentalButtons(true) hides the purchase buttons and starts RefreshMovieTask. Dialog
	 * texts depend on ownPurchase.
	 */
	protected void onRentResult( RentalResult rentResult )
	{
		if( activity.isFinishing() )
			return;
		
		dismissProgressDialog(rentingDialog);
		
		if( rentResult == RentalResult.MOVIE_IS_RENTED )
		{
			ApiConstants.pendingRentFlag = true;
			
			movie.setFeatured("1");
			movie.stripPreviewPrefixes();
			
			ApiConstants.titleList.add(movie.getContentId());
			updateRentalButtons(true);
			
			String dialogTitle = getString(R.string.movie_is_rented_title);
			String dialogMessage = getString(R.string.movie_is_rented_message);
			
			if( ownPurchase == true )
			{
				dialogTitle = getString(R.string.movie_is_owned_title);
				dialogMessage = getString(R.string.movie_is_owned_message);
			}
			
			rentedDialog = new AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage(dialogMessage).setCancelable(false)
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
		}
		else if( rentResult == RentalResult.MOVIE_IS_NOT_RENTED )
		{
			notRentedDialog = new AlertDialog.Builder(activity).setTitle(R.string.movie_not_rented_title)
					.setMessage(R.string.movie_not_rented_message).setCancelable(false).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok, null).show();
		}
	}
	
	private void showRentConfirmation()
	{
		// Confirms the purchase with the own price and title, or for rent with the getPosterUrl()
		// value, price and title. Yes re-checks connectivity before starting RentMovieTask, since
		// the dialog can stay open indefinitely.
		try
		{
			String title, description;
			
			if( ownPurchase )
			{
				title = getString(R.string.movie_owning_title);
				description = getString(R.string.movie_owning_message, movie.getScore(), movie.getTitle());
			}
			else
			{
				title = getString(R.string.movie_rental_title);
				description = getString(R.string.movie_rental_message, movie.getPosterUrl(), String.valueOf(movie.getPopularity()),
					movie.getTitle());
			}
			
			new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(description).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface di, int which )
						{
							if( checkConnectivity(false) == true )
								new RentMovieTask(movie).execute();
							
							di.dismiss();
						}
					}).setNegativeButton(getString(R.string.button_cancel), null).show();
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	}
	
	/**
	 * Rents or buys the title; anything but a true answer from rentMovie reports
	 * MOVIE_IS_NOT_RENTED.
	 */
	private class RentMovieTask extends AsyncTask<Void, Void, RentalResult>
	{
		final MovieItem movie;
		
		public RentMovieTask( MovieItem item )
		{
			movie = item;
		}
		
		@Override
		protected void onPreExecute()
		{
			rentingDialog = ProgressDialog.show(activity, "", getString(R.string.renting), true, false);
		}
		
		@Override
		protected RentalResult doInBackground( Void... params )
		{
			RentalResult rentResult = RentalResult.MOVIE_IS_NOT_RENTED;
			
			if( rentMovie(movie.getContentId()) )
				rentResult = RentalResult.MOVIE_IS_RENTED;
			
			return rentResult;
		}
		
		@Override
		protected void onPostExecute( RentalResult rentResult )
		{
			onRentResult(rentResult);
		}
	}
	
	private int getResumePosition()
	{
		// Server bookmark for this title; callers treat it as seconds, multiplying by 1000 only
		// for cast.
		String userId = AccountSettings.getCachedUserId();
		return SelleVikHelper.getBookmarkPosition(userId, movie.getContentId());
	}
	
	private void dismissDialog( AlertDialog dialog )
	{
		try
		{
			// Null and hidden dialogs are skipped and dismiss errors are swallowed, so lifecycle
			// cleanup continues through the whole list.
			if( (dialog != null) && (dialog.isShowing() == true) )
				dialog.dismiss();
		}
		catch( Exception err )
		{
		}
	}
	
	private void dismissProgressDialog( ProgressDialog dialog )
	{
		try
		{
			// Same rules as dismissDialog, for progress dialogs.
			if( (dialog != null) && (dialog.isShowing() == true) )
				dialog.dismiss();
		}
		catch( Exception err )
		{
		}
	}
	
	private boolean checkConnectivity( final boolean terminate )
	{
		// Returns true when connected; otherwise shows a non-cancelable dialog, kept in
		// noConnectivityDialog so onPause can close it, and returns false. With terminate true its
		// OK also finishes the activity.
		boolean hasInternetConnection = NetworkUtils.isConnected(activity);
		
		if( hasInternetConnection )
			return true;
		else
		{
			noConnectivityDialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.no_connectivity_message))
					.setCancelable(false).setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int id )
						{
							if( terminate == true )
								activity.finish();
						}
					}).show();
			
			return false;
		}
	}
	
	private boolean isNetworkAvailable()
	{
		// Same connectivity test without a dialog, for checks that must stay silent, such as the
		// download button setup and the cast play event.
		return NetworkUtils.isConnected(activity);
	}
}

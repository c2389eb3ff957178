/*
 * Resolves a deep-link URL for the current user on a worker thread and opens the screen it names.
 * onPreExecute shows a blocking progress dialog, doInBackground loads account info, has
 * SelleVikHelper turn the link into a DeepLinkResult, then calls openScreen, and onPostExecute
 * hands the result to handleResult, which closes the dialog. The context starts each target
 * activity. For every screen other than the welcome one, the context is cast to ActionBarActivity
 * and finished, so it must be one.
 */
package com.sellevik.vod.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.sellevik.vod.AllTitlesActivity;
import com.sellevik.vod.ChannelsActivity;
import com.sellevik.vod.MoreTitlesDetailActivity;
import com.sellevik.vod.MovieDetailActivity;
import com.sellevik.vod.R;

import java.util.ArrayList;

public class DeepLinkTask extends AsyncTask<Void, Void, DeepLinkTask.DeepLinkResult>
{
	private static String TAG = "DeepLinkTask";

	private Context context;
	private String deepLinkUrl;
	/**
	 * Replaced in onPreExecute with a freshly built dialog, and that new dialog is the one
	 * handleResult dismisses.
	 */
	ProgressDialog progressDialog;
	/**
	 * Set from the account cache in the constructor, then read again in doInBackground before
	 * account info is loaded.
	 */
	String userId;

	public enum DeepLinkScreen
	{
		WELCOME_SCREEN(1), MOVIES_AND_TV_SHOWS_SCREEN(2), SEARCH_RESULT_SCREEN(
				3), MOVIE_DETAIL_SCREEN(4), CHANNEL_LIST_SCREEN(5);

		private int code;

		private DeepLinkScreen(int code)
		{
			this.code = code;
		}

		/**
		 * Maps a numeric code to its constant, and any code outside 1 to 5 falls back to
		 * WELCOME_SCREEN, so fromCode(0) or fromCode(9) returns WELCOME_SCREEN rather than null.
		 */
		public static DeepLinkScreen fromCode(int code)
		{
			DeepLinkScreen screen = null;
			switch (code)
			{
			case 1:
				screen = WELCOME_SCREEN;
				break;
			case 2:
				screen = MOVIES_AND_TV_SHOWS_SCREEN;
				break;
			case 3:
				screen = SEARCH_RESULT_SCREEN;
				break;
			case 4:
				screen = MOVIE_DETAIL_SCREEN;
				break;
			case 5:
				screen = CHANNEL_LIST_SCREEN;
				break;
			default:
				screen = WELCOME_SCREEN;
			}
			return screen;
		}
	}

	/**
	 * Outcome of resolving a link: whether it succeeded, the target screen, and the feed and
	 * sub-category title used by the search and detail screens.
	 */
	public static class DeepLinkResult
	{
		private boolean success;
		private DeepLinkScreen screen;
		private String feed;
		private String subCategoryTitle;

		public boolean isSuccess()
		{
			return success;
		}

		public void setSuccess(boolean success)
		{
			this.success = success;
		}

		public DeepLinkScreen getScreen()
		{
			return screen;
		}

		/**
		 * Takes the raw numeric code and stores the decoded constant, so an unknown code becomes
		 * WELCOME_SCREEN.
		 */
		public void setScreen(int screen)
		{
			this.screen = DeepLinkScreen.fromCode(screen);
		}

		public String getFeed()
		{
			return feed;
		}

		public void setFeed(String feed)
		{
			this.feed = feed;
		}

		public String getSubCategoryTitle()
		{
			return subCategoryTitle;
		}

		public void setSubCategoryTitle(String subCategoryTitle)
		{
			this.subCategoryTitle = subCategoryTitle;
		}
	}

	public DeepLinkTask(String deepLinkUrl, Context context,
			ProgressDialog progressDialog)
	{
		super();
		this.deepLinkUrl = deepLinkUrl;
		this.context = context;
		this.userId = ApiConstants.AccountSettings.getCachedUserId();
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setTitle(R.string.app_name);
		progressDialog.setMessage(context.getString(R.string.welcome_loading));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays up until handleResult dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected DeepLinkResult doInBackground(Void... params)
	{
		String serialNumber = ApiConstants.getDeviceSerial(context);

		// Read again on the worker thread, so the cached value at execution time is used rather
		// than the one seen in the constructor.
		userId = ApiConstants.AccountSettings.getCachedUserId();
		String sizeName = SelleVikHelper.getScreenSizeCode(context
				.getResources());
		SelleVikHelper.loadAccountInfo(userId, serialNumber, sizeName, context);
		Log.d(TAG, "Deep Link URL: " + deepLinkUrl);
		Log.d(TAG, "User ID: " + userId);

		DeepLinkResult deepLinkResult = SelleVikHelper.resolveDeepLink(userId,
				deepLinkUrl);
		// Navigation happens here before the result is returned, so the dialog is dismissed only
		// after any startActivity call has been made.
		openScreen(deepLinkResult);
		return deepLinkResult;
	}

	@Override
	protected void onPostExecute(DeepLinkResult deepLinkResult)
	{
		handleResult(deepLinkResult);
	}

	/**
	 * Protected so a subclass can extend it, but in this class it is the only place the dialog is
	 * dismissed.
	 */
	protected void handleResult(DeepLinkResult deepLinkResult)
	{
		this.dismissProgress(this.progressDialog);
	}

	private void openScreen(DeepLinkResult deepLinkResult)
	{
		// A failed resolution leaves the current activity open, as do WELCOME_SCREEN and a detail
		// feed that yields no items.
		if (deepLinkResult.isSuccess())
		{
			DeepLinkScreen deeplinkScreen = deepLinkResult.getScreen();
			if (deeplinkScreen == DeepLinkScreen.WELCOME_SCREEN)
			{
				// stay on this screen
			} else if (deeplinkScreen == DeepLinkScreen.MOVIES_AND_TV_SHOWS_SCREEN)
			{
				Intent more_titles = new Intent(context,
						MoreTitlesDetailActivity.class);
				context.startActivity(more_titles);
				((ActionBarActivity) context).finish();
			} else if (deeplinkScreen == DeepLinkScreen.SEARCH_RESULT_SCREEN)
			{
				String titleFeed = deepLinkResult.getFeed();
				Log.d(TAG, "Movie Feed: " + titleFeed);

				String movieOrSeason = deepLinkResult.getSubCategoryTitle();

				Intent intent = new Intent(context, AllTitlesActivity.class);
				intent.putExtra("all_sub_category_title",
						movieOrSeason);
				intent.putExtra("all_titles_feed",
						titleFeed);
				// Search results are opened with a fixed sub-category id of "-4" alongside the
				// resolved feed and title.
				intent.putExtra(
						"all_titles_sub_category_id",
						"-4");
				context.startActivity(intent);
				((ActionBarActivity) context).finish();
			} else if (deeplinkScreen == DeepLinkScreen.MOVIE_DETAIL_SCREEN)
			{
				String titleFeed = deepLinkResult.getFeed();
				ArrayList<MovieItem> items = SelleVikHelper.fetchMovieItems(
						context, context.getResources(), titleFeed,
						ApiConstants.movieType, ApiConstants.allTitlesType,
						userId);
				// Only the first item of the feed is shown, and an empty feed skips navigation and
				// keeps the current activity open.
				int size = items.size();
				if (size > 0)
				{
					MovieItem item = items.get(0);
					Intent intent = new Intent(context,
							MovieDetailActivity.class);
					intent.putExtra("movie_title", item);
					context.startActivity(intent);
					((ActionBarActivity) context).finish();
				}
			} else if (deeplinkScreen == DeepLinkScreen.CHANNEL_LIST_SCREEN)
			{
				// intent destined for channel list screen
				Intent channels = new Intent(context, ChannelsActivity.class);
				context.startActivity(channels);
				((ActionBarActivity) context).finish();
			}
		}
	}

	private void dismissProgress(ProgressDialog progressDialog)
	{
		// Any exception from isShowing or dismiss is swallowed and a null dialog is skipped, so
		// handleResult always returns normally.
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		} catch (Exception e)
		{
			/* do nothing */
		}
	}

}

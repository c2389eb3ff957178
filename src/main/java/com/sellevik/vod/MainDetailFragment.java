/*
 * Shows one category from CategoryRegistry as a grid of items. onCreate looks the category up by
 * the item_id argument, sizes thumbnails from the screen layout, creates the adapter and loads the
 * category's stream URL on a worker thread, which posts each item to the adapter through the field
 * Handler. Each item has a content type, and openCategory turns a click, or on touch devices a
 * selection, into more-titles, all-titles, movie detail, settings or search navigation. Non-touch
 * devices instead preview the selected item in the footer. selectedPosition, the category and the
 * last connectivity dialog are shared across lifecycle and listener callbacks.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.CategoryRegistry;
import com.sellevik.vod.utility.MovieAdapter;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;

import java.util.ArrayList;

public class MainDetailFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, 
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
	static int defaultLimit = 500;
	private Handler handler = new Handler();;
	/**
	 * Stays null when the item_id argument is absent; onCreateView and onResume check for that
	 * before using it.
	 */
	private CategoryRegistry.Category detail;
	/**
	 * The category's sort order, handed to MoreTitlesDetailActivity as category_index.
	 */
	private int categoryIndex;
	/**
	 * The fragment's content view, which this fragment manages.
	 */
	View rootView;
	private GridView gridView;
	private MovieItem selectedMovie;
	private MovieAdapter adapter;
	FragmentActivity activity;

	int thumbnailWidth;
	int thumbnailHeight;
	int pendingCount = 0;

	private boolean smallLayout = false;
	boolean hasTouchscreen;
	AlertDialog dialog = null;


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MainDetailFragment() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try {
			activity = getActivity();
			hasTouchscreen = activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
			ApiConstants.pendingSyncFlag = false;
			ApiConstants.pendingRentFlag = false;

			// Without item_id no category, adapter or load is set up, and the grid later gets a
			// null adapter.
			if (getArguments().containsKey("item_id")) {
                String menuKey = getArguments().getString("item_id");

                detail = CategoryRegistry.categoryMap.get(menuKey);
				categoryIndex = detail.getSortOrder();
				final String streamUrl = detail.getStreamUrl();

				// Undefined, normal and small sizes use the small thumbnail dimensions and set
				// smallLayout for the footer renderer; larger sizes use the large ones.
				int layoutType = getScreenLayout();
				Resources resources = this.getResources();
				switch (layoutType) {
				case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					smallLayout = true;
					thumbnailWidth = dpToPx(resources.getInteger(R.integer.small_thumbnail_width));
					thumbnailHeight = dpToPx(resources.getInteger(R.integer.small_thumbnail_height));
					break;
				default:
					thumbnailWidth = dpToPx(resources.getInteger(R.integer.large_thumbnail_width));
					thumbnailHeight = dpToPx(resources.getInteger(R.integer.large_thumbnail_height));
				}
				
				adapter = new MovieAdapter(getActivity(), ApiConstants.blankType, thumbnailWidth, thumbnailHeight, layoutType);
				new Thread(new Runnable()
				{
					public void run() {
						try {
							loadTitles(streamUrl);
						} catch (Exception e) {
							Log.e("MainDetailFragment", "Exception in IO Thread", e);
						}
					}
				}).start();
			}
		} catch (Exception e) {
			Log.e("MainDetailFragment", "Exception", e);
		}
	}

	/**
	 * Multiplies by display density and adds 0.5 before truncating, which rounds to the nearest
	 * pixel; e.g. 101 dp at density 1.5 is 151.5 + 0.5 = 152, and 100 dp gives 150.5, truncated to
	 * 150.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (dp * (displayMetrics.density) + 0.5f);
	}

	/**
	 * The mask keeps only the size class, dropping the other flags packed into the same
	 * screenLayout int.
	 */
	private int getScreenLayout() {
		return getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		try {
			rootView = inflater.inflate(R.layout.fragment_main_detail, container, false);    

			TableLayout bottomFooter = (TableLayout)rootView.findViewById(R.id.bottom_footer);
			// Touch devices get an invisible footer that still takes its space; key-driven devices
			// see it.
			if (hasTouchscreen) {
				bottomFooter.setVisibility(View.INVISIBLE);
			} else {
				bottomFooter.setVisibility(View.VISIBLE);
			}

			if (detail != null) {
				TextView headerTitle = (TextView)rootView.findViewById(R.id.main_header_title);
				headerTitle.setText(detail.getTitle());
			}

			gridView = (GridView)rootView.findViewById(R.id.gridview);
			gridView.setColumnWidth(thumbnailWidth);
			gridView.setAdapter(adapter);
			gridView.setOnItemSelectedListener(this);
			gridView.setOnTouchListener(this);
			gridView.setOnItemClickListener(this);
			gridView.setOnFocusChangeListener(this);
		} catch (Exception e) {
			Log.e("MainDetailFragment", "Exception", e);
		}

		return rootView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Maps the touch to a grid position and returns false so the grid still handles the touch
		// and the click after it.
		final float x = event.getX();
		final float y = event.getY();
		selectedPosition = gridView.pointToPosition((int) x, (int) y);

		return false;
	}

	/**
	 * Written by onTouch, onItemSelected and onItemClick and read by showItemPreview; -1 when a
	 * touch misses every item, so readers range-check it.
	 */
	int selectedPosition;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int arg2,
			long arg3) {
		selectedPosition = arg2;
		// On touch devices a selection opens the item at once when online; other devices only
		// preview it in the footer.
		if (hasTouchscreen == true) {
			if (checkConnectivity(false) == true) {
				openCategory(selectedPosition);
			}
		} else {
		    if ((selectedPosition >= 0) && (selectedPosition < adapter.getCount())) {
			selectedMovie = adapter.getMovie(selectedPosition);

			int orientation = getResources().getConfiguration().orientation;
			SelleVikHelper.showFooterDetails(rootView, selectedMovie, ApiConstants.movieType, orientation, smallLayout);
		    }
		}
	}

	/**
	 * Only on non-touch devices, and only when getLinkedDevice returns true and movieRatings holds
	 * the item's content id, it redraws the footer for the remembered position.
	 */
	public void showItemPreview() {
		int orientation;
		if (hasTouchscreen == false) {
		    if ((selectedPosition >= 0) && (selectedPosition < adapter.getCount())) {
			selectedMovie = adapter.getMovie(selectedPosition);

			ApiConstants.AccountSettings userSession = null;

			if (userSession.getLinkedDevice() == true) {
				if (ApiConstants.movieRatings.containsKey(selectedMovie.getContentId()) == true) {
					orientation = getResources().getConfiguration().orientation;
					SelleVikHelper.showFooterDetails(rootView, selectedMovie, ApiConstants.movieType, orientation, smallLayout);
				}
			}
		    }
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reload needs a connection, a known category with id "-2" and a set pendingSyncFlag.
		// The flag is cleared first so the next resume does not reload again; other resumes just
		// refresh the footer preview.
		if (checkConnectivity(false) == true && detail != null) {
			if (detail.getId().equals("-2") && (ApiConstants.pendingSyncFlag == true)) {
				ApiConstants.pendingSyncFlag = false;
				TableLayout bottomFooter = (TableLayout)rootView.findViewById(R.id.bottom_footer);
				bottomFooter.setVisibility(View.GONE);

				final String streamUrl = detail.getStreamUrl();
				new Thread(new Runnable()
				{
					public void run() {
						try {
							loadTitles(streamUrl);
						} catch (Exception e) {
							Log.e("MainDetailFragment", "Exception in IO Thread", e);
						}
					}
				}).start();
			} else {
				showItemPreview();
			}
		}
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (checkConnectivity(false) == true) {
			selectedPosition = position;
			selectedMovie = adapter.getMovie(selectedPosition);
			openCategory(selectedPosition);
		}
	}

	/**
	 * Dispatches on the type string from getContentType(). Unknown types and out-of-range positions
	 * do nothing.
	 */
	private void openCategory(int position) {
	    if ((position >= 0) && (position < adapter.getCount())) {
		String itemType = adapter.getMovie(position).getContentType();
		// moreTitlesType passes the category's sort order; allTitlesType passes the item's feed,
		// title and sub-category id under the keys AllTitlesFragment requires; movieType passes
		// the whole item; settingsType opens the settings list; searchType starts the activity's
		// search.
		if (itemType.equals(ApiConstants.moreTitlesType) == true) {
			Intent intent = new Intent(this.getActivity(), MoreTitlesDetailActivity.class);
			intent.putExtra("category_index", categoryIndex);
			startActivity(intent);
		} else if (itemType.equals(ApiConstants.allTitlesType) == true) {
			MovieItem subCategory = adapter.getMovie(position);
			String subCategoryTitle = subCategory.getTitle();
			String subCategoryFeed = subCategory.getStreamUrl();
			String subCategoryId = subCategory.getSubCategoryId();
			
			Intent intent = new Intent(this.getActivity(), AllTitlesActivity.class);
			intent.putExtra("all_titles_feed", subCategoryFeed);
			intent.putExtra("all_sub_category_title", subCategoryTitle);
			intent.putExtra("all_titles_sub_category_id", subCategoryId);
			startActivity(intent);

		} else if (itemType.equals(ApiConstants.movieType) == true) {
			// open the movie detail page
			Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
			intent.putExtra("movie_title", adapter.getMovie(position));
			startActivity(intent);
		} else if (itemType.equals(ApiConstants.settingsType) == true) {
			Intent mainMenuIntent = new Intent(getActivity(), SettingsListActivity.class);
			startActivity(mainMenuIntent);
		} else if (itemType.equals(ApiConstants.searchType) == true) {
			getActivity().onSearchRequested();
		}
	    }
	}

	/**
	 * Worker-thread load: passes the handler to clearMovies, fetches items for sourceUrl with the
	 * cached user id, and posts one addTitle per item in list order. Exceptions from fetching are
	 * not caught here and reach the calling Runnable, which logs them.
	 */
	public void loadTitles(String sourceUrl) {
		String userId = null;
		ApiConstants.AccountSettings userSession = null;
		// getCachedUserId is static, so the call through the null-typed local reads the stored id.
		userId = userSession.getCachedUserId();

		adapter.clearMovies(handler);
		ArrayList<MovieItem> movies = SelleVikHelper.fetchMovieItems(getActivity(), getResources(),
				sourceUrl, ApiConstants.movieType, ApiConstants.allTitlesType, userId);

		for (int i = 0; i < movies.size(); i++) {
			final MovieItem movie = movies.get(i);

			handler.post(new Runnable()
			{
				public void run() {
					try {
						addTitle(movie);
					} catch (Exception e) {
						Log.e("MainDetailFragment", "Exception in IO Thread", e);
					}
				}
			});
		}
	}

	/**
	 * Notifies after each addition, so the grid redraws as each posted item arrives.
	 */
	private void addTitle(MovieItem movie) {
		adapter.addMovie(movie);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes a connectivity dialog still on screen so it does not outlive the paused fragment.
		dismissDialog(dialog);
	}

	/**
	 * Acts only on a non-null dialog still showing; any exception from dismiss is swallowed.
	 */
	private void dismissDialog(AlertDialog dialog) {
		try {
			if (dialog != null) {
				if (dialog.isShowing() == true) {
					dialog.dismiss();
				}
			}
		} catch (Exception ex) {
		} finally {
		}
	}

	/**
	 * Returns true when connected; otherwise shows a non-cancelable dialog, stores it for onPause
	 * and returns false. With finishOnDismiss true the OK button finishes the hosting activity;
	 * every call in this class passes false, so OK only closes the dialog.
	 */
	private boolean checkConnectivity(final boolean finishOnDismiss) {
		boolean retValue = false;

		if (NetworkUtils.isConnected(activity) == true) {
			retValue = true;
		} else {
			dialog = new AlertDialog.Builder(activity)
			.setMessage(getString(R.string.no_connectivity_message))
			.setCancelable(false)
			.setTitle(R.string.app_name)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(R.string.button_ok,          
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (finishOnDismiss == true) {
						activity.finish();
					}                        
				}
			}
					)
					.show();
		}

		return retValue;
	}
}

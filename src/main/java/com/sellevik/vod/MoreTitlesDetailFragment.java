/*
 * Shows a catalog screen made of category rows. Each row is a horizontally scrolling grid of movie
 * thumbnails, and the screen also opens titles and checks for pending in-app purchases. onCreate
 * sizes the thumbnails for the screen, then onCreateView starts CatalogLoadTask. That task loads
 * the account off the main thread, then on the main thread starts billing setup, the purchase-menu
 * task, the spotlight image and CategoryLayoutTask. CategoryLayoutTask fills the shared static
 * CategoryRegistry and counts each feed's items. It publishes one progress entry per non-empty
 * row; each entry builds the row's views and starts a thread that posts that row's movies to its
 * adapter through the shared Handler. CategoryItemListener tracks selection per row and updates
 * the footer, while onResume reloads the two remembered feed rows when the static pending flags
 * are set.
 */
package com.sellevik.vod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.BillingHelper;
import com.sellevik.vod.utility.BillingResult;
import com.sellevik.vod.utility.CategoryRegistry;
import com.sellevik.vod.utility.CategoryRegistry.Category;
import com.sellevik.vod.utility.Inventory;
import com.sellevik.vod.utility.MovieAdapter;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikApplication;
import com.sellevik.vod.utility.SelleVikHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MoreTitlesDetailFragment extends Fragment {

	/**
	 * Thumbnail sizes in pixels, converted from dp resource integers in onCreate and left at 0 if
	 * onCreate fails; a row's grid width is thumbSpacedWidth times its column count.
	 */
	int thumbWidth;
	int thumbHeight;
	int thumbSpacedWidth;
	View rootView;
	MovieItem selectedMovie;
	/**
	 * Listener of the row whose item was most recently selected by key or D-pad; onResume asks it
	 * to redraw the footer, and it stays null until a selection happens.
	 */
	CategoryItemListener lastSelectedListener;
	/**
	 * Adapter, feed and column count of the row whose category id is "-2", set when that row is
	 * laid out; onResume only reloads it once featureAdapter is non-null.
	 */
	MovieAdapter featureAdapter;
	String featureFeedUrl;
	int featureColumns;
	/**
	 * Same trio for the row whose category id is "-5", reloaded by SpecialFeedTask.
	 */
	MovieAdapter specialAdapter;
	String specialFeedUrl;
	int specialColumns;
	boolean hasTouchscreen;

	private FragmentActivity hostActivity;
	/**
	 * Handler() binds to the looper of the thread that builds the fragment; loadMovies relies on
	 * that being the main thread so adapter changes run there.
	 */
	private Handler handler = new Handler();
	private String adapterKey;
	private boolean isSmallScreen = false;
	/**
	 * One of the Configuration.SCREENLAYOUT_SIZE_* values, passed to every row's MovieAdapter.
	 */
	private int screenSize;
	/**
	 * Shown while categories load; dismissed after the first row appears, in onPostExecute, or in
	 * onDestroy.
	 */
	private ProgressDialog catalogDialog;
	ProgressDialog loadingDialog;
	/**
	 * Only connectivityDialog is dismissed by onPause; the other alerts stay until the user
	 * presses OK.
	 */
	AlertDialog connectivityDialog = null;
	AlertDialog purchaseDialog = null;
	AlertDialog inventoryErrorDialog = null;
	AlertDialog catalogErrorDialog = null;
	/**
	 * Created in startBillingSetup and disposed and nulled after a successful inventory query, so
	 * it lives for one setup-and-query cycle.
	 */
	BillingHelper billingHelper;
	/**
	 * Receives the inventory query started from onSetupFinished, on a failed query only an error
	 * alert is shown and the helper is kept.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			if (result.isFailure()) {
				Log.d("MoreTitlesDetailFragment",
						getString(R.string.inventory_query_error_message,
								result.getMessage()));
				inventoryErrorDialog = new AlertDialog.Builder(hostActivity)
						.setTitle(R.string.error_title)
						.setMessage(
								getString(R.string.inventory_query_error_message,
										result.getMessage()))
						.setCancelable(false).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null).show();
			} else {
				// Any item at all in the inventory triggers the pending-purchase prompt; an empty
				// inventory shows nothing.
				if(!((ArrayList<?>) inv.getItems()).isEmpty()) {
					showPendingPurchaseDialog();
				}
				// The helper is released on every successful query, so a later query needs a new
				// startBillingSetup.
				if (billingHelper != null) {
					billingHelper.dispose();
				}
				billingHelper = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			hostActivity = getActivity();
			// Clearing the shared flags and both adapters means onResume starts no feed reload
			// until CategoryLayoutTask has laid out the rows again.
			ApiConstants.pendingSyncFlag = false;
			ApiConstants.pendingRentFlag = false;
			lastSelectedListener = null;
			featureAdapter = null;
			specialAdapter = null;
			PackageManager pm = hostActivity.getPackageManager();
			hasTouchscreen = pm
					.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
			screenSize = this.getScreenSize();
			Resources resources = this.getResources();
			// Small, normal and undefined layouts use the small thumbnail integers; large and
			// extra-large use the large ones. Example: a 100 dp width at density 2.0 gives
			// thumbWidth 200 px.
			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				isSmallScreen = true;
				thumbWidth = dpToPx(resources
						.getInteger(R.integer.small_thumbnail_width));
				thumbHeight = dpToPx(resources
						.getInteger(R.integer.small_thumbnail_height));
				thumbSpacedWidth = dpToPx(resources
						.getInteger(R.integer.small_thumbnail_width_and_spacing));
				break;
			default:
				thumbWidth = dpToPx(resources
						.getInteger(R.integer.large_thumbnail_width));
				thumbHeight = dpToPx(resources
						.getInteger(R.integer.large_thumbnail_height));
				thumbSpacedWidth = dpToPx(resources
						.getInteger(R.integer.large_thumbnail_width_and_spacing));
				break;
			}
		} catch (Exception ex) {
			Log.e("MoreTitlesDetailFragment", "Exception", ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			rootView = inflater.inflate(R.layout.more_titles_detail, container,
					false);
			// Without a connection the catalog is never loaded; checkConnectivity shows its alert
			// and the screen stays empty.
			if (checkConnectivity(false)) {
				new CatalogLoadTask().execute();
			}
			TableLayout bottomFooter = (TableLayout) rootView
					.findViewById(R.id.bottom_footer);
			// INVISIBLE rather than GONE keeps the footer's space in the layout on touch devices.
			if (hasTouchscreen) {
				bottomFooter.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			Log.e("MoreTitlesDetailFragment", "Exception", ex);
		}
		return rootView;
	}

	/**
	 * Shows the spotlight image and, when a search term is configured, makes it open the first
	 * search result for that term.
	 */
	private void showSpotlightImage() {
		final NetworkImageView imageViewSpotlight = (NetworkImageView) rootView
				.findViewById(R.id.spotlight_image);
		PackageManager pm = hostActivity.getPackageManager();
		final boolean hasTouchscreen = pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		String creditInfo = ApiConstants.AccountSettings.getSpotlightSearchTerm();
		String spotlightImageUrl = ApiConstants.AccountSettings.getSpotlightImageUrl();
		if (imageViewSpotlight != null) {
			// A bitmap already in the app's image cache is shown at once; otherwise
			// NetworkImageView fetches it through the shared image loader.
			Bitmap cachedImage = SelleVikApplication.getInstance().getImageCache()
					.getBitmap(spotlightImageUrl);
			if(cachedImage != null) {
				imageViewSpotlight.setImageBitmap(cachedImage);
			} else {
			imageViewSpotlight.setImageUrl(spotlightImageUrl, SelleVikApplication.getInstance().getImageLoader());
			}
			Log.d("MoreTitlesDetailFragment", "displaySpotlightImage SpotlightImageUrl- "
					+ spotlightImageUrl);
			// An empty search term leaves the image without click, touch or focus handling.
			if (!creditInfo.equals("")) {
				if (hasTouchscreen) {
					// Touch devices react on ACTION_DOWN; returning false lets the view go on
					// handling the gesture.
					imageViewSpotlight.setOnTouchListener(new OnTouchListener() {
						@SuppressLint("NewApi") @Override
						public boolean onTouch(View v, MotionEvent event) {
							// The term is read again at event time, so a term changed after setup
							// is the one searched.
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								new SearchTask(ApiConstants.AccountSettings.getSpotlightSearchTerm()).execute();
							return false;
						}
					});
				} else {
					imageViewSpotlight.setOnClickListener(new OnClickListener() {
						@SuppressLint("NewApi") @Override
						public void onClick(View v) {
							new SearchTask(ApiConstants.AccountSettings.getSpotlightSearchTerm()).execute();
						}
					});
				}
				// The SCREEN tint marks the image while it has key or D-pad focus and is cleared
				// when focus leaves.
				imageViewSpotlight
						.setOnFocusChangeListener(new OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									imageViewSpotlight.setColorFilter(getResources().getColor(R.color.dark_seleced_image),
											PorterDuff.Mode.SCREEN);
								} else {
									imageViewSpotlight.clearColorFilter();
								}
							}
						});
			}
		} else {
			Log.d("MoreTitlesDetailFragment", "imageViewSpotlight is null");
		}
	}

	/**
	 * Runs a phrase search for one query and opens the detail screen for the first hit.
	 */
	private class SearchTask extends AsyncTask<Void, Void, ArrayList<MovieItem>> {
		String query;

		SearchTask(String query) {
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<MovieItem> doInBackground(Void... params) {
			ArrayList<MovieItem> searchResults = null;
			try {
				// The query is URL-encoded with the app's encoding name, so for example "a b" is
				// sent as "a+b".
				String searchFeedUrl = ApiConstants.searchMoviesQuery
						+ "&searchscope=" + ApiConstants.searchScopePhrase
						+ "&searchtext="
						+ URLEncoder.encode(query, ApiConstants.encodingName);
				String userId = ApiConstants.AccountSettings.getCachedUserId();
				searchResults = SelleVikHelper.fetchMovieItems(
						hostActivity, hostActivity.getResources(), searchFeedUrl,
						ApiConstants.movieType, ApiConstants.allTitlesType, userId);
			} catch (UnsupportedEncodingException ex) {
				Log.e("MoreTitlesDetailFragment", "Exception", ex);
			}
			// Returns null only when encoding fails; onPostExecute ignores both null and empty
			// results.
			return searchResults;
		}

		@Override
		protected void onPostExecute(ArrayList<MovieItem> searchResults) {
			if (searchResults != null) {
				int count = searchResults.size();
				if (count > 0) {
					MovieItem searchItem = searchResults.get(0);
					Intent intentDetail = new Intent(hostActivity,
							MovieDetailActivity.class);
					intentDetail.putExtra("movie_title",
							searchItem);
					hostActivity.startActivity(intentDetail);
				}
			}
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 45 dp at density 1.5 gives 67.5
	 * + 0.5 = 68.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Asks the server how many items a feed holds; CategoryLayoutTask uses this as the row's
	 * column count and skips rows where it is 0.
	 */
	private int countItems(String feedUrl) {
		return SelleVikHelper.fetchCount(feedUrl,
				ApiConstants.getMoviesAction,
				ApiConstants.getMoviesResultCountAction);
	}

	private int getScreenSize() {
		Configuration config = getResources().getConfiguration();
		// Masking keeps only the size bits of screenLayout, which is what the switch in onCreate
		// compares.
		return config.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Called off the main thread, both from the feed tasks and from the per-row thread. The fetch
	 * blocks, but each adapter change is posted to the main thread through the handler, one post
	 * per item. The clear is posted the same way, before any item. isAdded() stops the fetch
	 * once the fragment is detached, since getResources() needs an attached fragment.
	 */
	public void loadMovies(String feedUrl, final MovieAdapter adapter) {
		// getCachedUserId is the static method also called through the class name in SearchTask,
		// so calling it through this typed null needs no instance.
		final ApiConstants.AccountSettings userSession = null;
		final String userId = userSession.getCachedUserId();
		// The clear and every item go through the same Handler queue, which keeps post order, so a
		// reload never shows old and new items mixed.
		adapter.clearMovies(handler);
		try {
			if (isAdded()) {
				ArrayList<MovieItem> feedItems = SelleVikHelper
						.fetchMovieItems(hostActivity, getResources(),
								feedUrl, ApiConstants.movieType,
								ApiConstants.allTitlesType, userId);
				int itemCount = feedItems.size();
				for (int itemNumber = 0; itemNumber < itemCount; itemNumber++) {
					final MovieItem movie = feedItems.get(itemNumber);
					// Each item is posted on its own, so the grid fills in step by step instead of
					// after the whole feed is read.
					handler.post(new Runnable() {
						public void run() {
							try {
								addMovieToAdapter(movie, adapter);
							} catch (Exception ex) {
								Log.e("MoreTitlesDetailFragment",
										"Exception in IO Thread", ex);
							}
						}
					});
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.e("MoreTitlesDetailFragment", "Out of Memory: ", ex);
		} catch (Exception ex) {
			Log.d("MoreTitlesDetailFragment", "Exception: ", ex);
		}
	}

	/**
	 * Runs on the main thread via the posts in loadMovies; notifying after every add redraws the
	 * grid for each new item.
	 */
	private void addMovieToAdapter(MovieItem movie, MovieAdapter adapter) {
		adapter.addMovie(movie);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends a form-encoded POST over HTTPS for the user's categories, parses the XML reply, and
	 * rebuilds CategoryRegistry from it. Every checked failure is only logged, so callers continue
	 * with whatever the registry holds.
	 */
	public void loadCategories(String userId) {
		try {
			TrustManagerFactory tmf = null;
			// Initialising with a null KeyStore makes the factory use the platform's default
			// trusted certificates.
			tmf = TrustManagerFactory
					.getInstance("X509");
			tmf.init((KeyStore) null);
			SSLContext sslCtx = SSLContext.getInstance("TLS");
			sslCtx.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection;
			connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(sslCtx.getSocketFactory());
			String query = ApiConstants.getCategoriesAction + "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ ApiConstants.apiKeySuffix;
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Both getBytes and PrintWriter use the platform default charset, so the declared
			// length matches the bytes actually written.
			connection.setFixedLengthStreamingMode(query.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(query);
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200 returns without touching the registry and without telling
			// the user.
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				Document categoriesDoc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// keep external entities out of the server response
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder builder = dbf.newDocumentBuilder();
				categoriesDoc = builder.parse(in);
				in.close();
				Element docElement = categoriesDoc.getDocumentElement();
				// The registry is cleared only after the reply parses, so a failed request or
				// parse keeps the previous categories.
				CategoryRegistry.categories.clear();
				// getElementsByTagName matches "category" elements at any depth, not only direct
				// children of the root.
				NodeList topLevelCategoryNodes = docElement.getElementsByTagName("category");
				if (topLevelCategoryNodes != null
						&& topLevelCategoryNodes.getLength() > 0) {
					int lastIndex = topLevelCategoryNodes.getLength() - 1;
					for (int i = 0; i <= lastIndex; i++) {
						Element topCategoryElement = (Element) topLevelCategoryNodes.item(i);
						String id = topCategoryElement.getAttribute("id");
						String title = topCategoryElement.getAttribute("title");
						String feedUrl = topCategoryElement.getAttribute("feed");
						String description = topCategoryElement.getAttribute("description");
						// The loop index becomes the category's position, and the raw user id is
						// stored with it.
						CategoryRegistry.Category category = new CategoryRegistry.Category(id,
								title, feedUrl, description, i, userId);
						// A failure on one category is logged and the rest are still added.
						try {
							addCategory(category, topCategoryElement);
						} catch (Exception ex) {
							Log.e("MoreTitlesDetailFragment", "Exception in IO Thread",
									ex);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			Log.d("MoreTitlesDetailFragment", "MalformedURLException");
		} catch (IOException ioex) {
			Log.d("MoreTitlesDetailFragmentIOException refreshCategoryList ",
					ioex.getMessage());
		} catch (ParserConfigurationException e) {
			Log.d("MoreTitlesDetailFragment", "ParserConfigurationException");
		} catch (SAXException e) {
			Log.d("MoreTitlesDetailFragment", "SAXException");
		} catch (Resources.NotFoundException e) {
			Log.d("MoreTitlesDetailFragment", "NotFoundException");
		} catch (NoSuchAlgorithmException e) {
			Log.d("MoreTitlesDetailFragment",
					"NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d("MoreTitlesDetailFragment", "KeyStoreException " + e.getMessage());
		} catch (KeyManagementException e) {
			Log.d("MoreTitlesDetailFragment", "KeyManagementException " + e.getMessage());
		}
	}

	/**
	 * The list keeps every category in reply order, while the map is keyed by id, so a repeated id
	 * replaces the earlier map entry but both stay in the list.
	 */
	private void addCategory(Category category, Element categoryElement) {
		CategoryRegistry.categories.add(category);
		CategoryRegistry.categoryMap.put(category.getId(), category);
		if (categoryElement != null) {
			addLeafCategories(category, categoryElement);
		}
	}

	/**
	 * Adds each "categoryLeaf" element below the given element as a child category, numbered from
	 * 0 within this parent.
	 */
	private void addLeafCategories(Category topCategory, Element categoryElement) {
		NodeList subCategoryNodes = categoryElement
				.getElementsByTagName("categoryLeaf");
		if (subCategoryNodes != null && subCategoryNodes.getLength() > 0) {
			// Leaves get the user id as a ready-made "&UserId=" fragment, unlike top-level
			// categories, which get the raw id; if encoding fails the fragment stays empty.
			String userId = "";
			try {
				userId = "&UserId="
						+ URLEncoder
								.encode(ApiConstants.AccountSettings
										.getCachedUserId(),
										ApiConstants.encodingName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int subCategoryCount = subCategoryNodes.getLength();
			for (int i = 0; i < subCategoryCount; i++) {
				Element subCategoryElement = (Element) subCategoryNodes.item(i);
				String id = subCategoryElement.getAttribute("id");
				String title = subCategoryElement.getAttribute("title");
				String feedUrl = subCategoryElement.getAttribute("feed");
				String description = subCategoryElement
						.getAttribute("description");
				CategoryRegistry.Category subCategory = new CategoryRegistry.Category(id,
						title, feedUrl, description, i, userId);
				topCategory.children.add(subCategory);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Offline, checkConnectivity shows its alert and nothing is reloaded or refreshed.
			if (checkConnectivity(false)) {
				// The pending flags are static and are cleared by the feed tasks themselves; the
				// adapter checks stop a reload before the rows exist.
				if (ApiConstants.pendingSyncFlag && featureAdapter != null) {
					new FeatureFeedTask().execute();
				}
				if (ApiConstants.pendingRentFlag && specialAdapter != null) {
					new SpecialFeedTask().execute();
				}
				if (lastSelectedListener != null)
					lastSelectedListener.refreshSelection();
			}
		} catch (Exception ex) {
			Log.e("MoreTitlesDetailFragment", "Exception in IO Thread", ex);
		}
	}

	/**
	 * The item type is read from getContentType(), and the values sent to AllTitlesActivity come from
	 * getTitle(), getStreamUrl() and getSubCategoryId(). Types other than the two handled open nothing.
	 */
	private void openItem(MovieItem selected) {
		String movieType = selected.getContentType();
		String movieTitle = selected.getTitle();
		String movieFeedUrl = selected.getStreamUrl();
		String subCategoryId = selected.getSubCategoryId();
		// Only allTitlesType opens the list screen; movieType hands the whole MovieItem to the
		// detail screen as an extra.
		if (movieType.equals(ApiConstants.allTitlesType)) {
			Intent intentAllTitles = new Intent(hostActivity,
					AllTitlesActivity.class);
			intentAllTitles.putExtra("all_titles_feed",
					movieFeedUrl);
			intentAllTitles
					.putExtra("all_sub_category_title", movieTitle);
			intentAllTitles.putExtra("all_titles_sub_category_id",
					subCategoryId);
			startActivity(intentAllTitles);
		} else if (movieType.equals(ApiConstants.movieType)) {
			Intent intentDetail = new Intent(hostActivity,
					MovieDetailActivity.class);
			intentDetail.putExtra("movie_title", selected);
			startActivity(intentDetail);
		}
	}

	/**
	 * Runs on CatalogLoadTask's background thread with the device serial, the stored user id (or
	 * the default one) and the screen size code. Its string result is read by onPostExecute, where
	 * an empty string means success.
	 */
	private String loadAccount() {
		String deviceId = ApiConstants.getDeviceSerial(hostActivity);
		SharedPreferences prefs = hostActivity.getSharedPreferences(
				ApiConstants.prefsName, Context.MODE_PRIVATE);
		String userId = prefs.getString(ApiConstants.userIdKey,
				ApiConstants.defaultUserId);
		String screenSizeCode = SelleVikHelper.getScreenSizeCode(getResources());
		return SelleVikHelper
				.loadAccountInfo(userId, deviceId, screenSizeCode, hostActivity);
	}

	/**
	 * Asks the user to finish a pending purchase, but only when portal mode is off.
	 */
	private void showPendingPurchaseDialog() {
		boolean fromPortal = ((ApiConstants.AccountSettings) null)
				.getPortalEnabled();
		if (!fromPortal) {
			new AlertDialog.Builder(hostActivity)
			.setTitle(R.string.pending_in_app_purchase_title)
			.setMessage(R.string.pending_in_app_purchase_message)
			.setCancelable(false).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK opens BuyListActivityGoogle, with RestoreOperation false,
									// only when the store app is installed; otherwise OK just
									// closes the alert.
									Intent intentBuyList = null;
									boolean marketInstalled = ApiConstants
											.isMarketInstalled(SelleVikApplication.getAppContext());
									if (marketInstalled) {
										intentBuyList = new Intent(hostActivity,
												BuyListActivityGoogle.class);
										intentBuyList.putExtra(
												"RestoreOperation",
												false);
									}
									if (intentBuyList != null)
										startActivity(intentBuyList);
								}
							}).show();
		}
	}

	/**
	 * Loads the account behind a non-cancelable, indeterminate progress dialog, then either
	 * reports the error or starts the rest of the screen's loading.
	 */
	private class CatalogLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			loadingDialog = ProgressDialog.show(hostActivity, "",
					getString(R.string.loading_sellevik_catalog), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			return loadAccount();
		}

		@Override
		protected void onPostExecute(String catalogUrl) {
			// The menu fragment is rebuilt whether or not the account load succeeded.
			WelcomeListFragment menuFragment = (WelcomeListFragment) hostActivity
					.getSupportFragmentManager()
					.findFragmentById(R.id.welcome_list);
			if (menuFragment != null) {
				menuFragment.buildMenu(true);
			}
			// a non-empty result is an error message
			if (!catalogUrl.equals("")) {
				// A finishing host gets no error alert, only the dialog dismissal.
				if (hostActivity.isFinishing()) {
					dismissProgressDialog(loadingDialog);
					return;
				}
				catalogErrorDialog = new AlertDialog.Builder(hostActivity)
						.setTitle(R.string.error_title)
						.setMessage(catalogUrl)
						.setCancelable(false).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The error alert is not cancelable, so OK, which closes
										// the host, is the only way out.
										hostActivity.finish();	
									}
								}).show();
			} else {
				// The static flag makes billing setup start at most once per process, even when
				// this fragment is created again.
				if(!ApiConstants.billingSetupStarted) {
					ApiConstants.billingSetupStarted = true;
					boolean marketInstalled = ApiConstants.isMarketInstalled(hostActivity);
					if (marketInstalled) {
						startBillingSetup();
					}
				}
				boolean fromPortal = ((ApiConstants.AccountSettings) null).getPortalEnabled();
				if (!fromPortal) {
					new StartupTask().execute();
				}
				((MoreTitlesDetailActivity) hostActivity).getSupportActionBar()
						.setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
				showSpotlightImage();
				// Categories are laid out only after a successful account load, since
				// CategoryLayoutTask reads the cached user id.
				new CategoryLayoutTask(hostActivity).execute("");
			}
			dismissProgressDialog(loadingDialog);
		}
	}

	/**
	 * Loads the purchase menus off the main thread; its result is unused.
	 */
	private class StartupTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SelleVikHelper.loadPurchaseMenus();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	private class FeatureFeedTask extends AsyncTask<String, Void, Integer> {
		public FeatureFeedTask() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The flag is cleared before the reload, so a flag set again while loading triggers
			// one more reload on the next resume.
			ApiConstants.pendingSyncFlag = false;
			loadMovies(featureFeedUrl, featureAdapter);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	private class SpecialFeedTask extends AsyncTask<String, Void, Integer> {
		public SpecialFeedTask() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			ApiConstants.pendingRentFlag = false;
			loadMovies(specialFeedUrl, specialAdapter);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Builds one table row per non-empty category feed. The background step fetches categories and
	 * counts items, and each progress update lays out a row on the main thread.
	 */
	private class CategoryLayoutTask extends AsyncTask<String, String, View> {
		private Context context;
		int paddingLeft;
		int paddingTop;
		int paddingRight;
		int paddingBottom;

		public CategoryLayoutTask(Context context) {
			this.context = context;
			// getResources needs an attached fragment, so the task must be constructed while the
			// fragment is added.
			Resources resources = getResources();
			paddingLeft = dpToPx(resources.getInteger(R.integer.sub_category_title_padding_left));
			paddingTop = dpToPx(resources.getInteger(R.integer.sub_category_title_padding_top));
			paddingRight = dpToPx(resources.getInteger(R.integer.sub_category_title_padding_right));
			paddingBottom = dpToPx(resources.getInteger(R.integer.sub_category_title_padding_bottom));
		}

		@Override
		protected void onPreExecute() {
			catalogDialog = ProgressDialog.show(context, "",
					getString(R.string.loading_sellevik_catalog), true, false);
		}

		@Override
		protected View doInBackground(String... params) {
			final ApiConstants.AccountSettings userSession = null;
			String userId = userSession.getCachedUserId();
			loadCategories(userId);
			int index = 0;
			// index counts only published rows, so it is the row's number among non-empty rows and
			// later the GridView id.
			for (String categoryId : CategoryRegistry.categoryMap.keySet()) {
				List<Category> subCategories = CategoryRegistry.categoryMap.get(categoryId).children;
				int subCategoryCount = subCategories.size();
				// A category without leaves gets its own row; a category with leaves gets one row
				// per leaf and none for itself.
				if (subCategoryCount <= 0) {
					CategoryRegistry.Category category = CategoryRegistry.categoryMap.get(categoryId);
					// countItems is a network call, one per row candidate, which is why it happens
					// here and not in the update.
					int columns = countItems(category.getStreamUrl());
					if (columns > 0) {
						boolean isSubListing = false;
						// Progress travels as strings: id, sub index, columns, row index, leaf
						// flag. For a top-level category the sub index is 0 and is ignored because
						// the flag is false.
						String[] progress = { categoryId,
								String.valueOf(0),
								String.valueOf(columns),
								String.valueOf(index),
								String.valueOf(isSubListing) };
						publishProgress(progress);
						index++;
					}
				} else {
					for (int subIndex = 0; subIndex < subCategoryCount; subIndex++) {
						CategoryRegistry.Category subCategory = subCategories.get(subIndex);
						int columns = countItems(subCategory.getStreamUrl());
						if (columns > 0) {
							String[] progress = {categoryId, String.valueOf(subIndex),
									String.valueOf(columns),
									String.valueOf(index),
									String.valueOf(true) };
							publishProgress(progress);
							index++;
						}
					}
				}
			}
			// The returned view is not used by onPostExecute.
			return rootView;
		}

		@Override
		protected void onProgressUpdate(final String... progress) {
			super.onProgressUpdate(progress);
			String categoryId = progress[0];
			int subIndex = Integer.parseInt(progress[1]);
			int columns = Integer.parseInt(progress[2]);
			int itemNumber = Integer.parseInt(progress[3]);
			boolean isSubListing = Boolean.parseBoolean(progress[4]);
			Category category;
			if (isSubListing) {
				// Leaf rows are found again through the parent's id plus their position in
				// children. This relies on the registry not changing between publish and update.
				category = CategoryRegistry.categoryMap.get(categoryId).children.get(subIndex);
			} else {
				category = CategoryRegistry.categoryMap.get(categoryId);
			}
			addCategoryRow(itemNumber, category, columns);
			if (hostActivity.isFinishing()) {
				return;
			}
			// The dialog goes away after the first row appears; later calls see it no longer
			// showing and do nothing.
			dismissProgressDialog(catalogDialog);
		}

		@Override
		protected void onPostExecute(View result) {
			// Covers the case where no row was published, so the dialog would otherwise stay up.
			if (catalogDialog != null && catalogDialog.isShowing()) {
				catalogDialog.dismiss();
			}
		}

		/**
		 * Adds a title row and a list row. The list row holds a HorizontalScrollView wrapping a
		 * LinearLayout wrapping a single-row GridView.
		 */
		private void addCategoryRow(final int itemNumber,
				final CategoryRegistry.Category category, final int columns) { 
			TableLayout moreTitlesTableLayout = (TableLayout) rootView
					.findViewById(R.id.moreTitlesTableLayout);
			TableRow titleRow = new TableRow(hostActivity);
			titleRow.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			// The row heading text is taken from getTitle().
			addTitleText(titleRow, category.getTitle(), paddingLeft, paddingTop,
					paddingRight, paddingBottom);
			moreTitlesTableLayout.addView(titleRow, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT)); 
			TableRow listRow = new TableRow(hostActivity);
			GridView gridView = new GridView(hostActivity);
			// The row index doubles as the grid's view id.
			gridView.setId(itemNumber);
			gridView.setStretchMode(GridView.NO_STRETCH);
			gridView.setGravity(Gravity.CENTER);
			gridView.setPadding(paddingLeft, 0, 0, 0);
			gridView.setSelector(R.drawable.list_selector); 
			// One column per item keeps all of a row's titles in one line. Example: 12 items with
			// thumbSpacedWidth 110 px give a 1320 px grid, which the HorizontalScrollView scrolls.
			gridView.setNumColumns(columns);
			gridView.setColumnWidth(thumbWidth); 
			int listWidth = thumbSpacedWidth * columns;
			gridView.setLayoutParams(new TableRow.LayoutParams(listWidth, thumbHeight));
			// Each row gets its own adapter, which the row's listener and loader thread share.
			final MovieAdapter adapter = new MovieAdapter(hostActivity, adapterKey,
					thumbWidth, thumbHeight, screenSize);
			gridView.setAdapter(adapter); 
			HorizontalScrollView rowScrollView = new HorizontalScrollView(hostActivity);
			rowScrollView.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			rowScrollView.setFillViewport(true);
			rowScrollView.setHorizontalScrollBarEnabled(false);
			rowScrollView.setScrollContainer(true);
			CategoryItemListener itemListener = new CategoryItemListener(
					gridView, adapter, rowScrollView);
			gridView.setOnItemSelectedListener(itemListener);
			gridView.setOnTouchListener(itemListener);
			gridView.setOnItemClickListener(itemListener);
			gridView.setOnFocusChangeListener(itemListener);
			LinearLayout rowLayout = new LinearLayout(hostActivity);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.addView(gridView);
			rowScrollView.addView(rowLayout); 
			listRow.addView(rowScrollView);
			moreTitlesTableLayout.addView(listRow, new TableLayout.LayoutParams(listWidth, thumbHeight)); 
			// The "-2" and "-5" rows are remembered so onResume can reload just their feeds.
			if (category.getId().equals("-2")) {
				featureAdapter = adapter;
				featureFeedUrl = category.getStreamUrl();
				featureColumns = columns;
			}
			if (category.getId().equals("-5")) {
				specialAdapter = adapter;
				specialFeedUrl = category.getStreamUrl();
				specialColumns = columns;
			}
			// Each row loads on its own plain thread; loadMovies posts the items back to the main
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadMovies(category.getStreamUrl(), adapter);
					} catch (Exception ex) {
						Log.e("MoreTitlesDetailFragment", "Exception in IO Thread", ex);
					}
				}
			}).start();
		}

		private void addTitleText(final TableRow titleRow, final String title,
				final int paddingLeft, final int paddingTop,
				final int paddingRight, final int paddingBottom) {
			try {
				final TextView titleText = new TextView(hostActivity);
				titleText.setText(title);
				// Small screens get the small text style, all others the medium one.
				if (isSmallScreen) {
					titleText.setTextAppearance(hostActivity,
							android.R.style.TextAppearance_Small);
				} else {
					titleText.setTextAppearance(hostActivity,
							android.R.style.TextAppearance_Medium);
				}
				titleText.setPadding(paddingLeft, paddingTop, paddingRight,
						paddingBottom);
				titleText.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				titleRow.addView(titleText);
			} catch (Exception ex) {
				Log.e("MoreTitlesDetailFragment", "Exception in IO Thread", ex);
			}
		}
	}

	/**
	 * One instance per row; it remembers that row's selected position and writes the fragment-wide
	 * selectedMovie and lastSelectedListener.
	 */
	class CategoryItemListener implements OnItemSelectedListener,
			OnItemClickListener, OnTouchListener, OnFocusChangeListener {
		int selectedPosition = 0;
		/**
		 * The first selection callback a row delivers is skipped, so only later selections scroll
		 * the row and update the footer.
		 */
		boolean ignoreNextSelection = true;
		GridView gridView;
		MovieAdapter adapter;
		HorizontalScrollView horizontalScrollView;

		public CategoryItemListener(GridView mediaRowView, MovieAdapter adapter,
				HorizontalScrollView rowScrollView) {
			this.gridView = mediaRowView;
			this.adapter = adapter;
			this.horizontalScrollView = rowScrollView;
		}

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) { 
			if (ignoreNextSelection) {
				ignoreNextSelection = false;
				return;
			}
			selectedPosition = position;
			if (selectedPosition >= 0
					&& selectedPosition < adapter.getCount()) {
				View item = gridView.getSelectedView();
				if (item != null) {
					// The item's X inside the grid is used as the scroll target, which brings the
					// selected thumbnail toward the left edge of the visible row.
					int scrollX = (int) item.getX();
					int scrollY = (int) item.getY();
					Log.d("MoreTitlesDetailFragment", "Selected X: " + scrollX
							+ " Selected Y: " + scrollY);
					horizontalScrollView.smoothScrollTo(scrollX, scrollY);
				}
				selectedMovie = adapter.getMovie(selectedPosition);
				int screenOrientation = getResources().getConfiguration().orientation;
				SelleVikHelper.showFooterDetails(rootView, selectedMovie,
						ApiConstants.movieType, screenOrientation, isSmallScreen);
				// Remembering this row lets onResume redraw the footer for the same selection.
				lastSelectedListener = this;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) { 
			// Clicks are handled only outside touch mode, that is from keys or D-pad; touch taps
			// open items in onTouch on ACTION_UP, so a tap never opens twice.
			if (!v.isInTouchMode()) { 
				if (checkConnectivity(false)) {
					selectedPosition = position;
					MovieItem selected = adapter.getMovie(position);
					openItem(selected);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) { 
			float xDown = event.getX();
			float yDown = event.getY();
			// pointToPosition returns -1 outside any item, which the range check below rejects.
			selectedPosition = gridView.pointToPosition((int) xDown, (int) yDown);
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& selectedPosition >= 0
					&& selectedPosition < adapter.getCount()) {
				selectedMovie = adapter.getMovie(selectedPosition);
				if (checkConnectivity(false)) {
					openItem(selectedMovie);
				}
			}
			// Returning false lets the grid still handle the touch for scrolling and selection.
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) { 
			// On non-touch devices, focusing a row shows the remembered position, which is 0 for a
			// row never selected.
			if (hasFocus && !hasTouchscreen
					&& selectedPosition >= 0
					&& selectedPosition < adapter.getCount()) {
				selectedMovie = adapter.getMovie(selectedPosition);
				int screenOrientation = getResources().getConfiguration().orientation;
				SelleVikHelper.showFooterDetails(rootView, selectedMovie,
						ApiConstants.movieType, screenOrientation, isSmallScreen);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

		/**
		 * Redraws the footer for the remembered item only on non-touch devices, for a linked
		 * device, and when ratings hold that item's content id.
		 */
		public void refreshSelection() {
			if (!hasTouchscreen 
					&& selectedPosition >= 0
					&& selectedPosition < adapter.getCount()) {
				selectedMovie = adapter.getMovie(selectedPosition);
				final ApiConstants.AccountSettings userSession = null;
				final boolean isLinked = userSession.getLinkedDevice();
				if (isLinked) {
					if (ApiConstants.movieRatings.containsKey(selectedMovie.getContentId())) {
						int screenOrientation = getResources().getConfiguration().orientation;
						SelleVikHelper.showFooterDetails(rootView, selectedMovie,
								ApiConstants.movieType, screenOrientation, isSmallScreen);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The catalog dialog is dismissed before super.onDestroy so it does not outlive the
		// fragment.
		dismissProgressDialog(catalogDialog);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissDialog(connectivityDialog);
	}

	/**
	 * Null-safe dismissal that swallows any exception, such as when the dialog's window is already
	 * gone.
	 */
	private void dismissDialog(AlertDialog connectivityDialog) { 
		try {
			if (connectivityDialog != null && connectivityDialog.isShowing()) {
				connectivityDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Same null-safe, exception-swallowing dismissal for progress dialogs.
	 */
	private void dismissProgressDialog(ProgressDialog progressDialog) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true when connected. Otherwise it shows a non-cancelable alert and returns false,
	 * and OK finishes the host only when close is true; every call here passes false.
	 */
	private boolean checkConnectivity(final boolean close) {
		boolean connected = NetworkUtils.isConnected(hostActivity);
		boolean connectivityFlag = false;
		if (connected) {
			connectivityFlag = true;
		} else {
			connectivityDialog = new AlertDialog.Builder(hostActivity)
					.setMessage(getString(R.string.no_connectivity_message))
					.setCancelable(false).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (close) {
										hostActivity.finish();
									}
								}
							}).show();
		}
		return connectivityFlag;
	}
	
	/**
	 * Creates the billing helper with the key from ApiConstants as it stands, then queries the
	 * inventory once setup succeeds.
	 */
	void startBillingSetup() {
		boolean marketInstalled = ApiConstants.isMarketInstalled(hostActivity);
		if (marketInstalled) {
			String key = ApiConstants.reservedTextP;
			billingHelper = new BillingHelper(hostActivity, key);
			Log.d("MoreTitlesDetailFragment", "Starting In-App Purchasing setup.");
			billingHelper
					.startSetup(new BillingHelper.BillingSetupListener() {
						public void onSetupFinished(BillingResult result) {
							Log.d("MoreTitlesDetailFragment", "Setup finished.");
							if (!result.isSuccess()) {
								Log.d("MoreTitlesDetailFragment",
										"Problem setting up in-app billing: "
												+ result);
								return;
							}
							// Guards against the helper having been released before this callback
							// arrives.
							if (billingHelper == null)
								return;
							Log.d("MoreTitlesDetailFragment", "Setup successful.");
							billingHelper.queryInventoryAsync(inventoryListener);
						}
					});
		} else {
			Log.d("MoreTitlesDetailFragment", "Google Play is not installed");
		}
	}

}

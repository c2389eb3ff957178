/*
 * Shows the titles of one sub-category in a grid. onCreate reads the feed URL, title and
 * sub-category id from the arguments, sizes thumbnails by screen size, creates the adapter and
 * starts a background thread running loadTitles. loadTitles fetches the items and posts each
 * addition, then a result-text update, through the field Handler. onCreateView binds the grid to
 * that adapter with this fragment as touch, selection and click listener; a selection fills the
 * footer and a click opens a movie's detail screen. Touch, selection and click all write
 * selectedPosition, and checkConnectivity gates resume and click work, keeping its dialog so
 * onPause can dismiss it.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.MovieAdapter;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikApplication;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ProductInfo;
import com.sellevik.vod.utility.ProductInfoRegistry;

import java.util.ArrayList;

public class AllTitlesFragment extends Fragment implements
        View.OnTouchListener,  AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener
{
    static int defaultLimit = 500;
    /**
     * Built when the fragment object is constructed, so it posts to that thread's looper;
     * loadTitles runs on a worker thread and uses it to move adapter changes and result-text
     * updates back there.
     */
    private Handler handler = new Handler();;
    /**
     * The fragment's content view, which this fragment manages.
     */
    View rootView;
    private GridView gridView;
    private MovieItem selectedMovie;
    private MovieAdapter adapter;
    FragmentActivity activity;
    private String subCategoryId;

    int thumbnailWidth;
    int thumbnailHeight;
    /**
     * Grid position of the current item, written by onTouch, onItemSelected and onItemClick.
     * pointToPosition gives -1 (AdapterView.INVALID_POSITION) when a touch lands between items,
     * which is why every reader range-checks it against the adapter count.
     */
    int selectedPosition;
    int pendingCount = 0;

    TextView resultText;
    private boolean smallLayout = false;
    boolean hasTouchscreen;
    /**
     * Screen size class from SelleVikHelper.getScreenSize, matched against the
     * Configuration.SCREENLAYOUT_SIZE_* constants below and handed to the adapter.
     */
    int layoutType;
    /**
     * Holds the most recent dialog built by checkConnectivity so onPause can dismiss it; null
     * until a check fails.
     */
    AlertDialog dialog = null;
    String feedUrl;
    /**
     * True only when the arguments carry channel_position; together with channelPosition it picks
     * which ProductInfoRegistry entry supplies the portrait banner.
     */
    boolean fromChannel = false;
    int channelPosition;
    String categoryTitle;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AllTitlesFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            activity = getActivity();
            subCategoryId = null;
            // Both pending flags start cleared, so a fresh fragment reloads in onResume only if
            // pendingSyncFlag is true again by the time it resumes.
            ApiConstants.pendingSyncFlag = false;
            ApiConstants.pendingRentFlag = false;

            hasTouchscreen = activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen");

            Bundle arguments = getArguments();
            // All three keys must be present. Otherwise no adapter is made and no load starts, and
            // onCreateView binds the grid to a null adapter. A missing arguments Bundle makes
            // containsKey throw, which the outer catch only logs.
            if ((arguments.containsKey("all_titles_feed")) && (arguments.containsKey("all_sub_category_title")) &&
                    (arguments.containsKey("all_titles_sub_category_id"))) {

                feedUrl = arguments.getString("all_titles_feed");
                categoryTitle = arguments.getString("all_sub_category_title");
                subCategoryId = arguments.getString("all_titles_sub_category_id");

                if (arguments.containsKey("channel_position")) {
                    channelPosition = arguments.getInt("channel_position");
                    fromChannel = true;
                }

                Resources resources = this.getResources();
                layoutType = SelleVikHelper.getScreenSize(resources);
                // Undefined, normal and small screens take the small thumbnail dimensions and set
                // smallLayout, which is later passed to the footer renderer; large and larger
                // sizes fall to default and take the large dimensions. The integer resources are
                // in dp and are converted to pixels for this display.
                switch (layoutType) {
                    case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        smallLayout = true;
                        thumbnailWidth = ApiConstants.dpToPx(resources.getInteger(R.integer.small_thumbnail_width), activity);
                        thumbnailHeight = ApiConstants.dpToPx(resources.getInteger(R.integer.small_thumbnail_height), activity);
                        break;
                    default:
                        thumbnailWidth = ApiConstants.dpToPx(resources.getInteger(R.integer.large_thumbnail_width), activity);
                        thumbnailHeight = ApiConstants.dpToPx(resources.getInteger(R.integer.large_thumbnail_height), activity);
                }

                // The adapter starts empty; loadTitles fills it from the feed.
                adapter = new MovieAdapter(getActivity(), ApiConstants.blankType, thumbnailWidth, thumbnailHeight, layoutType);
                // Fetching runs on a plain thread so network work stays off the main thread;
                // anything escaping loadTitles is only logged.
                new Thread(new Runnable()
                {
                    public void run() {
                        try {
                            loadTitles(feedUrl);
                        } catch (Exception e) {
                            Log.e("AllTitlesFragment", "Exception in IO Thread", e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.e("AllTitlesFragment", "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        try {
            rootView = inflater.inflate(R.layout.fragment_all_titles, container, false);
            TableLayout bottomFooter = (TableLayout)rootView.findViewById(R.id.bottom_footer);

            // INVISIBLE keeps the footer's space in the layout, unlike GONE.
            if (hasTouchscreen) {
                bottomFooter.setVisibility(View.INVISIBLE);
            }

            NetworkImageView channelBanner;
            TextView headerTitle;

            channelBanner = (NetworkImageView) rootView.findViewById(R.id.channelBanner);

            headerTitle = (TextView) rootView.findViewById(R.id.main_header_title);
            headerTitle.setText(categoryTitle);
            resultText = (TextView)rootView.findViewById(R.id.searchResultView);


            // Only portrait opened from a channel swaps the text header for the channel banner;
            // every other case, including a square display, shows the header.
            int orientation = getScreenOrientation();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (fromChannel) {
                    ProductInfo pInfo = ProductInfoRegistry.productInfos.get(channelPosition);

                    // The application image cache is checked first, keyed by the entry's link; on
                    // a miss NetworkImageView fetches that same link through the shared Volley
                    // loader.
                    Bitmap bitmap = SelleVikApplication.getInstance().getImageCache().getBitmap(pInfo.getLink());
                    if (bitmap != null) {
                        channelBanner.setImageBitmap(bitmap);
                    } else {
                        // not cached yet, let Volley load the banner
                        ImageLoader imageLoader = SelleVikApplication.getInstance().getImageLoader();
                        channelBanner.setImageUrl(pInfo.getLink(), imageLoader);
                    }

                    channelBanner.setVisibility(View.VISIBLE);
                    headerTitle.setVisibility(View.GONE);
                } else {
                    channelBanner.setVisibility(View.GONE);
                    headerTitle.setVisibility(View.VISIBLE);
                }
            } else {
                channelBanner.setVisibility(View.GONE);
                headerTitle.setVisibility(View.VISIBLE);
            }

            gridView = (GridView)rootView.findViewById(R.id.gridview);
            // Column width matches the thumbnail pixel width computed in onCreate, so one
            // thumbnail fills one column.
            gridView.setColumnWidth(thumbnailWidth);
            gridView.setAdapter(adapter);
            // onTouch records the touched position before the grid delivers the click, and
            // selection comes from key or focus movement.
            gridView.setOnItemSelectedListener(this);
            gridView.setOnTouchListener(this);
            gridView.setOnItemClickListener(this);
        } catch (Exception e) {
            Log.e("AllTitlesFragment", "Exception", e);
        }

        return rootView;
    }

    /**
     * Compares the default display's width and height: equal gives ORIENTATION_SQUARE, width less
     * than height gives ORIENTATION_PORTRAIT, anything else ORIENTATION_LANDSCAPE; e.g. 720x1280
     * is portrait and 1280x720 landscape. Before Honeycomb the deprecated getWidth and getHeight
     * supply the same numbers.
     */
    public int getScreenOrientation() {
        int width = 0, height = 0;
        // Display.getSize() is only available from Honeycomb on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }

        if (width == height) {
            return Configuration.ORIENTATION_SQUARE;
        } else {
            if (width < height) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the GridView still handles the event, including the click that follows.
        final float x = event.getX();
        final float y = event.getY();
        selectedPosition = gridView.pointToPosition((int) x, (int) y);

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int arg2,
                               long arg3) {
        selectedPosition = arg2;
        // Out-of-range positions leave the footer as it is; valid ones render the item's details
        // using the configuration's orientation.
        if ((selectedPosition >= 0) && (selectedPosition < adapter.getCount())) {
            selectedMovie = adapter.getMovie(selectedPosition);

            int orientation = getResources().getConfiguration().orientation;
            SelleVikHelper.showFooterDetails(rootView, selectedMovie, ApiConstants.movieType, orientation, smallLayout);
        }

    }

    public void showItemPreview() {
        // Redraws the footer for the remembered position only when getLinkedDevice returns true
        // and movieRatings holds an entry for the item's content id.
        if ((selectedPosition >= 0) && (selectedPosition < adapter.getCount())) {
            selectedMovie = adapter.getMovie(selectedPosition);
            ApiConstants.AccountSettings userSession = null;

            if (userSession.getLinkedDevice() == true) {
                if (ApiConstants.movieRatings.containsKey(selectedMovie.getContentId()) == true) {
                    int orientation = getResources().getConfiguration().orientation;
                    SelleVikHelper.showFooterDetails(rootView, selectedMovie, ApiConstants.movieType, orientation, smallLayout);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline, checkConnectivity shows its dialog and nothing else runs. A reload needs
        // sub-category id "-2" and a set pendingSyncFlag; it hides the footer, empties the adapter
        // on this thread and refetches in the background. Any other resume just refreshes the
        // footer preview.
        if (checkConnectivity() == true) {
            if ((subCategoryId != null) && (subCategoryId.equals("-2") == true) && (ApiConstants.pendingSyncFlag)) {
                TableLayout bottomFooter = (TableLayout)rootView.findViewById(R.id.bottom_footer);
                bottomFooter.setVisibility(View.GONE);

                adapter.clearMovies();
                new Thread(new Runnable()
                {
                    public void run() {
                        try {
                            loadTitles(feedUrl);
                        } catch (Exception e) {
                            Log.e("AllTitlesFragment", "Exception in IO Thread", e);
                        }
                    }
                }).start();
            } else {
                showItemPreview();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a connectivity dialog still on screen so it does not outlive the paused fragment.
        dismissDialog(dialog);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline clicks only produce the dialog; online, the clicked position becomes the
        // selection and is opened.
        if (checkConnectivity() == true) {
            selectedPosition = position;
            openMovieDetail(selectedPosition);
        }
    }

    /**
     * Runs on a worker thread: passes the handler to clearMovies, fetches items for sourceUrl with
     * the cached user id, posts one addTitle per item, and finally posts the result-text update.
     * Because one handler queues all of these in order, the text update runs after every add.
     * OutOfMemoryError and other exceptions are logged and the list keeps whatever was already
     * posted.
     */
    public void loadTitles(String sourceUrl) {
        String userId = null;
        ApiConstants.AccountSettings userSession = null;
        // getCachedUserId is static, so the call through the null-typed local reads the stored id.
        userId = userSession.getCachedUserId();

        adapter.clearMovies(handler);
        try {
            ArrayList<MovieItem> movies = SelleVikHelper.fetchMovieItems(getActivity(), getResources(),
                    sourceUrl, ApiConstants.movieType, ApiConstants.allTitlesType, userId);

            // Captured in a final local so the posted runnable can read it; e.g. 12 items hide the
            // result text, 0 items show the no-items message.
            final int size = movies.size();
            for (int i = 0; i < movies.size(); i++) {
                final MovieItem movie = movies.get(i);

                // Each addition is posted rather than done here, so the adapter and its
                // notifyDataSetChanged run on the handler's thread instead of the loading thread.
                handler.post(new Runnable()
                {
                    public void run() {
                        try {
                            addTitle(movie);
                        } catch (Exception e) {
                            Log.e("AllTitlesFragment", "Exception in IO Thread", e);
                        }
                    }
                });
            }

            handler.post(new Runnable()
            {
                public void run() {
                    try {
                        if (size > 0) {
                            resultText.setVisibility(View.GONE);
                        } else {
                            resultText.setText(getString(R.string.no_items_found));
                            resultText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("AllTitlesFragment", "Exception in IO Thread", e);
                    }
                }
            });

        } catch (OutOfMemoryError e) {
            Log.e("AllTitlesFragment", "Out of Memory: ", e);
        } catch (Exception e) {
            Log.d("AllTitlesFragment", "Exception: ", e);
        }
    }

    /**
     * Notifies after every single item, so the grid redraws as each posted addition arrives.
     */
    private void addTitle(MovieItem movie) {
        adapter.addMovie(movie);
        adapter.notifyDataSetChanged();
    }

    /**
     * The item type is read from getContentType(). Only movie entries open the detail screen. Other
     * types and out-of-range positions are ignored.
     */
    private void openMovieDetail(int position) {
        if ((position >= 0) && (position < adapter.getCount())) {
            String itemType = adapter.getMovie(position).getContentType();
            if (itemType.equals(ApiConstants.movieType) == true) {
                // open the movie detail page
                Intent intent = new Intent(getActivity(), MovieDetailActivity.class);
                // The whole MovieItem travels as the movie_title extra for MovieDetailActivity.
                intent.putExtra("movie_title", adapter.getMovie(position));
                startActivity(intent);
            }
        }
    }

    /**
     * Acts only on a non-null dialog that is still showing; any exception from dismiss is
     * swallowed.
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
     * Returns true when NetworkUtils reports a connection. Otherwise shows a non-cancelable dialog
     * whose OK button only closes it, stores it in dialog for onPause, and returns false; each
     * failed check builds a new dialog and overwrites the field.
     */
    private boolean checkConnectivity() {
        boolean retValue = false;

        if (NetworkUtils.isConnected(activity) == true) {
            retValue = true;
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.no_connectivity_message))
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        }

        return retValue;
    }
}

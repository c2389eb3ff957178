/*
 * Robolectric tests for the detail screen: each opens a title by clicking its tile in a freshly
 * built catalogue activity, builds the detail activity from the intent that click started, then
 * checks its texts, visible buttons and dialogs. The static helpers here (clicking into grids,
 * taking started intents, signing in, reading dialogs and button rows) are also used by
 * PlaybackTest through a static import, and its boot and end run through these. Static state
 * crosses tests: the ApiConstants caches, which end clears, and row, which click overwrites. Most
 * checks pass a condition to Host.runUntil and assert its result rather than reading a value once.
 */
package com.sellevik.vod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.google.android.gms.cast.framework.CastContext;
import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Predicate;

/** J8-J11 on the detail screen that a catalogue row opens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailTest {

	/**
	 * end also runs here, after Host.boot, so the static caches and the shared cast instance are
	 * empty when a test starts, even if boot or anything earlier in the same JVM filled them.
	 */
	@Before
	public void boot() throws Exception {
		Host.boot();
		end();
	}

	/** Each test is an app process of its own: no cast session, empty in-process caches. */
	@After
	public void end() {
		CastContext.resetSharedInstance();
		ApiConstants.titleList.clear();
		ApiConstants.movieRatings.clear();
		ApiConstants.watchListFlags.clear();
		ApiConstants.bookmarkPositions.clear();
	}

	/**
	 * Static, so it survives between tests; it means something only right after a successful
	 * click, and the next click replaces it, which is why the watch-list test copies it into a
	 * local at once.
	 */
	static MovieAdapter row;  // the grid of the title last clicked

	/** Clicks (as a D-pad does) the first title in the screen's grids that matches. */
	static boolean click(View v, Predicate<MovieItem> p) {
		if (v instanceof GridView && ((GridView) v).getAdapter() instanceof MovieAdapter) {
			GridView grid = (GridView) v;
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (p.test((MovieItem) grid.getAdapter().getItem(i)) && grid.getChildAt(i) != null) {
					row = (MovieAdapter) grid.getAdapter();
					// The position doubles as the item id. AdapterView.performItemClick returns
					// true only when an item click listener is set, so a grid without one makes
					// click return false at once, without searching further.
					return grid.performItemClick(grid.getChildAt(i), i, i);
				}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), p)) return true;
		return false;
	}

	/** Opens the title from a new catalogue (J2, which also loads the account). */
	static ActivityController<MovieDetailActivity> open(String movieId) throws Exception {
		// A new catalogue is built on every call; matching only the content id, the first grid in
		// view order that holds it is the one clicked, whichever row that is.
		return open(Robolectric.buildActivity(MoreTitlesDetailActivity.class).setup().get(), m -> m.getContentId().equals(movieId));
	}

	static ActivityController<MovieDetailActivity> open(Activity catalogue, Predicate<MovieItem> p) throws Exception {
		assertTrue(Host.runUntil(() -> click(catalogue.getWindow().getDecorView(), p), 20000));
		// The detail activity gets exactly the intent the click started, with whatever extras the
		// catalogue put on it.
		ActivityController<MovieDetailActivity> detail = Robolectric.buildActivity(MovieDetailActivity.class, started(catalogue)).setup();
		// Host.run(300) lets the new screen's first work go on before it is returned; checks on
		// later states still wait with buttonsAre, textIs or dialogIs.
		Host.run(300);
		return detail;
	}

	static Intent started(Activity a) throws Exception {
		// A one-element array gives the lambda a slot it can write. getNextStartedActivity removes
		// the intent it returns from the shadow's queue, so each call yields the next started
		// activity and no intent is seen twice.
		Intent[] next = new Intent[1];
		assertTrue(Host.runUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 20000));
		return next[0];
	}

	/** J19's sign-in after a start; the next catalogue is the relaunch. OK is not pressed: it ends the process. */
	static void signIn(String user, String password) throws Exception {
		// This catalogue is built only so the app loads the account; the sign-in screen is opened
		// once the user id is stored in the app's preferences.
		SharedPreferences prefs = Robolectric.buildActivity(MoreTitlesDetailActivity.class).setup().get().getSharedPreferences(ApiConstants.prefsName, 0);
		assertTrue(Host.runUntil(() -> prefs.contains(ApiConstants.userIdKey), 20000));  // the account is loaded
		SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((TextView) a.findViewById(R.id.username)).setText(user);
		((TextView) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.sign_in_button).performClick();
		assertTrue(dialogIs("Device linked"));
	}

	/** "title: message" of the dialog shown, or "". */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is an AlertDialog too, so without that check a spinner would be read as
		// the dialog. Example: "Not enough credits: You have 0.0 credits, ...".
		return d == null || !d.isShowing() || d instanceof ProgressDialog ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	static void ok() throws Exception {
		// Throws a NullPointerException when no dialog was ever shown; Host.run(100) then lets the
		// button's effect proceed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	static boolean dialogIs(String text) throws Exception {
		// startsWith lets a caller give only the title, as dialogIs("Rent movie") does.
		return Host.runUntil(() -> dialog().startsWith(text), 20000);
	}

	/** The buttons shown: "label|label". */
	static String buttons(Activity d) {
		// Labels come in this fixed id order whatever the layout, and only VISIBLE buttons count;
		// INVISIBLE and GONE are both left out. Example: a free title gives "Watch preview|Watch
		// full movie|Watch list".
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.resume_playing_button, R.id.watch_movie_button, R.id.rent_button, R.id.own_button, R.id.watch_list_button})
			if (d.findViewById(id).getVisibility() == View.VISIBLE) sb.append(sb.length() == 0 ? "" : "|").append(text(d, id));
		return sb.toString();
	}

	static boolean buttonsAre(Activity d, String labels) throws Exception {
		return Host.runUntil(() -> buttons(d).equals(labels), 20000);
	}

	static boolean textIs(Activity a, int id, String text) throws Exception {
		return Host.runUntil(() -> text(a, id).equals(text), 20000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String opened(Activity a) throws Exception {
		// getShortClassName drops the package when the class lies inside it, so callers compare
		// with ".BuyingOptionsActivity".
		return started(a).getComponent().getShortClassName();
	}

	@Test
	public void detailShowsTheTitlesFieldsAndItsStoryLineSearch() throws Exception {
		MovieDetailActivity d = open("101").get();
		assertEquals("River of Stars", text(d, R.id.movie_title));
		assertEquals("A ferry captain and her estranged son sail the river one last time.", text(d, R.id.movie_description));
		assertEquals("INGRID SOL, TOMAS VIK", text(d, R.id.movie_actors));
		assertEquals("Directed by MARI DAHL", text(d, R.id.movie_directors));
		assertEquals("2012   Rated PG   1 hr 30 min", text(d, R.id.movie_year_runtime_age));
		assertEquals("DRAMA", text(d, R.id.movie_subcategory));
		assertEquals(4f, ((RatingBar) d.findViewById(R.id.movie_ratingBarForDisplay)).getRating(), 0f); // 7.5 of 10, in half stars
		assertEquals("Watch preview|Rent for 48 hours (3.00 credits)|Own (12.00 credits)", buttons(d));

		// The story-line text starts AllTitlesActivity; the last step passes only if "The Quiet
		// Harbour" appears as a clickable tile in that list.
		d.findViewById(R.id.titles_in_story_line_text).performClick();
		AllTitlesActivity story = Robolectric.buildActivity(AllTitlesActivity.class, started(d)).setup().get();
		assertEquals("More titles like River of Stars", story.getIntent().getStringExtra("all_sub_category_title"));
		assertTrue(Host.runUntil(() -> click(story.getWindow().getDecorView(), m -> m.getTitle().equals("The Quiet Harbour")), 20000));
	}

	@Test
	public void aTitlesStateAndTheLinkDecideTheButtonsAndAnUnlinkedDeviceGoesToBuyingOptions() throws Exception {
		// Without sign-in, both the watch-list and the rent button lead to buying options instead
		// of acting, the first with the watch-list explanation as its description.
		MovieDetailActivity free = open("109").get();  // free: no price to own
		assertEquals("Watch preview|Watch full movie|Watch list", buttons(free));
		free.findViewById(R.id.watch_list_button).performClick();
		Intent buying = started(free);
		assertEquals(".BuyingOptionsActivity", buying.getComponent().getShortClassName());
		assertEquals(free.getString(R.string.watch_list_info_message), buying.getStringExtra(BuyingOptionsActivity.CUSTOM_DESCRIPTION_EXTRA));
		free.findViewById(R.id.rent_button).performClick();
		assertEquals(".BuyingOptionsActivity", opened(free));

		// Once linked, a premium title offers "Add to watch list" and shows the user rating bar,
		// where the unlinked screen above read only "Watch list".
		signIn("alice", "secret1");
		MovieDetailActivity premium = open("106").get();
		assertTrue(buttonsAre(premium, "Watch preview|Rent for 48 hours (2.00 credits)|Own (8.00 credits)|Add to watch list"));
		assertEquals(View.VISIBLE, premium.findViewById(R.id.movie_ratingBarForUserRating).getVisibility());
	}

	@Test
	public void ratingIsSentAndComesBackOnTheNextLoad() throws Exception {
		signIn("bob", "secret2");
		RatingBar bar = (RatingBar) open("104").get().findViewById(R.id.movie_ratingBarForUserRating);
		assertEquals(4f, bar.getRating(), 0f);  // the title's 3.5 stars in whole stars, until the user rates
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(3f, bar.getRating(), 0f);
		assertTrue(Host.runUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));  // saved
		ApiConstants.movieRatings.clear();  // the next start of the app
		// With the in-process ratings cleared, the 3 here is the rating read back on the new load.
		assertEquals(3f, ((RatingBar) open("104").get().findViewById(R.id.movie_ratingBarForUserRating)).getRating(), 0f);
	}

	@Test
	public void watchListAddAndRemoveFlipTheButtonAndTheCataloguesRow() throws Exception {
		signIn("bob", "secret2");
		MovieDetailActivity d = open("103").get();
		assertTrue(textIs(d, R.id.watch_list_button, "Add to watch list"));
		d.findViewById(R.id.watch_list_button).performClick();
		assertTrue(textIs(d, R.id.watch_list_button, "Remove from watch list"));

		// the next catalogue's watch-list row (-2) holds the title; removed from there, the row empties on return
		ActivityController<MoreTitlesDetailActivity> catalogue = Robolectric.buildActivity(MoreTitlesDetailActivity.class).setup();
		// Requiring subcategory -2 picks the tile in the watch-list row instead of the same title
		// in its own row.
		MovieDetailActivity listed = open(catalogue.get(), m -> m.getContentId().equals("103") && "-2".equals(m.getSubCategoryId())).get();
		MovieAdapter watchList = row;
		assertEquals(1, watchList.getCount());
		// Pausing and stopping the catalogue now and restarting it after the detail finishes gives
		// the lifecycle of going back to it.
		catalogue.pause().stop();
		assertEquals("Remove from watch list", text(listed, R.id.watch_list_button));
		listed.findViewById(R.id.watch_list_button).performClick();
		assertTrue(textIs(listed, R.id.watch_list_button, "Add to watch list"));
		listed.finish();
		catalogue.restart().resume();
		assertTrue(Host.runUntil(() -> watchList.getCount() == 0, 20000));
	}

	@Test
	public void tooFewCreditsLeadToBuyingOptionsAndAFreeTitleIsRented() throws Exception {
		signIn("alice", "secret1");
		MovieDetailActivity premium = open("110").get();
		premium.findViewById(R.id.rent_button).performClick();
		// This account has 0.0 credits, so renting and owning a priced title both stop at this
		// dialog; after OK the rent path opens buying options.
		assertTrue(dialogIs("Not enough credits: You have 0.0 credits, which is not enough to rent this premium movie."));
		ok();
		assertEquals(".BuyingOptionsActivity", opened(premium));
		premium.findViewById(R.id.own_button).performClick();
		assertTrue(dialogIs("Not enough credits: You have 0.0 credits, which is not enough to own this movie."));

		MovieDetailActivity free = open("105").get();
		assertTrue(buttonsAre(free, "Watch preview|Watch full movie|Add to watch list"));
		free.findViewById(R.id.rent_button).performClick();
		// A free title still goes through the rent confirmation, at 0.0 credits for 24 hours, and
		// afterwards offers "Watch now (free)" and the watch-list action.
		assertTrue(dialogIs("Rent movie: Rent Paper Kites for 24 hours at 0.0 credits?"));
		ok();
		assertTrue(dialogIs("Movie rented: The movie is rented. Enjoy watching!"));
		ok();
		assertTrue(buttonsAre(free, "Watch now (free)|Add to watch list"));
	}
}

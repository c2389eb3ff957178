/*
 * Robolectric tests drive the app's browse screens through a user's taps and check what each
 * screen shows and which screen a tap starts: the launcher, the category list and detail, the
 * catalogue table, the all-titles grid, search, tags and channels. Each test builds an activity,
 * waits with Host.runUntil until its network-fed views fill, then takes the intent that activity
 * started from its shadow and builds the next screen with follow. Static helpers turn adapters and
 * view trees into plain strings, so each assertion compares text. Tests also set or clear static
 * state (CategoryRegistry.categories, CategoryRegistry.categoryMap, ApiConstants.pendingSyncFlag)
 * before building screens, because that state outlives a single activity.
 */
package com.sellevik.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.CategoryRegistry;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.SelleVikHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Browse jobs J2-J7 (and J3 from each of them), against the backend replacement's data. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The catalogue table as rows(table) renders it: one line per row, each a heading, a colon and
	 * the grid's titles. Staff Picks lists category names rather than titles. catalogue compares
	 * with equals, so the order and the separators must match exactly. The tests reach each row's
	 * grid by its zero-based position used as a view id: 1 is Thrillers, 6 is Staff Picks and 7 is
	 * My Watchlist.
	 */
	static final String ROWS = "Drama: River of Stars, The Quiet Harbour\nThrillers: Night Signal, Cold Ledger\n"
			+ "Animation: Paper Kites, Moss and the Lantern\nAdventure: The Long Trail North, Harbour Pirates\n"
			+ "Nature: Tides of the Fjord, Owls at Dusk\nSpace: Deep Space Relay, Orbit of Ice\nStaff Picks: Drama, Nature\n";

	@Before
	public void boot() throws Exception {
		// Runs before every test, so each test starts from whatever Host.boot sets up rather than
		// from an earlier test's screens.
		Host.boot();
	}

	/** The launcher screen once the account has loaded. */
	static WelcomeListActivity launch() throws Exception {
		// setup() takes the launcher intent from AccountTest.launcher() through create, start and
		// resume.
		WelcomeListActivity welcome = Robolectric.buildActivity(WelcomeListActivity.class, AccountTest.launcher()).setup().get();
		// The subtitle appears only once the account has loaded. The test fails if it has not
		// appeared within 20000 ms.
		assertTrue(Host.runUntil(() -> "Nordic films on demand".equals(welcome.getSupportActionBar().getSubtitle()), 20000));
		return welcome;
	}

	/** A finger's tap on v: its down and up events. */
	static void tap(View v) {
		// Both events carry the same down time, and the up event comes 50 ms after the down. The
		// point (5, 5) lies inside any view larger than 5 pixels, and the meta state is 0.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Builds the next screen of class cls that the app started from the screen from. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// getNextStartedActivity removes each intent as it reads it, so any intents started
		// earlier for other classes are discarded. A later call will not see them again.
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
			if (next.getComponent().getClassName().equals(cls.getName())) {
				return Robolectric.buildActivity(cls, next).setup().get();
			}
		}
		// fail throws AssertionError, so the return below only satisfies the compiler.
		fail("no " + cls.getSimpleName() + " started");
		return null;
	}

	/** Waits up to ms of real time, the main looper held, for the app's background work to make done hold. */
	static void hold(BooleanSupplier done, long ms) throws InterruptedException {
		// Sleeps in real time and never runs the main looper, so callbacks that background work
		// posts to the main thread stay queued until the test runs the looper again. done is
		// polled about every 20 ms; with ms = 5000 that is at most about 250 polls. Reaching the
		// deadline is not an error, and the caller's next step decides the outcome.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	static MovieItem openedTitle(Activity from) {
		// This removes the intent from the queue. If the screen started nothing, next is null and
		// the next line throws NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getParcelableExtra("movie_title");
	}

	/** The AllTitles screen started from the screen from, once its feed has loaded. */
	static View allTitles(Activity from) throws Exception {
		AllTitlesActivity screen = follow(from, AllTitlesActivity.class);
		View root = screen.getSupportFragmentManager().findFragmentById(R.id.all_titles_container).getView();
		TextView result = (TextView) root.findViewById(R.id.searchResultView);
		// A hidden result view or a non-empty message both mean the feed has finished: either
		// titles are shown or a message such as "No items found." is shown.
		assertTrue(Host.runUntil(() -> result.getVisibility() == View.GONE || result.length() > 0, 20000));
		return root;
	}

	static String text(View root, int id) {
		// Throws ClassCastException if id is not a TextView, and NullPointerException if root has
		// no view with that id.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** What a list or grid shows, in order: each title's name, else each row's text. */
	static String shown(View list) {
		// An adapter with no items gives "". Items that are not MovieItem are appended through
		// their toString.
		Adapter adapter = ((AdapterView<?>) list).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			s.append(i > 0 ? ", " : "").append(item instanceof MovieItem ? ((MovieItem) item).getTitle() : item);
		}
		return s.toString();
	}

	static int row(ListView list, String label) {
		// Returns the label's position in the list, which callers pass straight to
		// performItemClick. It returns -1 if the label is absent, and it gives wrong positions if
		// any row's text contains ", ".
		return Arrays.asList(shown(list).split(", ")).indexOf(label);
	}

	/** The catalogue's rows, heading and titles, as a user reads them. */
	static String rows(View view) {
		// A TextView inside a TableRow is a row heading, and a GridView supplies that row's
		// titles. Other views are walked depth-first in child order, and leaves of any other kind
		// add nothing. For example, a heading "Space" followed by its grid yields "Space: Deep
		// Space Relay, Orbit of Ice\n".
		if (view instanceof TextView && view.getParent() instanceof TableRow) {
			return ((TextView) view).getText() + ": ";
		} else if (view instanceof GridView) {
			return shown(view) + "\n";
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			s.append(rows(((ViewGroup) view).getChildAt(i)));
		}
		return s.toString();
	}

	static View catalogue(MoreTitlesDetailActivity screen, String rows) throws Exception {
		View root = screen.getSupportFragmentManager().findFragmentById(R.id.more_titles_detail_container).getView();
		View table = root.findViewById(R.id.moreTitlesTableLayout);
		// The result of runUntil is ignored here. If the rows never match within 30000 ms, the
		// assertEquals below reports the difference.
		Host.runUntil(() -> rows.equals(rows(table)), 30000);
		assertEquals(rows, rows(table));
		Host.run(200); // the rows lay out
		return root;
	}

	static String imageUrl(View image) throws Exception {
		// Reads the URL that NetworkImageView holds in its field mUrl through reflection. If the
		// library has no such field, this throws NoSuchFieldException.
		Field url = NetworkImageView.class.getDeclaredField("mUrl");
		url.setAccessible(true);
		return (String) url.get(image);
	}

	@Test
	public void launcherOpensTheCatalogueOfNonEmptyCategories() throws Exception {
		MoreTitlesDetailActivity screen = follow(launch(), MoreTitlesDetailActivity.class);
		View root = catalogue(screen, ROWS);
		// Row 1 is Thrillers. Item position 1 is its second title, Cold Ledger.
		GridView thrillers = (GridView) root.findViewById(1);
		thrillers.performItemClick(thrillers.getChildAt(1), 1, 1);
		assertEquals("Cold Ledger", openedTitle(screen).getTitle());
		// a row of links to story lines opens the chosen one's titles
		GridView staffPicks = (GridView) root.findViewById(6);
		staffPicks.performItemClick(staffPicks.getChildAt(1), 1, 1);
		// In ROWS, Staff Picks lists Drama and Nature, so position 1 opens the titles of Nature.
		View nature = allTitles(screen);
		assertEquals("Nature", text(nature, R.id.main_header_title));
		assertEquals("Tides of the Fjord, Owls at Dusk", shown(nature.findViewById(R.id.gridview)));
		// the grid's own first selection is skipped; a title chosen then shows in the footer
		thrillers.setSelection(1);
		Host.run(100);
		assertEquals("Cold Ledger", text(root, R.id.main_footer_title));
		// the spotlight opens the first hit of the server's spotlight term (fjord, scope 2)
		tap(root.findViewById(R.id.spotlight_image));
		// peekNextStartedActivity waits without consuming the intent. openedTitle then removes it,
		// so the check below can only see a second start.
		assertTrue(Host.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000));
		assertEquals("Tides of the Fjord", openedTitle(screen).getTitle());
		assertFalse(Host.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 3000)); // once for the one tap
	}

	@Test
	public void aCategoryWithoutLeavesIsARowOnlyWhileItHasTitles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Loads the account before launch so that the watch-list call below has a cached user id.
		SelleVikHelper.loadAccountInfo(ApiConstants.defaultUserId, ApiConstants.getDeviceSerial(app), "2", app);
		// Title 103 is the one the catalogue then lists in the My Watchlist row as Night Signal.
		assertTrue(SelleVikHelper.addToWatchlist(ApiConstants.AccountSettings.getCachedUserId(), "103"));
		WelcomeListActivity welcome = launch();
		// Drops the intents that launch started, so the next intent is the one from the menu tap.
		shadowOf(welcome).clearNextStartedActivities();
		ListView menu = (ListView) welcome.findViewById(android.R.id.list);
		shadowOf(menu).performItemClick(row(menu, "Watch movies"));
		ActivityController<MoreTitlesDetailActivity> screen = Robolectric.buildActivity(MoreTitlesDetailActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		// With a title on the watch list, an eighth row appears after the ROWS lines, and its grid
		// has id 7.
		GridView watchlist = (GridView) catalogue(screen.get(), ROWS + "My Watchlist: Night Signal\n").findViewById(7);
		// a watch-list change reloads the row on return; a title tapped meanwhile still opens
		ApiConstants.pendingSyncFlag = true;
		// Resuming with the flag set starts the reload.
		screen.pause().resume();
		// Because the looper is held, the tap below lands after the reload has emptied the row but
		// before the new data arrives. getChildAt(0) is still the laid-out view of the old item.
		hold(() -> watchlist.getAdapter().getCount() == 0, 5000);
		watchlist.performItemClick(watchlist.getChildAt(0), 0, 0);
		assertEquals("Night Signal", openedTitle(screen.get()).getTitle());
	}

	@Test
	public void categoryListShowsTheChosenCategoryWhoseItemsOpenTheirScreens() throws Exception {
		CategoryRegistry.categories.clear(); // as in a new process
		MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
		ListView categories = (ListView) list.findViewById(android.R.id.list);
		// The category list fills from the network and is expected to hold six entries.
		assertTrue(Host.runUntil(() -> categories.getAdapter().getCount() == 6, 20000));
		assertEquals("New Releases, Family, Documentaries, Staff Picks, My Watchlist, My Rentals", shown(categories));
		assertNull(shadowOf(list).getNextStartedActivity());
		// Position 1 is Family.
		shadowOf(categories).performItemClick(1);
		MainDetailActivity detail = follow(list, MainDetailActivity.class);
		View root = detail.getSupportFragmentManager().findFragmentById(R.id.main_detail_container).getView();
		GridView grid = (GridView) root.findViewById(R.id.gridview);
		// Positions 0 and 1 are the subcategories, 2 is Browse all, 3 is Settings, 4 is Search
		// titles, and 5 to 8 are the four titles.
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 9, 20000));
		Host.run(100); // on a touchscreen out of touch mode the first item's selection opens it
		// Drops the intent from that automatic opening, so the next checks see only the taps
		// below.
		shadowOf(detail).clearNextStartedActivities();
		assertEquals("Family", text(root, R.id.main_header_title));
		assertEquals("Animation, Adventure, Browse all, Settings, Search titles, Paper Kites, Moss and the Lantern, "
				+ "The Long Trail North, Harbour Pirates", shown(grid));
		grid.performItemClick(grid.getChildAt(6), 6, 6);
		assertEquals("Moss and the Lantern", openedTitle(detail).getTitle());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// Browse all opens the catalogue at category_index 1, which is Family's position in the
		// category list.
		assertEquals(1, follow(detail, MoreTitlesDetailActivity.class).getIntent().getIntExtra("category_index", -1));
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertEquals(SettingsListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		// Search titles opens the platform search dialog; its search_view is looked up by its
		// framework id.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"))
				.isShown());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		View adventure = allTitles(detail);
		assertEquals("Adventure", text(adventure, R.id.main_header_title));
		assertEquals("The Long Trail North, Harbour Pirates", shown(adventure.findViewById(R.id.gridview)));
	}

	@Test
	public void reloadedCategoriesStillOpenATappedRowOrTitle() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SelleVikHelper.loadAccountInfo(ApiConstants.defaultUserId, ApiConstants.getDeviceSerial(app), "2", app);
		assertTrue(SelleVikHelper.addToWatchlist(ApiConstants.AccountSettings.getCachedUserId(), "103"));
		CategoryRegistry.categories.clear();
		MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
		// Waits until the registry holds the six categories this screen shows.
		assertTrue(Host.runUntil(() -> CategoryRegistry.categories.size() == 6, 20000));
		Robolectric.buildActivity(MainListActivity.class).create(); // another one reloads the rows this one shows
		// Another screen's reload empties the shared registry. With the looper held, the tap below
		// happens while the registry is empty, yet the row still starts its screen with the watch
		// list's item_id.
		hold(() -> CategoryRegistry.categories.isEmpty(), 5000);
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(4);
		Intent watchlist = shadowOf(list).getNextStartedActivity();
		assertEquals("-2", watchlist.getStringExtra("item_id"));
		ActivityController<MainDetailActivity> detail = Robolectric.buildActivity(MainDetailActivity.class, watchlist).setup();
		GridView grid = (GridView) detail.get().findViewById(R.id.gridview);
		// The watch list holds only the one title added above.
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 1, 20000));
		// a watch-list change reloads the titles on return; a title tapped meanwhile still opens
		ApiConstants.pendingSyncFlag = true;
		detail.pause().resume();
		hold(() -> grid.getAdapter().getCount() == 0, 5000);
		// Drops any intent started while loading, so openedTitle reads the tap's intent.
		shadowOf(detail.get()).clearNextStartedActivities();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("Night Signal", openedTitle(detail.get()).getTitle());
		// Android brings the screen back in a new process, before the categories have loaded
		Host.run(500);
		CategoryRegistry.categoryMap.clear();
		// With an empty categoryMap, the rebuilt detail screen must stay open instead of
		// finishing.
		assertFalse(Robolectric.buildActivity(MainDetailActivity.class, watchlist).setup().get().isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheChosenCategoryShowsBesideTheList() throws Exception {
		CategoryRegistry.categories.clear();
		MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
		ListView categories = (ListView) list.findViewById(android.R.id.list);
		// Under the large qualifier, the detail pane sits in the list activity's own layout.
		View pane = list.findViewById(R.id.main_detail_container);
		// The first category fills the pane without any tap.
		assertTrue(Host.runUntil(() -> text(pane, R.id.main_header_title).equals("New Releases"), 20000));
		// Position 2 is Documentaries.
		shadowOf(categories).performItemClick(2);
		assertTrue(Host.runUntil(() -> shown(pane.findViewById(R.id.gridview)).equals(
				"Nature, Space, Tides of the Fjord, Owls at Dusk, Deep Space Relay, Orbit of Ice"), 20000));
		assertEquals("Documentaries", text(pane, R.id.main_header_title));
		// Drains every started intent and asserts none is a separate detail screen, since the pane
		// shows the category instead.
		for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null;) {
			assertNotEquals(MainDetailActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void searchViewAndSearchRequestOpenTheTitlesMatchingTheQuery() throws Exception {
		WelcomeListActivity welcome = launch();
		// Waits up to 5000 ms for the options menu to exist before reading the search item's
		// action view.
		assertTrue(Host.runUntil(() -> shadowOf(welcome).getOptionsMenu() != null, 5000));
		android.support.v7.widget.SearchView menuSearch = (android.support.v7.widget.SearchView) MenuItemCompat
				.getActionView(shadowOf(welcome).getOptionsMenu().findItem(R.id.menu_search));
		// a typed search (scope 1) matches every word in titles, synopses and credits: an actor here
		menuSearch.setQuery("Nora Vik", true);
		// Submitting the query (the second argument true) starts SearchableActivity, which follow
		// builds before allTitles waits for its results.
		View found = allTitles(follow(welcome, SearchableActivity.class));
		assertEquals("Results for \"Nora Vik\"", text(found, R.id.main_header_title));
		GridView grid = (GridView) found.findViewById(R.id.gridview);
		assertEquals("Paper Kites, Moss and the Lantern", shown(grid));
		// Waits up to 5000 ms for the footer to show the first title.
		assertTrue(Host.runUntil(() -> text(found, R.id.main_footer_title).equals("Paper Kites"), 5000));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The grid's context is the activity that shows it, and that activity records the start of
		// the detail screen.
		assertEquals("Moss and the Lantern", openedTitle((Activity) found.getContext()).getTitle());

		// This path opens the framework search dialog, so its view is an android.widget.SearchView
		// rather than the support one.
		welcome.onSearchRequested();
		android.widget.SearchView dialogSearch = (android.widget.SearchView) ShadowDialog.getLatestDialog()
				.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
		dialogSearch.setQuery("zebra", true);
		View none = allTitles(follow(welcome, SearchableActivity.class));
		// A query with no hits shows the message and leaves the grid's adapter empty.
		assertEquals("No items found.", text(none, R.id.searchResultView));
		assertEquals("", shown(none.findViewById(R.id.gridview)));
	}

	@Test
	public void tagMenuListsTheTagsAndATagItsTitles() throws Exception {
		WelcomeListActivity welcome = launch();
		shadowOf(welcome).clickMenuItem(R.id.menu_tag_search);
		TagsActivity tags = follow(welcome, TagsActivity.class);
		// Clears the intent from the options-menu click, so the next check sees only the popup
		// item's start.
		shadowOf(welcome).clearNextStartedActivities();
		welcome.onMenuItemClick(shadowOf(welcome).getOptionsMenu().findItem(R.id.menu_tag_search)); // a popup menu's item
		assertEquals(TagsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) tags.findViewById(R.id.tagList);
		// The tag list fills from the network and is expected to hold three tags.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 3, 20000));
		assertEquals("Award winners, Feel good, Based on a true story", shown(list));
		// Position 1 is Feel good. The results header then shows it as the lowercase query "feel
		// good".
		shadowOf(list).performItemClick(1);
		View found = allTitles(tags);
		assertEquals("Results for \"feel good\"", text(found, R.id.main_header_title));
		assertEquals("Paper Kites, Moss and the Lantern, Harbour Pirates", shown(found.findViewById(R.id.gridview)));
	}

	@Test
	public void channelsRowListsTheChannelsAndAChannelItsTitlesUnderItsBanner() throws Exception {
		WelcomeListActivity welcome = launch();
		ListView menu = (ListView) welcome.findViewById(android.R.id.list);
		shadowOf(menu).performItemClick(row(menu, "Channels"));
		ChannelsActivity channels = follow(welcome, ChannelsActivity.class);
		ListView list = (ListView) channels.findViewById(R.id.channelList);
		// Waits until at least two rows are laid out. The loop below builds every row through
		// getView with no view to reuse, so rows that are not on screen are checked too.
		assertTrue(Host.runUntil(() -> list.getChildCount() >= 2, 20000));
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertTrue(imageUrl(row.findViewById(R.id.channelImage)).endsWith("/img/channel.png"));
			shown.append(text(row, R.id.channelName)).append(" - ").append(text(row, R.id.channelDescription)).append('\n');
		}
		assertEquals("Nordic Noir - Dark crime stories from the north\nKids Club - Animation and adventures for the family\n"
				+ "Planet Earth - Nature and space documentaries\n", shown.toString());
		// The second row is Kids Club, and its goToChannel button opens that channel's titles.
		list.getChildAt(1).findViewById(R.id.goToChannel).performClick();
		View found = allTitles(channels);
		// The channel's banner is shown above the titles only in this channel view of the screen.
		assertEquals(View.VISIBLE, found.findViewById(R.id.channelBanner).getVisibility());
		assertTrue(imageUrl(found.findViewById(R.id.channelBanner)).endsWith("/img/channel.png"));
		assertEquals("Paper Kites, Moss and the Lantern, The Long Trail North, Harbour Pirates",
				shown(found.findViewById(R.id.gridview)));
	}
}

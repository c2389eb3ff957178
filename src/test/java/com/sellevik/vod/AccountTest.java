/*
 * Robolectric tests that drive the app's screens from launch intents and check what appears: list
 * rows, dialog title and message pairs, shared-preference values and the intents each click
 * starts. Asynchronous work is awaited with Host.runUntil on a condition with a 20000 limit, and
 * its result is asserted so a condition never met fails the test. Signing in and unlinking end the
 * process, so okEndsTheProcess turns System.exit into an exception and restartIntent reads back
 * the launch the app scheduled, which the test then starts as the next process would.
 */
package com.sellevik.vod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.Map;
import java.util.stream.Collectors;

/** Settings (J18), sign-in (J19), web pages (J20), deep links (J21) and the options menu (J24). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String PKG = "com.sellevik.vod";

	@Before
	public void boot() throws Exception {
		Host.boot();
		ApiConstants.deepLinkHandled = false; // a new process: no deep link handled yet
	}

	// ---- J19 sign in and link the device

	@Test
	public void signInFromTheWelcomeRowLinksTheDeviceAndRestarts() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		assertFalse(rows(welcome).contains("Settings"));
		// The welcome row starts the sign-in screen; clickRow returns the intent that this click
		// started.
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, clickRow(welcome, "Link your device")).setup().get();
		String serial = ApiConstants.getDeviceSerial(signIn);
		// submit types both fields, presses sign in and waits for the next alert; null lets any
		// showing alert count.
		AlertDialog linked = submit(signIn, "alice", "secret1", null);
		assertEquals("Device linked / This device is now linked to your account. The app will restart.", text(linked));
		Map<String, ?> prefs = prefs(signIn);
		// A successful link stores the account's user id, a registration code and this device's
		// serial in the app's shared preferences.
		assertEquals("42", prefs.get("UserId"));
		assertTrue(((String) prefs.get("RegistrationCode")).startsWith("RC42-"));
		assertEquals(serial, prefs.get("DeviceSerialNumber"));
		// OK ends the process; starting the welcome screen from the scheduled restart intent plays
		// the next process, whose rows now include Settings.
		okEndsTheProcess(linked);
		WelcomeListActivity again = launch(restartIntent(signIn), "Settings");
		assertEquals("Watch movies|Channels|Downloaded movies|Settings|Buy in the app|Buy on the website|FAQ|Contact support|", rows(again));
		assertEquals(ApiConstants.faqUrl, clickRow(again, "FAQ").getStringExtra("url_string"));
	}

	@Test
	public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, menu(welcome, R.id.menu_login)).setup().get();
		// A user name of only a space is refused as missing, like an empty one.
		AlertDialog d = submit(signIn, " ", "secret2", null);
		assertEquals("User name missing / " + signIn.getString(R.string.enter_sellevik_user_name), text(d));
		// Passing the last alert makes awaitDialog wait for a newer one, so each step checks its
		// own answer.
		d = submit(signIn, "bob", "  ", d);
		assertEquals("Password missing / " + signIn.getString(R.string.enter_sellevik_password), text(d));
		// This password is refused here, while the same user name with the second password signs
		// in elsewhere in this class.
		d = submit(signIn, "bob", "secret1", d);
		assertEquals("Sign in failed / The user name or password is incorrect.", text(d));
		assertNull(prefs(signIn).get("RegistrationCode"));
		assertNotEquals("43", prefs(signIn).get("UserId")); // still the device's anonymous user
	}

	// ---- J18 settings

	@Test
	public void settingsShowTheAccountAndUnlinkClearsTheUser() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, menu(welcome, R.id.menu_login)).setup().get();
		// Signing in with the accepted password ends the process; Settings is then opened from the
		// restarted welcome screen.
		okEndsTheProcess(submit(signIn, "bob", "secret2", null));
		WelcomeListActivity again = launch(restartIntent(signIn), "Settings");
		SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class, clickRow(again, "Settings")).setup().get();
		// J24 on this screen: a linked account gets Settings but neither sign-in nor sign-up
		Menu menu = shadowOf(settings).getOptionsMenu();
		// The options menu is refreshed asynchronously, so the test waits for sign-in to hide
		// before checking the other items.
		assertTrue(Host.runUntil(() -> !menu.findItem(R.id.menu_login).isVisible(), 20000));
		assertFalse(menu.findItem(R.id.menu_sign_up).isVisible());
		assertTrue(menu.findItem(R.id.menu_settings).isVisible());
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		assertEquals("User name|Available credits|Subscription status|Unlink this device|", rows(settings));
		String[] shown = {"User name / You are signed in as bob.", "Available credits / You have 0.0 credits.",
				"No subscription / You have no active subscription.", "Unlink device / Unlink this device from your account?"};
		AlertDialog d = null;
		// Rows 0 to 3 are clicked in turn; passing the previous alert makes each click wait for
		// its own dialog, and the one left open at the end is the unlink confirmation.
		for (int i = 0; i < 4; i++) {
			list.performItemClick(null, i, i);
			d = awaitDialog(d);
			assertEquals(shown[i], text(d));
		}
		// Confirming runs the unlink, which answers with its own alert.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d = awaitDialog(d);
		assertEquals("Device unlinked / This device is no longer linked to your account. The app will restart.", text(d));
		okEndsTheProcess(d);
		// Unlinking removes the stored user id, and after the restart the welcome rows offer
		// linking again.
		assertNull(prefs(settings).get("UserId"));
		WelcomeListActivity after = launch(restartIntent(settings), "Sign up");
		assertTrue(rows(after).contains("Link your device|"));
		assertFalse(rows(after).contains("Settings"));
	}

	@Test
	public void settingsRowsAndSubscriptionTextFollowTheAccount() throws Exception {
		launch(launcher(), "Sign up");
		// Settings is started directly, without an intent from the welcome screen.
		SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
		Menu menu = shadowOf(settings).getOptionsMenu();
		assertTrue(Host.runUntil(() -> !menu.findItem(R.id.menu_settings).isVisible(), 20000)); // account reloaded
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		assertEquals("User name|Available credits|Subscription status|", rows(list)); // an unlinked device: no unlink
		// The subscription text is read from AccountSettings when row 2 is clicked, so setting it
		// here changes the next dialog.
		AccountSettings.setPortalEnabled(true);
		AccountSettings.setSubscriptionExpireDate("2031-05-17 12:00:00");
		list.performItemClick(null, 2, 2);
		AlertDialog d = awaitDialog(null);
		// The dialog shows only the day of the stored expiry, without its time.
		assertEquals("Subscription active / Your subscription is active until 2031-05-17.", text(d));
		// With the portal off the text follows the subscription status instead; the test expects
		// the inactive text for status 100.
		AccountSettings.setPortalEnabled(false);
		AccountSettings.setSubscriptionStatus(100);
		list.performItemClick(null, 2, 2);
		assertEquals("Subscription inactive / Your subscription has ended. Renew it to keep watching.", text(awaitDialog(d)));
	}

	@Test
	public void aScreenTurnedWhileSignInUnlinkOrCreditsRunsAnswersOnlyOnTheNewScreen() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		// The ActivityController is kept so that the screen can be recreated, as turning the
		// device does.
		ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, menu(welcome, R.id.menu_login)).setup();
		((TextView) signIn.get().findViewById(R.id.username)).setText("bob");
		((TextView) signIn.get().findViewById(R.id.password)).setText("secret1");
		signIn.get().findViewById(R.id.sign_in_button).performClick();
		signIn.recreate(); // turned while the sign-in runs
		// The second sign-in, made on the new screen, is the one whose answer shows; the first
		// sign-in's answer never shows, as the last assertion checks.
		okEndsTheProcess(submit(signIn.get(), "bob", "secret2", null));
		ActivityController<SettingsListActivity> settings = Robolectric.buildActivity(SettingsListActivity.class,
				clickRow(launch(restartIntent(signIn.get()), "Settings"), "Settings")).setup();
		((ListView) settings.get().findViewById(android.R.id.list)).performItemClick(null, 3, 3);
		// Row 3 opens the unlink confirmation, kept as the alert that the later wait must get
		// past.
		AlertDialog confirm = awaitDialog(null);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the button's click starts the unlink
		settings.recreate(); // turned while the unlink runs
		((ListView) settings.get().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		settings.recreate(); // and while the credits request runs
		((ListView) settings.get().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// Waits for any alert newer than the confirmation; the credits dialog of the last click is
		// the one that shows.
		assertEquals("Available credits / You have 0.0 credits.", text(awaitDialog(confirm)));
		// All non-progress alerts shown in this test, in order: the link result, the unlink
		// confirmation and one credits answer; the unlink result and the credits answer of the
		// recreated screen never appear.
		assertEquals("Device linked|Unlink device|Available credits|", ShadowDialog.getShownDialogs().stream()
				.filter(x -> !(x instanceof ProgressDialog)).map(x -> shadowOf((AlertDialog) x).getTitle() + "|").collect(Collectors.joining()));
	}

	// ---- J20 web pages

	@Test
	public void signUpPageLoadsItsUrlAndItsSuccessShowsTheDialog() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		// The website purchase row opens the browser screen on the cart address.
		assertEquals(ApiConstants.cartUrl, clickRow(welcome, "Buy on the website").getStringExtra("url_string"));
		WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, clickRow(welcome, "Sign up")).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webView);
		TextView url = (TextView) web.findViewById(R.id.url_field);
		assertEquals(ApiConstants.registerUrl, shadowOf(page).getLastLoadedUrl());
		assertEquals(ApiConstants.registerUrl, url.getText().toString());
		shadowOf(page).performSuccessfulPageLoadClientCallbacks(); // the page now calls back as it loads
		// Navigating to this address is expected to raise the success dialog and to be written
		// into the URL field.
		String done = "https://shop.examplevod.example/welcome.php?Registration_From_In_App_Success=1";
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, done); // the page links to the success address
		AlertDialog d = awaitDialog(null);
		assertEquals("Success / Your account has been created. Sign in to link this device.", text(d));
		assertEquals(done, url.getText().toString());
		// OK finishes the browser screen; the main looper is idled first so that queued work runs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing());
		// offline the screen has no page: left and come back, Back leaves it
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<WebBrowserActivity> offline = Robolectric.buildActivity(WebBrowserActivity.class, clickRow(welcome, "Sign up")).setup();
		offline.pause().resume();
		PlaybackTest.key(offline.get(), KeyEvent.KEYCODE_BACK);
		assertTrue(offline.get().isFinishing());
	}

	// ---- J21 deep links

	@Test
	public void deepLinksOpenTheMovieAndTheChannels() throws Exception {
		// A view intent carrying a movie link is sent to the welcome screen, as opening the link
		// would.
		WelcomeListActivity welcome = Robolectric.buildActivity(WelcomeListActivity.class,
				view("https://moviesite.example/movie/river-of-stars", WelcomeListActivity.class)).setup().get();
		awaitDeepLink();
		assertTrue(welcome.isFinishing());
		// The welcome screen starts two screens, the movie's and the catalogue, in no fixed order,
		// so they are swapped when the first is not the movie screen.
		Intent detail = shadowOf(welcome).getNextStartedActivity(), other = shadowOf(welcome).getNextStartedActivity();
		if (!detail.getComponent().getClassName().equals(MovieDetailActivity.class.getName())) { Intent t = detail; detail = other; other = t; }
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName()); // the link's screen, besides
		assertEquals(MoreTitlesDetailActivity.class.getName(), other.getComponent().getClassName()); // the start's catalogue
		// The movie screen, built from the started intent, shows the linked title's name.
		MovieDetailActivity movie = Robolectric.buildActivity(MovieDetailActivity.class, detail).setup().get();
		assertEquals("River of Stars", ((TextView) movie.findViewById(R.id.movie_title)).getText().toString());

		// Cleared again because a second link is otherwise ignored, as the next test shows.
		ApiConstants.deepLinkHandled = false;
		MoreTitlesDetailActivity more = Robolectric.buildActivity(MoreTitlesDetailActivity.class,
				view("https://moviestream.example/channels", MoreTitlesDetailActivity.class)).setup().get();
		awaitDeepLink();
		assertTrue(more.isFinishing());
		// A channels link opens the channels screen and finishes the screen that received it.
		assertEquals(ChannelsActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deepLinkScreenIsTheOneTheServerNames() throws Exception {
		// Each case pairs a path with the screen expected to start, or null when none should: the
		// bare root and an unknown path open nothing.
		String[][] cases = {{"/browse", "MoreTitlesDetailActivity"}, {"/search/space/", "AllTitlesActivity"}, {"/", null}, {"/no/such/page", null}};
		for (String[] c : cases) {
			ApiConstants.deepLinkHandled = false;
			MoreTitlesDetailActivity more = Robolectric.buildActivity(MoreTitlesDetailActivity.class,
					view("https://moviestream.example" + c[0], MoreTitlesDetailActivity.class)).setup().get();
			awaitDeepLink();
			Intent next = shadowOf(more).getNextStartedActivity();
			// The path is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1] == null ? null : PKG + "." + c[1], next == null ? null : next.getComponent().getClassName());
			// The receiving screen finishes exactly when a target screen was started.
			assertEquals(c[0], c[1] != null, more.isFinishing());
			// Only the search case carries a feed: the category title is the capitalised search
			// word and the feed ends with the search scope and text.
			if (next != null && next.hasExtra("all_titles_feed")) {
				assertEquals("Space", next.getStringExtra("all_sub_category_title"));
				assertTrue(next.getStringExtra("all_titles_feed").endsWith("&searchscope=1&searchtext=space"));
			}
		}
		// one deep link at a time: a second one is ignored until the welcome screen is left
		MoreTitlesDetailActivity more = Robolectric.buildActivity(MoreTitlesDetailActivity.class,
				view("https://moviestream.example/channels", MoreTitlesDetailActivity.class)).setup().get();
		// Nothing is expected to happen, so the test calls Host.run(300) instead of waiting on a
		// condition, then checks that no screen started and no dialog shows.
		Host.run(300);
		assertNull(shadowOf(more).getNextStartedActivity());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	// ---- J24 options menu

	@Test
	public void optionsMenuFollowsTheAccountAndOpensEachScreen() throws Exception {
		WelcomeListActivity welcome = launch(launcher(), "Sign up");
		Menu menu = shadowOf(welcome).getOptionsMenu();
		assertFalse(menu.findItem(R.id.menu_settings).isVisible());
		assertTrue(menu.findItem(R.id.menu_login).isVisible());
		assertTrue(menu.findItem(R.id.menu_sign_up).isVisible());
		// Each entry is the menu item, the screen it should start and the url_string extra
		// expected, null for screens that are not web pages.
		Object[][] items = {{R.id.menu_home, WelcomeListActivity.class, null}, {R.id.menu_buy, BuyingOptionsActivity.class, null},
				{R.id.menu_buy_2, BuyingOptionsActivity.class, null}, {R.id.menu_featured_channels, ChannelsActivity.class, null},
				{R.id.menu_tag_search, TagsActivity.class, null}, {R.id.menu_downloaded_movies, DownloadedMoviesActivity.class, null},
				{R.id.menu_login, SignInActivity.class, null}, {R.id.menu_settings, SettingsListActivity.class, null},
				{R.id.menu_sign_up, WebBrowserActivity.class, ApiConstants.registerUrl},
				{R.id.menu_faq, WebBrowserActivity.class, ApiConstants.faqUrl},
				{R.id.menu_contact_support, WebBrowserActivity.class, ApiConstants.supportTicketUrl}};
		for (Object[] item : items) {
			// Hidden items such as Settings are clicked too, and each is still expected to start
			// its screen.
			Intent next = menu(welcome, (Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
			assertEquals(item[2], next.getStringExtra("url_string"));
		}
	}

	// ---- helpers

	static Intent launcher() {
		// The intent the home-screen launcher sends, aimed at the welcome screen.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, WelcomeListActivity.class.getName());
	}

	static Intent view(String url, Class<?> to) {
		// A view intent for the URL, delivered to the given screen as if the link were opened.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(PKG, to.getName());
	}

	/** Starts the welcome screen with the intent and waits for its rows to hold the row and for the options menu's account refresh. */
	static WelcomeListActivity launch(Intent intent, String row) throws Exception {
		WelcomeListActivity welcome = Robolectric.buildActivity(WelcomeListActivity.class, intent).setup().get();
		Menu menu = shadowOf(welcome).getOptionsMenu();
		// Settings and sign-in both visible counts as a menu not yet refreshed for the account, so
		// the wait also needs at most one of them shown; the row is matched with its trailing bar
		// so that a longer row starting with the same words does not count.
		assertTrue(Host.runUntil(() -> rows(welcome).contains(row + "|")
				&& !(menu.findItem(R.id.menu_settings).isVisible() && menu.findItem(R.id.menu_login).isVisible()), 20000));
		Host.run(300); // the purchase-menu refresh builds the rows once more
		return welcome;
	}

	static String rows(Activity a) {
		return rows((ListView) a.findViewById(android.R.id.list));
	}

	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Each item's toString is followed by a bar: rows A and B give A|B|, and an empty list
		// gives an empty string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append('|');
		return sb.toString();
	}

	static Intent menu(Activity a, int item) {
		// The queue of started intents is cleared first, so the result is the intent this click
		// started, or null if it started none.
		shadowOf(a).clearNextStartedActivities();
		shadowOf(a).clickMenuItem(item);
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent clickRow(WelcomeListActivity welcome, String row) {
		ListView list = (ListView) welcome.findViewById(android.R.id.list);
		// The row's index is the number of bars before its first match: for A|B|C| and row C the
		// prefix A|B| splits into three parts, giving 2; a row that is not listed makes indexOf
		// return -1 and substring throw.
		int pos = rows(list).substring(0, rows(list).indexOf(row + "|")).split("\\|", -1).length - 1;
		shadowOf(welcome).clearNextStartedActivities();
		list.performItemClick(null, pos, pos);
		return shadowOf(welcome).getNextStartedActivity();
	}

	static AlertDialog submit(SignInActivity signIn, String user, String password, AlertDialog previous) throws Exception {
		((TextView) signIn.findViewById(R.id.username)).setText(user);
		((TextView) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.sign_in_button).performClick();
		return awaitDialog(previous);
	}

	/** Waits for a new alert (not a progress dialog) to show. */
	static AlertDialog awaitDialog(AlertDialog previous) throws Exception {
		assertTrue(Host.runUntil(() -> {
			// Progress dialogs are AlertDialogs too, so they are excluded, and so is the previous
			// alert, so that an earlier one still open does not match.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != previous && !(d instanceof ProgressDialog) && d.isShowing();
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(AlertDialog d) {
		// Title and message joined as Title / Message, the form that every dialog assertion here
		// uses.
		return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
	}

	/** Waits until the deep-link task (and the start's own loading) has dismissed its progress dialog. */
	static void awaitDeepLink() throws Exception {
		assertTrue(Host.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 20000));
	}

	static Map<String, ?> prefs(Context context) {
		// Every value in the app's preferences file, read afresh on each call.
		return context.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE).getAll();
	}

	/** Clicks OK on the dialog, whose handler schedules the restart and ends the process with System.exit(0). */
	static void okEndsTheProcess(AlertDialog d) {
		// This manager permits everything except exit, which it turns into a SecurityException
		// carrying the status, so the click's System.exit(0) unwinds to the catch instead of
		// ending the test run.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkPermission(Permission p, Object context) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if no exit happened; fail throws an AssertionError, which is not a
			// SecurityException, so it passes the catch.
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in every case so that later tests run without the manager.
			System.setSecurityManager(null);
		}
	}

	/** The launch the app scheduled before it ended: the restart. */
	static Intent restartIntent(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The next alarm scheduled with the alarm manager holds a PendingIntent; its saved intent
		// is the relaunch, which must target the welcome screen.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(WelcomeListActivity.class.getName(), restart.getComponent().getClassName());
		return restart;
	}
}

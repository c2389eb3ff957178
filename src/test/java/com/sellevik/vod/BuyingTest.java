/*
 * Drives the buying screens under Robolectric: each test boots Host, opens WelcomeListActivity
 * through BrowseTest.launch, then builds BuyingOptionsActivity or BuyListActivityGoogle from the
 * intents the app started and taps their buttons. Store behaviour comes from PlayBillingStandIn,
 * told before a tap whether to answer paid and which price to show. buy() hands the recorded store
 * result back to onActivityResult. Assertions read the latest alert, the server balance through
 * SelleVikHelper and the store's owned list. PlayBillingStandIn is reset before and after each
 * test and ShadowDialog before, so alerts and owned items do not leak from one test into the next.
 */
package com.sellevik.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingStandIn;
import com.sellevik.vod.host.Host;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;
import com.sellevik.vod.utility.MovieItem;
import com.sellevik.vod.utility.Product;
import com.sellevik.vod.utility.ProductCatalog;
import com.sellevik.vod.utility.SelleVikHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J22 buying options and J23 Google Play purchases, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

	@Before
	public void boot() throws Exception {
		Host.boot();
		PlayBillingStandIn.reset();
		// alert() scans ShadowDialog's shown list from its end, so dialogs left from an earlier
		// test would otherwise be read as this test's.
		ShadowDialog.reset();
	}

	@After
	public void leaveTheStoreUnpaid() {
		// Reset also after each test; a paid item left owned would make the next launch show a
		// pending-purchase prompt.
		PlayBillingStandIn.reset(); // nothing owned is left for a later test's pending-purchase prompt
	}

	@Test
	public void buyingOptionsFromTheMenuAndFromTheDetailScreenOfAnUnlinkedDevice() throws Exception {
		WelcomeListActivity welcome = BrowseTest.launch();
		shadowOf(welcome).clickMenuItem(R.id.menu_buy);
		// clickMenuItem only records the intent; the test builds the activity from it to go on.
		BuyingOptionsActivity options = Robolectric.buildActivity(BuyingOptionsActivity.class,
				started(welcome, BuyingOptionsActivity.class)).setup().get();
		// texts() skips anything not VISIBLE, so on this path the description text is not among
		// the shown texts.
		assertEquals("[Buy with Google Play, Buy online]", texts(options.findViewById(R.id.buying_options_container)).toString());
		button(options, "Buy with Google Play").performClick();
		// The Google Play option opens the list in buying mode, the same extra googlePlay(false)
		// builds.
		assertEquals(false, started(options, BuyListActivityGoogle.class).getExtras().get("RestoreOperation"));
		button(options, "Buy online").performClick();
		assertEquals(ApiConstants.cartUrl, started(options, WebBrowserActivity.class).getStringExtra("url_string"));

		// A free title's watch-list button on an unlinked device leads here with a description.
		assertEquals(false, AccountSettings.getLinkedDevice());
		// The title is fetched through the app's own query so the detail screen gets the MovieItem
		// the catalogue would pass.
		MovieItem kites = SelleVikHelper.fetchMovieItems(welcome, welcome.getResources(), "action=GetMovies&movieid=105",
				ApiConstants.movieType, ApiConstants.allTitlesType, AccountSettings.getCachedUserId()).get(0);
		MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class,
				new Intent(welcome, MovieDetailActivity.class).putExtra("movie_title", kites)).setup().get();
		detail.findViewById(R.id.watch_list_button).performClick();
		options = Robolectric.buildActivity(BuyingOptionsActivity.class, started(detail, BuyingOptionsActivity.class)).setup().get();
		// Joined into one string because the first entry is a resource text the test reads rather
		// than spells out.
		assertEquals(options.getString(R.string.watch_list_info_message) + ", Buy with Google Play, Buy online",
				String.join(", ", texts(options.findViewById(R.id.buying_options_container))));
	}

	@Test
	public void googlePlayListShowsTheServersProductsWithStorePricesAndABuyEndsCancelled() throws Exception {
		// Set before launch so the price is in place when the list asks the store for prices.
		PlayBillingStandIn.setPrice("credits_10", "NOK 25,00");
		WelcomeListActivity welcome = BrowseTest.launch();
		shadowOf(welcome).clickMenuItem(R.id.menu_buy);
		BuyingOptionsActivity options = Robolectric.buildActivity(BuyingOptionsActivity.class,
				started(welcome, BuyingOptionsActivity.class)).setup().get();
		button(options, "Buy with Google Play").performClick();
		BuyListActivityGoogle buy = buyList(started(options, BuyListActivityGoogle.class));
		// rows() gives the heading, then each of the 7 adapter rows' visible texts; section rows
		// such as Subscriptions carry one text, product rows three and the answers row two.
		assertEquals("[Buy in the app, Subscriptions, Monthly subscription, $4.99, Buy, What do I get?, Answers, Day passes,"
				+ " 1 Day Pass, $1.99, Buy, Credits, 10 credits, NOK 25,00, Buy]", rows(buy).toString());
		assertEquals(View.GONE, buy.findViewById(R.id.loginRequired).getVisibility());

		// row() returns the buyNow button of any row, so for the answers row this is its Answers
		// button.
		row(buy, "What do I get?").performClick();
		assertEquals("Questions and answers: A subscription or a day pass unlocks every title for its period."
				+ " Credits rent or buy single titles.", dialog());

		// answerPaid has not been set since the reset, so the store result comes back as a cancel.
		buy(buy, "10 credits");
		assertEquals("Purchase cancelled: The purchase was cancelled. You have not been charged.", dialog());
		// Paid, but the signature does not verify: the purchase fails and nothing reaches the server.
		PlayBillingStandIn.answerPaid(true);
		// The edit rewrites the purchase data after the store produced it, so it no longer matches
		// its signature.
		buy(buy, "10 credits", data -> data.putExtra("INAPP_PURCHASE_DATA",
				data.getStringExtra("INAPP_PURCHASE_DATA").replace("credits_10", "credits_99")));
		assertEquals("Error: Something went wrong. Please try again.", dialog());
		// No purchaseDialog was created and the balance stays 0: the failed check stops before
		// anything is saved.
		assertNull(buy.purchaseDialog);
		assertEquals(0f, SelleVikHelper.getUserBalance(AccountSettings.getCachedUserId()), 0f);
	}

	@Test
	public void paidPurchasesAreSavedLinkTheDeviceAndOnlyCreditsAndDayPassesAreConsumed() throws Exception {
		BrowseTest.launch();
		String user = AccountSettings.getCachedUserId();
		BuyListActivityGoogle buy = buyList(googlePlay(false));
		PlayBillingStandIn.answerPaid(true);

		buy(buy, "10 credits");
		// The result alert comes later than buy()'s short run, so the test waits for it.
		assertTrue(Host.runUntil(() -> dialog().startsWith("Device linked"), 20000));
		assertEquals("Device linked: 10 added to account " + user + ".", dialog());
		assertEquals(10f, SelleVikHelper.getUserBalance(user), 0f);
		// Consumption may finish after the alert, hence a second wait.
		assertTrue(Host.runUntil(() -> owned("inapp").isEmpty(), 20000));

		buy(buy, "Monthly subscription");
		assertTrue(Host.runUntil(() -> dialog().contains("subscription is now active and this device is linked"), 20000));
		buy(buy, "1 Day Pass");
		assertTrue(Host.runUntil(() -> dialog().contains("1-day pass is now active and this device is linked"), 20000));
		assertTrue(Host.runUntil(() -> owned("inapp").isEmpty(), 20000));
		assertEquals("[sub_monthly]", owned("subs").toString());

		// The owned subscription can't be bought again: a failure other than a cancel.
		buy(buy, "Monthly subscription");
		assertEquals("Error: Something went wrong. Please try again.", dialog());

		// Linked now: an owned subscription is already fulfilled (20: no dialog, not consumed) and
		// shuts the subscription buy; on restore the server applies it again.
		BrowseTest.launch();
		// Relaunching re-reads the account, which now reports the device as linked.
		assertTrue(AccountSettings.getLinkedDevice());
		// Cleared so dialog() sees only alerts raised by the list opened next.
		ShadowDialog.reset();
		BuyListActivityGoogle again = buyList(googlePlay(false));
		// The list checks owned purchases under its progress dialog; once it closes, the empty
		// dialog() shows that check raised no alert.
		assertTrue(Host.runUntil(() -> !again.purchaseDialog.isShowing(), 20000));
		assertEquals("", dialog());
		// With a subscription owned, its buy button gives a restore prompt instead of going to the
		// store.
		row(again, "Monthly subscription").performClick();
		assertTrue(dialog().startsWith("Restore purchases: You already have a subscription bought through Google Play."));
		// Restore mode sends the owned subscription to the server again; it stays owned in the
		// store.
		buyList(googlePlay(true));
		assertTrue(Host.runUntil(() -> dialog().equals("Message: Your purchases have been restored."), 20000));
		assertEquals("[sub_monthly]", owned("subs").toString());
	}

	@Test
	public void creditsOnALinkedDeviceAreAddedOnceAndConsumedWhenTheServerHasThemAlready() throws Exception {
		BrowseTest.launch();
		String user = AccountSettings.getCachedUserId();
		PlayBillingStandIn.answerPaid(true);
		// The day pass is bought only to get the device linked.
		buy(buyList(googlePlay(false)), "1 Day Pass");
		assertTrue(Host.runUntil(() -> dialog().startsWith("Device linked"), 20000));
		BrowseTest.launch();
		assertTrue(AccountSettings.getLinkedDevice());

		BuyListActivityGoogle buy = buyList(googlePlay(false));
		buy(buy, "10 credits");
		assertTrue(Host.runUntil(() -> dialog().startsWith("Success"), 20000));
		assertEquals("Success: 10 added to account " + user + ".", dialog());
		ok();
		// Confirming the Success alert finishes the list screen.
		assertTrue(buy.isFinishing());
		assertEquals(10f, SelleVikHelper.getUserBalance(user), 0f);

		// Bought and saved by an earlier run that stopped before consuming: the server answers 30.
		String json = paidInStore("credits_10");
		// Saved as an earlier run would have: 10 + 10 = 20 on the server, while the store item is
		// left unconsumed.
		SelleVikHelper.saveInAppPurchasedCredits(user, "10", "credits_10", json,
				new JSONObject(json).getString("purchaseToken"), ApiConstants.getDeviceSerial(buy), "false");
		assertEquals(20f, SelleVikHelper.getUserBalance(user), 0f);
		ShadowDialog.reset();
		// The list finds the owned credits_10 the server already has: it is consumed with no
		// alert, and the balance stays 20 instead of growing by 10.
		buyList(googlePlay(false));
		assertTrue(Host.runUntil(() -> owned("inapp").isEmpty(), 20000));
		assertEquals("", dialog());
		assertEquals(20f, SelleVikHelper.getUserBalance(user), 0f);
	}

	@Test
	public void restoreWithNothingOwnedRestoresNothing() throws Exception {
		BrowseTest.launch();
		BuyListActivityGoogle buy = buyList(googlePlay(true));
		// 15 texts is the full buying list, 1 heading + 1 + 3 + 2 + 1 + 3 + 1 + 3 from the rows,
		// so restore mode shows the same list, makes no purchaseDialog and raises no alert.
		assertEquals(15, rows(buy).size());
		assertNull(buy.purchaseDialog);
		assertEquals("", dialog());
	}

	@Test
	public void pendingPurchasePromptReadsTheInventoryAndCompletesThePurchase() throws Exception {
		// Bought before launch so the owned item is there when billing is set up.
		paidInStore("credits_10");
		ApiConstants.billingSetupStarted = false; // billing is set up once per process: here, in this test
		WelcomeListActivity welcome = BrowseTest.launch();
		MoreTitlesDetailActivity catalogue = Robolectric.buildActivity(MoreTitlesDetailActivity.class,
				started(welcome, MoreTitlesDetailActivity.class)).setup().get();
		assertTrue(Host.runUntil(() -> dialog().startsWith("Pending purchase"), 20000));
		ok();
		// OK on the prompt opens the list in buying mode, which then completes the owned purchase.
		Intent next = started(catalogue, BuyListActivityGoogle.class);
		assertEquals(false, next.getExtras().get("RestoreOperation"));
		buyList(next);
		assertTrue(Host.runUntil(() -> dialog().startsWith("Device linked"), 20000));
		assertEquals(10f, SelleVikHelper.getUserBalance(AccountSettings.getCachedUserId()), 0f);
		assertTrue(owned("inapp").isEmpty());
	}

	// ---- helpers

	/** The intent the welcome rows build for BuyListActivityGoogle. */
	private static Intent googlePlay(boolean restore) {
		// The application is the context because no activity is recorded as starting this intent.
		return new Intent(RuntimeEnvironment.getApplication(), BuyListActivityGoogle.class).putExtra("RestoreOperation", restore);
	}

	private static BuyListActivityGoogle buyList(Intent intent) throws Exception {
		ProductCatalog.products.clear(); // shared by every list screen: wait for this one's rows
		BuyListActivityGoogle buy = Robolectric.buildActivity(BuyListActivityGoogle.class, intent).setup().get();
		ListView list = (ListView) buy.findViewById(R.id.listView1);
		// Row 1 is the monthly subscription; a price on it means store prices have been applied,
		// not just the rows built.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 7 && ((Product) list.getAdapter().getItem(1)).getPrice() != null, 20000));
		return buy;
	}

	/** The next activity of that class that from started. */
	private static Intent started(Activity from, Class<?> cls) {
		// DownloadsTest.started drains the started-activity queue up to the first match, so
		// intents recorded before it are used up.
		Intent next = DownloadsTest.started(from, cls);
		assertNotNull("not started: " + cls.getSimpleName(), next);
		return next;
	}

	/**
	 * Depth-first in view order; a view that is not VISIBLE hides its whole subtree, and an empty
	 * list comes back for it.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static Button button(Activity a, String text) {
		// Searches the whole window; a match that is a TextView but not a Button throws
		// ClassCastException, and no match gives null.
		return (Button) findText(a.getWindow().getDecorView(), text);
	}

	/**
	 * Returns the first view in depth-first order whose text equals text exactly; null when there
	 * is none.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The heading, then each row's texts as the list shows them. */
	private static List<String> rows(BuyListActivityGoogle buy) {
		List<String> out = texts(buy.findViewById(R.id.headingTitle));
		ListView list = (ListView) buy.findViewById(R.id.listView1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** The buy (or answers) button of the row with that name. */
	private static Button row(BuyListActivityGoogle buy, String name) {
		// getView(i, null, list) makes a fresh row view each call, so the click lands on a view
		// the list does not show; no matching name throws AssertionError.
		ListView list = (ListView) buy.findViewById(R.id.listView1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.productName)).getText().toString())) {
				return (Button) row.findViewById(R.id.buyNow);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Lets a test change the recorded store result before it reaches onActivityResult.
	 */
	private interface Edit {
		void apply(Intent data);
	}

	/** Taps Buy; the Play purchase screen (the stand-in) answers as it was told. */
	private static void buy(BuyListActivityGoogle buy, String name) throws Exception {
		buy(buy, name, null);
	}

	/**
	 * If the tap raised an alert the app stopped before the store and nothing is delivered;
	 * otherwise the store's recorded code and data go to onActivityResult with the request code
	 * Robolectric recorded for the intent sender, then Host.run(100) lets follow-up work run.
	 */
	private static void buy(BuyListActivityGoogle buy, String name, Edit edit) throws Exception {
		// Cleared first so alert() below sees only an alert raised by this tap.
		ShadowDialog.reset();
		row(buy, name).performClick();
		if (alert() == null) {
			Intent data = PlayBillingStandIn.lastBuyResultData();
			if (edit != null) {
				edit.apply(data);
			}
			buy.onActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode, PlayBillingStandIn.lastBuyResultCode(), data);
		}
		Host.run(100);
	}

	/** The latest alert shown, progress dialogs aside; null when none. */
	private static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private static void ok() throws Exception {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	/** "title: message" of that alert, "" when none. */
	private static String dialog() {
		AlertDialog d = alert();
		// Title and message joined so one assertion checks both, e.g. "Purchase cancelled: The
		// purchase was cancelled. You have not been charged."
		return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** A purchase the store holds as paid and owned (the test's own call), its JSON. */
	private static String paidInStore(String sku) throws Exception {
		// Calls getBuyIntent on the store binder itself, with paid answers on, so the purchase is
		// recorded as owned without any screen being involved.
		PlayBillingStandIn.answerPaid(true);
		stand().getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), sku, "inapp", "x");
		return PlayBillingStandIn.lastBuyResultData().getStringExtra("INAPP_PURCHASE_DATA");
	}

	private static IInAppBillingService stand() {
		return PlayBillingStandIn.binder(RuntimeEnvironment.getApplication());
	}

	private static List<String> owned(String type) {
		// Returns the product ids the store holds as owned for "inapp" or "subs"; checked
		// exceptions become AssertionError so the call fits inside runUntil lambdas.
		try {
			return stand().getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), type, null)
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Runs the in-app purchase screen: it loads the product list from the server, queries the billing
 * service for prices and owned items, starts purchase flows, reports each purchase to the server
 * and shows the outcome. Control runs onCreate, then billing setup, then LoadProductsTask, then
 * queryInventory, then inventoryListener, which fills the list and may resubmit an owned item. A
 * buy click starts a purchase flow; onActivityResult passes the result to the billing helper, and
 * purchaseListener then starts a PurchaseTask. That task's result decides whether to consume the
 * item, link the device or show a message. The products list, the restore flags and the dialog
 * fields are shared state; onPause and onDestroy close the dialogs.
 */
package com.sellevik.vod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.BillingHelper;
import com.sellevik.vod.utility.BillingResult;
import com.sellevik.vod.utility.Inventory;
import com.sellevik.vod.utility.Product;
import com.sellevik.vod.utility.ProductAdapter;
import com.sellevik.vod.utility.ProductCatalog;
import com.sellevik.vod.utility.Purchase;
import com.sellevik.vod.utility.AccountDetails;
import com.sellevik.vod.utility.SignInResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hosts the product list and every billing, server-reporting and device-linking step of the
 * purchase screen, using AsyncTasks for network calls and dialogs for results.
 */
public class BuyListActivityGoogle extends ActionBarActivity {
	private static String TAG = "BuyListActivityGoogle";
	private ListView listView;
	String title;
	/**
	 * Looks up the list view once and caches it, so later calls skip findViewById.
	 */
	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(R.id.listView1);
		}
		return listView;
	}

	/**
	 * Sets the adapter on the cached list view, looking the view up first if needed.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	/**
	 * Set true by inventoryListener when it finds an owned day pass or subscription; while true,
	 * buyNowOnClickHandler shows a dialog instead of starting a new subscription purchase.
	 */
	private boolean isRestoringPurchases = false;
	private int selectedIndex = -1;

	ProductAdapter productAdapter;
	BillingHelper billingHelper;
	/**
	 * Assigned on the background thread in LoadProductsTask, then read on the UI thread by
	 * showProducts, findProductForPurchase and inventoryListener, so those must run only after
	 * loading has finished.
	 */
	ArrayList<Product> products;
	/**
	 * Holds a random UUID for credit and day-pass purchases, or the device serial for
	 * subscriptions; it is passed to the purchase flow each time.
	 */
	String payload;
	ProgressDialog productsDialog, linkDialog, purchaseDialog;
	AlertDialog cancelledDialog, purchaseErrorDialog, linkResultDialog, creditsSuccessDialog, successDialog, invalidPaymentDialog,
			restoreErrorDialog, linkInfoDialog, unlinkDialog, serverErrorDialog, restoreCompleteDialog, restoreDialog = null, salesFaqDialog = null, consumeErrorDialog = null;
	/**
	 * Static, so it is shared across instances of this activity; onCreate sets it from the
	 * "RestoreOperation" intent extra, and it is passed to every PurchaseTask.
	 */
	public static boolean isRestoreOperation;

	/**
	 * Only reports the result of consuming an item; a failed consume shows a dialog asking the
	 * user to restore purchases.
	 */
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			// A successful consume is only logged, and no list or server state changes here.
			if (result.isSuccess()) {
				Log.d(TAG, "Product successfully consumed: " + purchase.getProductId());
			} else {
				Log.d(TAG, "Error Provisioning: " + result);
				consumeErrorDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
						.setTitle(R.string.error_title)
						.setMessage(R.string.transaction_error_restore_purchase)
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null)
						.show();
			}
		}
	};
	
	BillingHelper.PurchaseListener purchaseListener = new PurchasePurchaseListener();

	
	/**
	 * Receives the outcome of a purchase flow. A failure ends here with a dialog; a success is
	 * handed to PurchaseTask, which reports the purchase to the server before anything is
	 * consumed.
	 */
	private class PurchasePurchaseListener implements BillingHelper.PurchaseListener {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				// A response of -1005 selects the cancelled-transaction dialog; every other
				// failure gets the generic try-again dialog.
				if (result.getResponse() == -1005) {
					cancelledDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
							.setTitle(R.string.cancelled_transaction_title)
							.setMessage(R.string.cancelled_transaction_message)
							.setCancelable(false)
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.button_ok, null)
							.show();
				} else {
					purchaseErrorDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
							.setTitle(R.string.error_title)
							.setMessage(R.string.error_try_again_message)
							.setCancelable(false)
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.button_ok, null)
							.show();
				}
				// Returns early so a failed purchase never reaches PurchaseTask.
				return;
			} else {
				Log.d(TAG, "Purchased - Consuming: " + result.getMessage());
				Log.d(TAG, "Original JSON: " + purchase.getOriginalJson());

				// Consuming waits for the server's reply, which handlePurchaseResult reads.
				new PurchaseTask(purchase, isRestoreOperation).execute();
			}
		}
	}


	/**
	 * Runs after the inventory query. A failure shows the login-required text and lists products
	 * without store prices. A success lists the products with prices, then resubmits at most one
	 * owned purchasable item to the server.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			TextView loginRequired = (TextView) findViewById(R.id.loginRequired);
			if (result.isFailure()) {
				Log.d(TAG, getString(R.string.inventory_query_error_message, result.getMessage()));
				loginRequired.setVisibility(View.VISIBLE);
				// A null inventory tells showProducts to keep each product's existing price.
				showProducts(null);
			} else {
				loginRequired.setVisibility(View.GONE);
				// The text is filled in while the view is hidden, so it is ready for later
				// display.
				loginRequired.setText(getString(R.string.login_required_message, "Google", "Google"));
				showProducts(inventory);
				// Scans from the last product to the first and returns after the first owned
				// match. For example, if a subscription at index 0 and credits at index 2 are both
				// owned, only the credits are resubmitted.
				for (int index = products.size() - 1; index > -1; index--) {
					Product p = products.get(index);
					if ((p.getType() == Product.ProductType.SUBSCRIPTION || p.getType() == Product.ProductType.DAY_PASS || p
							.getType() == Product.ProductType.CREDITS) && inventory.hasPurchase(p.getProductId())) {
						Purchase purchase = inventory.getPurchase(p.getProductId());
						if (p.getType() == Product.ProductType.CREDITS) {
							new PurchaseTask(purchase, isRestoreOperation).execute();
						} else if (p.getType() == Product.ProductType.DAY_PASS) {
							// Only day passes and subscriptions set the restoring flag; owned
							// credits are resubmitted without it.
							isRestoringPurchases = true;
							new PurchaseTask(purchase, isRestoreOperation).execute();
						} else if (p.getType() == Product.ProductType.SUBSCRIPTION) {
							isRestoringPurchases = true;
							new PurchaseTask(purchase, isRestoreOperation).execute();
						}
						Log.d(TAG, "Original JSON: " + purchase.getOriginalJson());
						// Stops after one item, so one query starts at most one PurchaseTask.
						return;
					}
				}
			}
		}
	};

	/**
	 * All setup is inside the market check. Without the market, no layout is set and billing never
	 * starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ApiConstants.isMarketInstalled(this)) {
			setContentView(R.layout.activity_buy_list);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			ApiConstants.AccountSettings accountSettings = null;
			getSupportActionBar().setSubtitle(accountSettings.getRentalInfo());

			try {
				TextView tv = ((TextView) findViewById(R.id.headingTitle));
				tv.setText(R.string.buy_name_in_app_purchase_google);
				title = getString(R.string.buy_name_in_app_purchase_google);
				// A menu text from ApiConstants, when not null, replaces the default heading and
				// title.
				if (ApiConstants.inAppBuyMenuText != null) {
					tv.setText(ApiConstants.inAppBuyMenuText);
					title = ApiConstants.inAppBuyMenuText;
				}

				Intent intent = getIntent();
				if (intent != null) {
					// Defaults to false when the extra is absent.
					isRestoreOperation = intent.getBooleanExtra("RestoreOperation", false);
				}

				productAdapter = new ProductAdapter(this);
				setListAdapter(productAdapter);

				// The helper is built with a value from ApiConstants and must finish startSetup
				// before it is queried or used to buy.
				billingHelper = new BillingHelper(this, ApiConstants.reservedTextP);

				Log.d(TAG, "Starting In-App Purchasing setup.");

				// Start setup; the listener is called when the process is done.
				billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
					@Override
					public void onSetupFinished(BillingResult result) {
						Log.d(TAG, "Setup finished.");

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d(TAG, "Problem setting up in-app billing: " + result);
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (billingHelper == null) {
							return;
						}

						// IAB is fully set up
						Log.d(TAG, "Setup successful.");

						// Products are loaded only after setup succeeds, because queryInventory
						// uses billingHelper as soon as the load finishes.
						new LoadProductsTask().execute();
					}
				});

			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}
	}

	/**
	 * Click handler for a product button. The button's tag holds its Product, and the product type
	 * picks a purchase flow, a restore notice or the FAQ dialog. Other types do nothing.
	 */
	public void buyNowOnClickHandler(View view) {
		try {
			Product product = (Product) ((Button) view).getTag();
			if (product.getType() == Product.ProductType.SUBSCRIPTION || product.getType() == Product.ProductType.DAY_PASS
					|| product.getType() == Product.ProductType.CREDITS) {
				try {
					// A new UUID is made for each click. The subscription branch replaces it with
					// the device serial.
					payload = UUID.randomUUID().toString();
					if (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS) {
						// Credits and day passes use the plain purchase flow with request code
						// 345; subscriptions use the subscription flow with code 445.
						billingHelper.launchPurchaseFlow(this, product.getProductId(), 345, purchaseListener, payload);
					} else if (product.getType() == Product.ProductType.SUBSCRIPTION) {
						// While an owned day pass or subscription was found by the inventory
						// query, a subscription click only shows the restoring-purchases dialog.
						if (!isRestoringPurchases) {
							payload = ApiConstants.getDeviceSerial(this);
							billingHelper.launchSubscriptionPurchaseFlow(this, product.getProductId(), 445, purchaseListener, payload);
						} else {
							restoreDialog = new AlertDialog.Builder(this)
									.setTitle(R.string.restoring_purchases_title)
									.setMessage(getString(R.string.has_in_app_purchased_subscription, "Google", "Google"))
									.setCancelable(false)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton(R.string.button_ok, null)
									.show();
						}
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, "IllegalStateException ", e);
				}
			} else if (product.getType() == Product.ProductType.SALES_FAQ) {
				// For FAQ rows, the product's badge text is the dialog body.
				salesFaqDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.sales_faq_title)
						.setMessage(product.getBadge())
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null)
						.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in IO Thread", e);
		}
	}

	/**
	 * Searches products in order for a credits, day-pass or subscription entry whose ID matches
	 * the purchase's ID, and breaks on the first match.
	 */
	private Product findProductForPurchase(Purchase purchase) {
		Product product = null;
		for (int index = 0; index < products.size(); index++) {
			product = products.get(index);
			if (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS
					|| product.getType() == Product.ProductType.SUBSCRIPTION) {
				// Both IDs are trimmed first, so "pass1 " matches "pass1".
				if (purchase.getProductId().trim().equals(product.getProductId().trim()))
					break;
			}
		}
		return product;
	}

	/**
	 * Clears the adapter, then walks products in server order. Available purchasable products,
	 * priced from the inventory when it has details for them, are appended to
	 * ProductCatalog.products, along with header and FAQ rows. Unavailable purchasable products
	 * are left out.
	 */
	private void showProducts(Inventory inventory) {
		productAdapter.clear();
		for (int index = 0; index < products.size(); index++) {
			Product p = products.get(index);
			if ((p.getType() == Product.ProductType.SUBSCRIPTION || p.getType() == Product.ProductType.DAY_PASS || p.getType() == Product.ProductType.CREDITS)
					&& p.isAvailable()) {
				Log.d(TAG, "Retrieving: " + p.getProductId());
				// Runs only when the inventory has details for this ID. Otherwise the product
				// keeps the price it already had.
				if (inventory != null && inventory.hasDetails(p.getProductId())) {
					p.setPrice(inventory.getSkuDetails(p.getProductId()).getPrice());
					Log.d(TAG, "Retrieved: " + p.getProductId() + " Price: " + p.getPrice());
				}

				ProductCatalog.products.add(p);
				// The adapter is notified after each append, not once at the end.
				productAdapter.notifyDataSetChanged();
			} else if (p.getType() == Product.ProductType.SUBSCRIPTION_HEADER || p.getType() == Product.ProductType.DAY_PASS_HEADER
					|| p.getType() == Product.ProductType.CREDITS_HEADER || p.getType() == Product.ProductType.SALES_FAQ) {
				ProductCatalog.products.add(p);
				productAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reports one purchase to the server on a background thread, shows a progress dialog while it
	 * runs, and handles the server's AccountDetails on the UI thread.
	 */
	private class PurchaseTask extends AsyncTask<Void, Void, AccountDetails> {
		/**
		 * These codes are compared with AccountDetails.getCount() in handlePurchaseResult when
		 * getSubscribed() is false.
		 */
		int statusNone = 0;
		int statusCode10 = 10;
		int statusCode20 = 20;
		int statusCode30 = 30;
		int statusCode40 = 40;
		int statusCode50 = 50;
		int statusCode60 = 60;
		int statusCode70 = 70;
		int statusCode80 = 80;
		Purchase purchase;
		Product product;
		String purchaseToken;
		String purchaseJson;
		Boolean isRestore;

		public PurchaseTask(Purchase purchase, Boolean isRestore) {
			this.purchase = purchase;
			// The matching Product is resolved on the UI thread when the task is created, because
			// products is read here.
			product = findProductForPurchase(purchase);
			purchaseToken = purchase.getPurchaseToken();
			purchaseJson = purchase.getOriginalJson();
			this.isRestore = isRestore;
		}

		@Override
		protected void onPreExecute() {
			purchaseDialog = ProgressDialog.show(BuyListActivityGoogle.this, "",
					getString(R.string.processing_order), true, false);
		}

		@Override
		protected AccountDetails doInBackground(Void... arg0) {
			// Picks the server call by product type. Any other type returns null, which
			// handlePurchaseResult treats as no result.
			if (product.getType() == Product.ProductType.CREDITS) {
				return requestCredits(this.product.getSkuCode(), this.product.getProductId(),
						this.purchaseJson, this.purchaseToken);
			} else if (product.getType() == Product.ProductType.DAY_PASS) {
				return requestDayPass(this.product.getSkuCode(), this.product.getProductId(),
						this.purchaseJson, this.purchaseToken);
			} else if (product.getType() == Product.ProductType.SUBSCRIPTION) {
				return requestSubscription(this.product.getProductId(), this.purchaseJson,
						this.purchaseToken, this.isRestore);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(AccountDetails result) {
			handlePurchaseResult(result);
		}

		/**
		 * A null result, or a null getSubscribed(), skips both outcome branches and goes straight
		 * to the restore dialog and progress-dialog dismissal. When getSubscribed() is false,
		 * getCount() picks the message; when it is true, the item is consumed and then the device
		 * is linked or success is shown.
		 */
		protected void handlePurchaseResult(AccountDetails result) {
			if (result != null && result.getSubscribed() != null) {

				if (result.getSubscribed() == false) {
					// Code 80 is an invalid payment: credits and day passes are consumed, and
					// every type gets the invalid-payment dialog.
					if (result.getCount() == statusCode80) {
						if (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS) {
							billingHelper.consumeAsync(purchase, consumeListener);
							
							Log.d(TAG, "Invalid Payment for the purchase of " + product.getSkuCode());
						}
						
						invalidPaymentDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
								.setTitle(R.string.invalid_payment_title)
								.setMessage(R.string.invalid_payment_message)
								.setCancelable(false)
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton(R.string.button_ok, null)
								.show();
					} else if (result.getCount() == statusCode40) {
						restoreErrorDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
								.setTitle(R.string.message_title)
								.setMessage(R.string.transaction_error_restore_purchase)
								.setCancelable(false)
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton(R.string.button_ok, null)
								.show();
						
						Log.d(TAG, "Error please try again by restoring purchase.");
					} else if (result.getCount() == statusCode30) {
						if (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS) {
							billingHelper.consumeAsync(purchase, consumeListener);
						}
						
						Log.d(TAG, "Credits already fulfilled.");
					} else if (result.getCount() == statusCode20) {
						Log.d(TAG, "Subscription already fulfilled.");
					} else if (result.getCount() == statusCode50) {
						String message = getString(R.string.user_link_device_to_sellevik_account);
						if (this.isRestore) {
							message = getString(R.string.user_link_device_to_sellevik_account_restored);
						}
						
						linkInfoDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
								.setTitle(R.string.message_title)
								.setMessage(message)
								.setCancelable(false)
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton(R.string.button_ok, null)
								.show();
						
						Log.d(TAG, message);
					} else if (result.getCount() == statusCode60) {
						unlinkDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
								.setTitle(R.string.message_title)
								.setMessage(getString(R.string.user_unlink_then_relink_to_sellevik_account_with_subscription))
								.setCancelable(false)
								.setIcon(R.drawable.ic_launcher)
								.setPositiveButton(R.string.button_ok, null)
								.show();
						
						Log.d(TAG, getString(R.string.user_unlink_then_relink_to_sellevik_account_with_subscription));
					} else {
						// For any other code, credits and day passes are consumed only when
						// getNotified() is true. A message dialog showing getToken() appears only
						// when getNewsletter() is true.
						if (result.getNotified() && (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS)) {
							billingHelper.consumeAsync(purchase, consumeListener);
						}
						
						if (result.getNewsletter()) {
							serverErrorDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
									.setTitle(R.string.message_title)
									.setMessage(result.getToken())
									.setCancelable(false)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton(R.string.button_ok, null)
									.show();
						}
						
						Log.d(TAG, "Other error. Error Code: " + result.getCount());
					}
				}

				if (result.getSubscribed() == true) {
					// On success, consumables are consumed before any linking or success dialog,
					// while subscriptions are not consumed.
					if (product.getType() == Product.ProductType.CREDITS || product.getType() == Product.ProductType.DAY_PASS) {
						billingHelper.consumeAsync(purchase, consumeListener);
					}
					SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, 0);
					String registrationCode = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
					ApiConstants.AccountSettings accountSettings = null;
					// When getLinkedDevice() is false, LinkDeviceTask runs next. Credits pass the
					// email from the result as the account shown in the message; subscriptions and
					// day passes pass "0".
					if (!accountSettings.getLinkedDevice()) {
						if (product.getType() == Product.ProductType.CREDITS) {
							String skuCode = this.product.getSkuCode();
							String accountId = result.getEmail();
							Log.d(TAG, "Before Calling new linkDeviceAnonymousUserTask");
							new LinkDeviceTask(this.product, accountId).execute();
						} else if (product.getType() == Product.ProductType.SUBSCRIPTION) {
							new LinkDeviceTask(this.product, "0").execute();
						} else if (product.getType() == Product.ProductType.DAY_PASS){
							new LinkDeviceTask(this.product, "0").execute();
						}
					} else {
						if (product.getType() == Product.ProductType.CREDITS) {
							Log.d(TAG, "In-App Credits Successfully Saved");
							
							creditsSuccessDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
									.setTitle(R.string.success_title)
									.setMessage(getString(R.string.credits_added, this.product.getSkuCode(), result.getEmail()))
									.setCancelable(false)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// A credits purchase closes this screen when OK is
											// pressed.
											BuyListActivityGoogle.this.finish();
										}
									}).show();
						} else {
							String displayMsg = "";
							
							if (this.product.getType() == Product.ProductType.SUBSCRIPTION) {
								Log.d(TAG, "In-App Subscription Successfully Saved");
								
								displayMsg = getString(R.string.subscription_activated);
								// A verified subscription shows the applied text instead of the
								// activated text.
								if (result.getVerified()) {
									displayMsg = getString(R.string.subscription_applied);
								}
							} else if (this.product.getType() == Product.ProductType.DAY_PASS){
								Log.d(TAG, "In-App Day Pass Successfully Saved");
								
								displayMsg = getString(R.string.day_pass_activated, this.product.getSkuCode());
							}
							
							successDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
									.setTitle(R.string.success_title)
									.setMessage(displayMsg)
									.setCancelable(false)
									.setIcon(R.drawable.ic_launcher)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// For subscriptions and day passes, OK starts the
											// app's launch intent with FLAG_ACTIVITY_CLEAR_TOP.
											Intent startActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
													getPackageName());
											startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(startActivity);
										}
									}).show();
						}
					}
				}
			}
			
			// Shown for every restore task, whatever the result, including a null one.
			if (isRestore) {
				restoreCompleteDialog = new AlertDialog.Builder(BuyListActivityGoogle.this)
						.setTitle(R.string.message_title)
						.setMessage(R.string.restore_complete)
						.setCancelable(false)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.button_ok, null)
						.show();
			}
			
			// A finishing activity skips dismissal here; onDestroy dismisses purchaseDialog.
			if (isFinishing()) {
				return;
			}
			dismissProgressDialog(purchaseDialog);
		}
	}

	/**
	 * Runs on PurchaseTask's background thread. It sends the registration code from preferences
	 * (or the default user ID), the product's SKU code and ID, the purchase JSON, the token and
	 * the device serial.
	 */
	private AccountDetails requestCredits(String productName, String productId, String purchaseJson, String token) {
		String deviceId = ApiConstants.getDeviceSerial(this);
		SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, 0);
		String registrationCode = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
		
		return SelleVikHelper.saveInAppPurchasedCredits(registrationCode, productName, productId, purchaseJson, token, deviceId, "false");
	}

	private AccountDetails requestDayPass(String productName, String productId, String purchaseJson, String token) {
		String deviceId = ApiConstants.getDeviceSerial(this);
		SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, 0);
		String registrationCode = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
		
		// Sends the same values as requestCredits, plus two constant "false" flags.
		return SelleVikHelper.saveInAppPurchasedDayPass(registrationCode, productName, productId, purchaseJson, token, deviceId, "false", "false");
	}
	
	/**
	 * Turns the restore flag into the string "true" or "false" for the server call. The Boolean
	 * comes from the primitive isRestoreOperation through PurchaseTask, so it is never null here.
	 */
	private AccountDetails requestSubscription(String productId, String purchaseJson, String token, Boolean isRestore) {
		String resotring = "false";
		if (isRestore) {
			resotring = "true";
		}
		String deviceId = ApiConstants.getDeviceSerial(this);
		SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, 0);
		String registrationCode = settings.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
		
		return SelleVikHelper.saveInAppPurchasedSubscription(registrationCode, productId, purchaseJson, purchaseJson, resotring, token,
				deviceId, "false");
	}

	/**
	 * Blocking network fetch; it is called only from LoadProductsTask's background thread.
	 */
	private ArrayList<Product> loadProducts() {
		return SelleVikHelper.fetchProductList();
	}

	/**
	 * Fetches the product list in the background, then starts the inventory query on the UI
	 * thread. The progress dialog covers only the fetch.
	 */
	private class LoadProductsTask extends AsyncTask<Void, Void, ArrayList<Product>> {
		@Override
		protected void onPreExecute() {
			productsDialog = ProgressDialog.show(BuyListActivityGoogle.this, "", getString(R.string.displaying_products), true, false);
		}

		@Override
		protected ArrayList<Product> doInBackground(Void... arg0) {
			// Sets the shared field as well as returning the list, so listeners that run later can
			// read it.
			products = loadProducts();
			return products;
		}

		@Override
		protected void onPostExecute(ArrayList<Product> prods) {
			queryInventory(prods);
		}

		/**
		 * Only credits, day-pass and subscription IDs are queried. Headers and FAQ rows have no
		 * store item.
		 */
		protected void queryInventory(ArrayList<Product> products) {
			List<String> itemSkus = new ArrayList<String>();
			Log.d(TAG, "Before Product List.");
			for (int index = 0; index < products.size(); index++) {
				Product p = products.get(index);
				if (p.getType() == Product.ProductType.SUBSCRIPTION || p.getType() == Product.ProductType.DAY_PASS
						|| p.getType() == Product.ProductType.CREDITS) {
					itemSkus.add(p.getProductId());
					Log.d(TAG, "Adding: " + p.getProductId());
				}
			}
			Log.d(TAG, "Querying inventory.");
			// The query is asynchronous; inventoryListener fills the list when it completes.
			billingHelper.queryInventoryAsync(true, itemSkus, inventoryListener);

			if (isFinishing())
				return;
			// Dismissed right after the query starts, not when it finishes.
			dismissProgressDialog(productsDialog);
		}
	}

	/**
	 * Registers the device with the server, using the device serial for the first three arguments.
	 * A false result gives a network-error SignInResult. The linked branch saves the user ID,
	 * registration code and serial to preferences. Any exception is logged and leaves the result
	 * null.
	 */
	private SignInResult linkDevice() {
		SignInResult result = null;
		try {
			Log.d(TAG, "LinkDeviceAsyncMessage Before Linking Device.");
			String deviceId = ApiConstants.getDeviceSerial(this);
			Boolean registered = SelleVikHelper.registerDevice(deviceId, deviceId, deviceId, "");
			Log.d(TAG, "LinkDeviceAsyncMessage After Linking Device.");
			if (registered) {
				ApiConstants.SessionState sessionData = null;
				if (sessionData.isDeviceLinked()) {
					// Save to the storage
					SharedPreferences settings = getSharedPreferences(ApiConstants.prefsName, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(ApiConstants.userIdKey, sessionData.getUserId());
					editor.putString(ApiConstants.registrationCodeKey, sessionData.getRegistrationCode());
					editor.putString(ApiConstants.deviceSerialKey, deviceId);
					// commit writes synchronously; this runs only on LinkDeviceTask's background
					// thread.
					editor.commit();
					result = new SignInResult(true, getString(R.string.link_device_successful_title),
							getString(R.string.link_device_successful_message), true);
					Log.d("DeviceLink", "Positive");
				} else {
					result = new SignInResult(false, getString(R.string.error_title),
							getString(R.string.device_not_linked_message), false);

					Log.d("DeviceLink", "Negative");
				}
			} else {
				result = new SignInResult(false, getString(R.string.network_error_title),
						getString(R.string.error_try_again_message), false);

				Log.d("DeviceLink", "Network Error");
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception", e);
		}
		
		return result;
	}

	/**
	 * Links the device after a successful purchase on an unlinked device, then shows a message
	 * chosen by product type.
	 */
	private class LinkDeviceTask extends AsyncTask<Void, Void, SignInResult> {
		Product product;
		String productTitle;
		String accountId;
		Product.ProductType productType;

		public LinkDeviceTask(Product product, String accountId) {
			Log.d(TAG, "Inside Constructor: linkDeviceAnonymousUserTask");
			this.product = product;
			// The SKU code is stored as the title used in the credits message.
			this.productTitle = product.getSkuCode();
			this.accountId = accountId;
			this.productType = product.getType();
		}

		@Override
		protected void onPreExecute() {
			linkDialog = new ProgressDialog(BuyListActivityGoogle.this);
			linkDialog.setMessage(getString(R.string.processing_order));
			linkDialog.show();
		}

		@Override
		protected SignInResult doInBackground(Void... params) {
			return linkDevice();
		}

		@Override
		protected void onPostExecute(SignInResult result) {
			showLinkResult(result);
		}

		protected void showLinkResult(final SignInResult result) {
			Log.d(TAG, "onPostExecute After Linking Device");

			// Returns before dismissing or showing anything when the activity is finishing, so no
			// dialog is shown for a closing screen.
			if (isFinishing()) {
				return;
			}
			dismissProgressDialog(linkDialog);

			AlertDialog.Builder dialog = new AlertDialog.Builder(BuyListActivityGoogle.this);
			dialog.setIcon(R.drawable.ic_launcher);
			if (result.isSuccess()) {
				String displayMsg = "";
				
				if (productType == Product.ProductType.CREDITS) {
					Log.d(TAG, "In-App Credits Successfully Saved and Device Linked");
					
					displayMsg = getString(R.string.credits_added, productTitle, accountId);
				}
				else if (productType == Product.ProductType.SUBSCRIPTION) {
					Log.d(TAG, "In-App Subscription Successfully Saved and Device Linked");
					
					displayMsg = getString(R.string.subscription_activated_anonymous_user);
				} else if (productType == Product.ProductType.DAY_PASS){
					Log.d(TAG, "In-App Day Pass Successfully Saved and Device Linked");
					
					displayMsg = getString(R.string.day_pass_activated_anonymous_user, this.product.getSkuCode());
				}
				
				dialog.setTitle(R.string.link_device_successful_title);
				dialog.setMessage(displayMsg);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The app restarts with FLAG_ACTIVITY_CLEAR_TOP only when the result asks
						// for it. The successful link result from linkDevice does.
						if (result.shouldRestart()) {
							Intent startActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
									getPackageName());
							startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startActivity);
						}
					}
				});
				
			} else {
				Log.d(TAG, "Error Device did not link");
				
				// On failure, the title and message come from the SignInResult that linkDevice
				// built.
				dialog.setTitle(result.getTitle());
				dialog.setMessage(result.getMessage());
				dialog.setPositiveButton(R.string.button_ok, null);
			}
			linkResultDialog = dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper gets the first chance at every activity result. When it returns true,
		// the result belonged to a purchase flow started by this screen.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not a billing result: pass it on
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPause() {
		// Alert dialogs are dismissed when the screen leaves the foreground; progress dialogs are
		// left for onDestroy.
		super.onPause();
		
		dismissDialog(restoreDialog);
		dismissDialog(salesFaqDialog);
		dismissDialog(consumeErrorDialog);
		
		dismissDialog(cancelledDialog);
		dismissDialog(purchaseErrorDialog);
		dismissDialog(linkResultDialog);
		dismissDialog(creditsSuccessDialog);
		dismissDialog(successDialog);
		dismissDialog(invalidPaymentDialog);
		dismissDialog(restoreErrorDialog);
		dismissDialog(linkInfoDialog);
		
		dismissDialog(unlinkDialog);
		dismissDialog(serverErrorDialog);
		dismissDialog(restoreCompleteDialog);
	}
	
	@Override
	public void onDestroy() {
		// Disposes the helper and clears the field; the setup callback checks for null so it stops
		// if setup finishes later.
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
		
		dismissProgressDialog(productsDialog);
		dismissProgressDialog(linkDialog);
		dismissProgressDialog(purchaseDialog);
		
		super.onDestroy();
	}
	
	/**
	 * Dismisses only a dialog that exists and is showing, and ignores errors such as a window that
	 * is already gone.
	 */
	private void dismissDialog(AlertDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// ignored
		}
	}
	
	/**
	 * Same as dismissDialog, but for progress dialogs.
	 */
	private void dismissProgressDialog(ProgressDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// ignored
		}
	}
}

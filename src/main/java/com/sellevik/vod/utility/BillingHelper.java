/*
 * Wraps the Play in-app billing service (API version 3) behind listeners. startSetup binds to the
 * service and, once connected, checks in-app and subscription support on a background task. That
 * check sets setupDone and subscriptionsSupported, which the query, consume and launch calls read.
 * A purchase is a two-step exchange: launch stores the request code, listener and item type, then
 * handleActivityResult matches the request code, clears them and verifies the returned signature.
 * Background steps run through the inner Work task, which drops its result once dispose() has set
 * disposed.
 */
package com.sellevik.vod.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play in-app billing service (API version 3): setup, inventory, purchase flow and
 * consumption. Service calls for setup, inventory and consumption run off the UI thread; every
 * listener is called on the UI thread. After dispose() no further listener is called.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * This version goes to every service call, both for support checks and for requests.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String PLAY_PACKAGE = "com.android.vending";

    // Service response codes used here.
    static final int RESPONSE_OK = 0;
    /**
     * The service sends this code when billing is unavailable, and the helper reuses it when
     * binding fails.
     */
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // The helper's own failures (negative, so they never clash with the service's codes).
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_USER_CANCELLED = -1005;
    static final int ERROR_PURCHASE_FAILED = -1006;
    static final int ERROR_MISSING_TOKEN = -1007;
    static final int ERROR_SUBSCRIPTIONS_UNAVAILABLE = -1009;
    static final int ERROR_NOT_CONSUMABLE = -1010;
    static final int ERROR_NOT_SET_UP = -1011;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Product ids go to the service in batches of at most this many, so 45 ids are sent as 20, 20
     * and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * This is the application context when there is one, else the given context. Both bindService
     * and unbindService use it, so unbinding goes through the context that bound.
     */
    private final Context context;
    private final String publicKey;
    private final String packageName;

    /**
     * These fields are volatile because the UI thread writes them from connection callbacks and
     * dispose, while Work tasks on pool threads read or set them.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection connection;
    private volatile boolean setupDone;
    private volatile boolean disposed;
    private volatile boolean subscriptionsSupported;

    /**
     * The pending purchase: -1 and nulls mean none. launch sets it, and handleActivityResult or
     * clearPending resets it, with no locking.
     */
    private int pendingRequestCode = -1;
    private PurchaseListener pendingListener;
    private String pendingItemType;

    /** base64PublicKey is the app's Play key (X.509, Base64); null or empty skips signature checks. */
    public BillingHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        packageName = ctx.getPackageName();
        publicKey = base64PublicKey;
    }

    /** Binds to the billing service and checks that in-app billing is supported. */
    public void startSetup(final BillingSetupListener listener) {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed");
        }
        // A non-null connection means a bind is in progress or done. It returns to null only after
        // a failed bind or dispose, so setup can be retried after a refused bind, but dispose has
        // already made retries throw.
        if (connection != null) {
            throw new IllegalStateException("BillingHelper setup already started");
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The connection can arrive after dispose(). It is then ignored and the listener
                // is not called.
                if (disposed) {
                    return;
                }
                // The service is stored before the support check, because the Work task reaches it
                // through requireService.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    deliverSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not available"));
                    return;
                }
                // The support checks are remote calls, so they run on the pool, and the listener
                // gets the result on the UI thread.
                new Work<BillingResult>() {
                    @Override
                    BillingResult run() throws RemoteException {
                        IInAppBillingService s = requireService();
                        int code = s.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        if (code != RESPONSE_OK) {
                            return new BillingResult(code, "In-app billing not supported");
                        }
                        // Subscription support is optional. Only an in-app failure ends setup with
                        // the service's code, and a missing subs answer just leaves
                        // subscriptionsSupported false.
                        subscriptionsSupported = s.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
                        setupDone = true;
                        return new BillingResult(RESPONSE_OK, "Setup successful");
                    }

                    @Override
                    void done(BillingResult result) {
                        // No disposed check is needed here, because Work.onPostExecute already
                        // drops results after dispose().
                        listener.onSetupFinished(result);
                    }
                }.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // setupDone stays true after a disconnect. Later calls reach requireService, which
                // throws, so they report ERROR_REMOTE_EXCEPTION.
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        // Setting the package restricts the bind to the Play package.
        intent.setPackage(PLAY_PACKAGE);
        boolean bound;
        try {
            // A throw from bindService is handled the same way as a refusal.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "bindService failed", e);
            bound = false;
        }
        if (!bound) {
            // Clearing the connection lets startSetup be called again, and keeps dispose() from
            // unbinding a connection that was never bound. Here the listener is called before
            // startSetup returns.
            connection = null;
            deliverSetup(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /** Owned purchases only, no product details. */
    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Owned purchases of both types, and with querySkuDetails also the details of those and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        // The result is an Inventory on success or a BillingResult on failure, and done() tells
        // the two apart by type.
        new Work<Object>() {
            @Override
            Object run() throws RemoteException, JSONException {
                // If setup has not finished, the listener gets ERROR_NOT_SET_UP rather than an
                // exception.
                if (!setupDone) {
                    return new BillingResult(ERROR_NOT_SET_UP, "Billing not set up");
                }
                Inventory inv = new Inventory();
                List<String> types = new ArrayList<String>();
                types.add(ITEM_TYPE_INAPP);
                if (subscriptionsSupported) {
                    types.add(ITEM_TYPE_SUBS);
                }
                // The first failing type ends the whole query, and purchases already collected are
                // discarded with the Inventory.
                for (String type : types) {
                    BillingResult r = queryPurchases(inv, type);
                    if (r != null) {
                        return r;
                    }
                }
                // Product details are fetched per type, for the owned ids in the Inventory plus
                // moreSkus.
                if (querySkuDetails) {
                    for (String type : types) {
                        BillingResult r = querySkuDetails(inv, type, moreSkus);
                        if (r != null) {
                            return r;
                        }
                    }
                }
                return inv;
            }

            @Override
            void done(Object result) {
                if (result instanceof Inventory) {
                    listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful"), (Inventory) result);
                } else {
                    listener.onQueryInventoryFinished((BillingResult) result, null);
                }
            }
        }.start();
    }

    /** Null on success; a failure otherwise. Runs off the UI thread. */
    private BillingResult queryPurchases(Inventory inv, String type) throws RemoteException, JSONException {
        String continuation = null;
        do {
            // The service is re-read on every page, so a disconnect in the middle of paging throws
            // RemoteException.
            Bundle owned = requireService().getPurchases(API_VERSION, packageName, type, continuation);
            int code = responseCode(owned);
            if (code != RESPONSE_OK) {
                return new BillingResult(code, "Could not get owned items");
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // All three lists must be present, and the data and signature lists must match in
            // length. The id list's length is not compared.
            if (skus == null || data == null || signatures == null || data.size() != signatures.size()) {
                return new BillingResult(ERROR_BAD_RESPONSE, "Owned items response is incomplete");
            }
            for (int i = 0; i < data.size(); i++) {
                // A single signature that fails verification fails the whole query.
                if (!verify(data.get(i), signatures.get(i))) {
                    return new BillingResult(ERROR_VERIFICATION_FAILED, "Owned item signature does not verify");
                }
                inv.addPurchase(new Purchase(type, data.get(i), signatures.get(i)));
            }
            // Paging stops when the continuation token is absent or empty.
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuation));
        return null;
    }

    /** Null on success; a failure otherwise. Runs off the UI thread. */
    private BillingResult querySkuDetails(Inventory inv, String type, List<String> moreSkus) throws RemoteException, JSONException {
        // The ids are copied so that adding moreSkus leaves the inventory's list unchanged. Null
        // ids and ids already present are skipped.
        ArrayList<String> skus = new ArrayList<String>(inv.getItems());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null && !skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle ask = new Bundle();
            // subList is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList. For start 40 of 45 ids, this copies ids 40 to 44.
            ask.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
            Bundle answer = requireService().getSkuDetails(API_VERSION, packageName, type, ask);
            int code = responseCode(answer);
            if (code != RESPONSE_OK) {
                return new BillingResult(code, "Could not get product details");
            }
            // An OK response without a DETAILS_LIST still counts as a bad response.
            ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
            if (details == null) {
                return new BillingResult(ERROR_BAD_RESPONSE, "Product details response has no list");
            }
            for (String json : details) {
                SkuDetails d = new SkuDetails(type, json);
                // Details are keyed by the product id parsed from the JSON, so a second entry with
                // the same id replaces the first.
                inv.addSkuDetails(d.getProductId(), d);
            }
        }
        return null;
    }

    /** A one-time product purchase ("inapp"). */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String extraData) {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /** A subscription purchase ("subs"). */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String extraData) {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the buy intent and starts it for a result. Throws IllegalStateException
     * if setup has not succeeded or the helper was disposed; other failures go to the listener.
     */
    private void launch(Activity act, String sku, String itemType, int requestCode, PurchaseListener listener, String extraData) {
        // The service is read once into a local, because a disconnect can set the field to null
        // while this runs.
        IInAppBillingService s = service;
        // Misuse throws, while service failures below reach the listener instead.
        if (disposed || !setupDone || s == null) {
            throw new IllegalStateException("Billing not set up; cannot launch a purchase");
        }
        // When subscriptions are unsupported, the listener is called without asking the service.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new BillingResult(ERROR_SUBSCRIPTIONS_UNAVAILABLE, "Subscriptions are not available"), null);
            return;
        }
        try {
            Bundle buy = s.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
            int code = responseCode(buy);
            // A null bundle gives ERROR_BAD_RESPONSE from responseCode, and no intent.
            PendingIntent pendingIntent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
            if (code != RESPONSE_OK || pendingIntent == null) {
                // If the code is OK but there is no intent, ERROR_BAD_RESPONSE is sent instead, so
                // the listener never sees a success without a purchase.
                listener.onPurchaseFinished(new BillingResult(code != RESPONSE_OK ? code : ERROR_BAD_RESPONSE,
                        "Unable to buy item"), null);
                return;
            }
            // The pending state is set before the purchase screen starts, because its result comes
            // back later through handleActivityResult, matched by requestCode.
            pendingRequestCode = requestCode;
            pendingListener = listener;
            pendingItemType = itemType;
            // The fill-in intent is empty and all flag arguments are 0, so the buy intent is sent
            // as the service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // This clears any pending purchase, including one from an earlier launch, so a later
            // result with that code no longer matches.
            clearPending();
            listener.onPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send the purchase intent"), null);
        } catch (RemoteException e) {
            clearPending();
            listener.onPurchaseFinished(new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting the purchase"), null);
        }
    }

    /**
     * Handles the result of the purchase screen. Returns false if requestCode is not that of the
     * pending purchase; otherwise calls the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle results that belong to its own requests.
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        PurchaseListener listener = pendingListener;
        String itemType = pendingItemType;
        // The pending state is cleared before any listener call, so a listener can start another
        // purchase.
        clearPending();
        // After dispose() the result is consumed without calling the listener.
        if (disposed) {
            return true;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(ERROR_USER_CANCELLED, "User cancelled"), null);
            return true;
        }
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "No data in the purchase result"), null);
            return true;
        }
        // Null extras give ERROR_BAD_RESPONSE here, so the result below is a purchase failure.
        int code = responseCode(data.getExtras());
        // For example, RESULT_OK (-1) with service code 7 gives "Purchase failed (result -1,
        // service response 7)".
        if (resultCode != Activity.RESULT_OK || code != RESPONSE_OK) {
            listener.onPurchaseFinished(new BillingResult(ERROR_PURCHASE_FAILED,
                    "Purchase failed (result " + resultCode + ", service response " + code + ")"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchaseData == null || signature == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing"), null);
            return true;
        }
        // The signature is checked before the JSON is parsed, so unverified data is never turned
        // into a Purchase.
        if (!verify(purchaseData, signature)) {
            listener.onPurchaseFinished(new BillingResult(ERROR_VERIFICATION_FAILED, "Purchase signature does not verify"), null);
            return true;
        }
        Purchase purchase;
        try {
            // The item type comes from the pending launch, not from the returned data.
            purchase = new Purchase(itemType, purchaseData, signature);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Purchase data is not JSON"), null);
            return true;
        }
        listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), purchase);
        return true;
    }

    /** Consumes a one-time purchase so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        new Work<BillingResult>() {
            @Override
            BillingResult run() throws RemoteException {
                if (!setupDone) {
                    return new BillingResult(ERROR_NOT_SET_UP, "Billing not set up");
                }
                // Only "inapp" purchases are consumed. A subscription is refused before any
                // service call.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    return new BillingResult(ERROR_NOT_CONSUMABLE, "Items of type '" + purchase.getItemType() + "' can't be consumed");
                }
                String token = purchase.getPurchaseToken();
                if (TextUtils.isEmpty(token)) {
                    return new BillingResult(ERROR_MISSING_TOKEN, "Purchase has no token: " + purchase.getProductId());
                }
                // The purchase is consumed by its token, and the product id only labels the
                // messages.
                int code = requireService().consumePurchase(API_VERSION, packageName, token);
                if (code != RESPONSE_OK) {
                    return new BillingResult(code, "Error consuming sku " + purchase.getProductId());
                }
                return new BillingResult(RESPONSE_OK, "Successful consume of sku " + purchase.getProductId());
            }

            @Override
            void done(BillingResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.start();
    }

    /** Unbinds from the service. Safe to call more than once and from inside a listener. */
    public void dispose() {
        // disposed is set first, so a Work task finishing or a connection arriving after this
        // point sees it and does nothing.
        disposed = true;
        setupDone = false;
        clearPending();
        // The connection is taken and cleared before unbinding, so a second dispose() finds null
        // and does not unbind again.
        ServiceConnection c = connection;
        connection = null;
        service = null;
        if (c != null) {
            try {
                // A failure to unbind is only logged, and the helper still counts as disposed.
                context.unbindService(c);
            } catch (RuntimeException e) {
                Log.w(TAG, "unbindService failed", e);
            }
        }
    }

    private void clearPending() {
        pendingRequestCode = -1;
        pendingListener = null;
        pendingItemType = null;
    }

    private void deliverSetup(BillingSetupListener listener, BillingResult result) {
        // Called on the UI thread (bindService and onServiceConnected run there).
        if (!disposed) {
            listener.onSetupFinished(result);
        }
    }

    private IInAppBillingService requireService() throws RemoteException {
        IInAppBillingService s = service;
        if (s == null) {
            // The RemoteException makes Work report ERROR_REMOTE_EXCEPTION.
            throw new RemoteException(); // disconnected
        }
        return s;
    }

    /** RESPONSE_CODE of a service answer; absent means OK. The service may send an int or a long. */
    private static int responseCode(Bundle b) {
        // A null bundle gives ERROR_BAD_RESPONSE, and a bundle without the key gives OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return b == null ? ERROR_BAD_RESPONSE : RESPONSE_OK;
        }
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Long) {
            // A long is cast to int, so 7L becomes 7.
            return (int) ((Long) o).longValue();
        }
        return ERROR_BAD_RESPONSE;
    }

    /**
     * Checks the service's SHA1withRSA signature of the purchase data with the app's key. With no
     * key (account info never loaded) the check is skipped; a key or signature that does not parse
     * fails it.
     */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(publicKey)) {
            Log.w(TAG, "No billing public key: purchase signature not checked");
            return true;
        }
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the data string, so the string is
            // passed on unchanged.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature check failed", e);
            return false;
        }
    }

    /**
     * One background billing step: run() off the UI thread, then done() on the UI thread unless the
     * helper was disposed meanwhile. A RemoteException becomes ERROR_REMOTE_EXCEPTION and a
     * JSONException ERROR_BAD_RESPONSE, passed through failed().
     */
    private abstract class Work<T> extends AsyncTask<Void, Void, T> {
        abstract T run() throws RemoteException, JSONException;

        abstract void done(T result);

        @SuppressWarnings("unchecked")
        T failed(BillingResult error) {
            // The unchecked cast holds because every Work here has T as BillingResult or Object.
            return (T) error;
        }

        void start() {
            // The pool executor lets billing steps run side by side instead of queuing behind
            // other AsyncTasks on the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return run();
            } catch (RemoteException e) {
                Log.w(TAG, "Billing service call failed", e);
                return failed(new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception: " + e.getMessage()));
            } catch (JSONException e) {
                Log.w(TAG, "Billing service sent bad JSON", e);
                return failed(new BillingResult(ERROR_BAD_RESPONSE, "Bad JSON from the billing service"));
            }
        }

        @Override
        protected void onPostExecute(T result) {
            // This check runs on the UI thread, where dispose() is also expected to be called.
            if (disposed) {
                Log.d(TAG, "Helper disposed: result dropped: " + result);
                return;
            }
            done(result);
        }
    }
}

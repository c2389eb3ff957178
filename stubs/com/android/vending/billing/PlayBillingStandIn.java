// Stand-in for the Google Play Store's in-app billing service (version 3), which cannot be had here.
// It answers UNPAID: billing is supported, nothing is owned, every asked product id gets details
// under its own type only (an id starting with "sub" is a subscription, any other an in-app
// product), and a purchase ends cancelled. Only a test's own call, answerPaid(true), makes a
// purchase go through (signed with the stand-in's own key pair) and be owned until consumed.
//
// Binding under Robolectric (the helper binds action BIND_ACTION in package PLAY_PACKAGE):
//   ShadowApplication.getInstance()/shadowOf(app).setComponentNameAndServiceForBindService(
//       PlayBillingStandIn.COMPONENT, PlayBillingStandIn.binder(app));
// Robolectric does not run intent senders, so after the app's startIntentSenderForResult a test
// feeds lastBuyResultCode()/lastBuyResultData() to the activity's onActivityResult.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";
    public static final ComponentName COMPONENT = new ComponentName(PLAY_PACKAGE, PlayBillingStandIn.class.getName());

    // The stand-in's signing key pair, made when it loads (no key is kept in the sources). Its
    // public half is the Play key the backend replacement hands the app (the host passes it on).
    private static final KeyPair KEYS = makeKeys();

    /** The X.509 public key (Base64) matching the stand-in's signing key. */
    public static String publicKeyBase64() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyPair makeKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in could not make its key pair", e);
        }
    }

    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** One owned purchase: what getPurchases reports until it is consumed. */
    private static final class Owned {
        final String type, json, signature, token;

        Owned(String type, String json, String signature, String token) {
            this.type = type;
            this.json = json;
            this.signature = signature;
            this.token = token;
        }
    }

    private static final Object lock = new Object();
    private static boolean paid;
    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
    private static int lastBuyResultCode = Activity.RESULT_CANCELED;
    private static Intent lastBuyResultData;
    private static int orderCounter;

    // ---- test-facing controls

    /** A new service binder; its context (made the application context) builds the buy PendingIntents. */
    public static IInAppBillingService.Stub binder(Context context) {
        return new Binder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** true: later purchases go through and are owned until consumed. false (the start): they end cancelled. */
    public static void answerPaid(boolean answerPaid) {
        synchronized (lock) {
            paid = answerPaid;
        }
    }

    /** The price text the details of this product id report (default "$1.99" inapp, "$4.99" subs). */
    public static void setPrice(String sku, String price) {
        synchronized (lock) {
            prices.put(sku, price);
        }
    }

    /** Activity.RESULT_OK for a paid purchase, RESULT_CANCELED otherwise: the result of the last getBuyIntent. */
    public static int lastBuyResultCode() {
        synchronized (lock) {
            return lastBuyResultCode;
        }
    }

    /** The result data the Play purchase screen would return for the last getBuyIntent (null before any). */
    public static Intent lastBuyResultData() {
        synchronized (lock) {
            return lastBuyResultData == null ? null : new Intent(lastBuyResultData);
        }
    }

    /** Back to the start: unpaid, nothing owned, default prices, no last buy. */
    public static void reset() {
        synchronized (lock) {
            paid = false;
            prices.clear();
            owned.clear();
            lastBuyResultCode = Activity.RESULT_CANCELED;
            lastBuyResultData = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }

    // ---- the service

    private static final class Binder extends IInAppBillingService.Stub {
        private final Context context;

        Binder(Context context) {
            this.context = context;
        }

        private static boolean knownType(String type) {
            return "inapp".equals(type) || "subs".equals(type);
        }

        private static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && knownType(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null || !knownType(type)) {
                return response(DEVELOPER_ERROR);
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (lock) {
                for (String id : ids) {
                    if (!type.equals(id.startsWith("sub") ? "subs" : "inapp")) {
                        continue; // the store details a product only under its own type
                    }
                    String price = prices.get(id);
                    if (price == null) {
                        price = "subs".equals(type) ? "$4.99" : "$1.99";
                    }
                    try {
                        details.add(new JSONObject().put("productId", id).put("type", type).put("price", price)
                                .put("title", id).put("description", "Stand-in product " + id).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            Bundle b = response(OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!knownType(type) || sku == null) {
                return response(DEVELOPER_ERROR);
            }
            Intent result = new Intent();
            int resultCode;
            synchronized (lock) {
                if (owned.containsKey(sku)) {
                    return response(ITEM_ALREADY_OWNED);
                }
                if (paid) {
                    String token = "standin-token-" + UUID.randomUUID();
                    String json;
                    try {
                        JSONObject o = new JSONObject().put("orderId", "GPA.STANDIN-" + (++orderCounter))
                                .put("packageName", packageName).put("productId", sku)
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", developerPayload == null ? "" : developerPayload)
                                .put("purchaseToken", token);
                        if ("subs".equals(type)) {
                            o.put("autoRenewing", true);
                        }
                        json = o.toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    String signature = sign(json);
                    owned.put(sku, new Owned(type, json, signature, token));
                    resultCode = Activity.RESULT_OK;
                    result.putExtra("RESPONSE_CODE", OK);
                    result.putExtra("INAPP_PURCHASE_DATA", json);
                    result.putExtra("INAPP_DATA_SIGNATURE", signature);
                } else {
                    resultCode = Activity.RESULT_CANCELED;
                    result.putExtra("RESPONSE_CODE", USER_CANCELED);
                }
                lastBuyResultCode = resultCode;
                lastBuyResultData = result;
            }
            // The Play purchase screen this stands for; nothing here runs it.
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_PACKAGE)
                    .putExtra("sku", sku).putExtra("type", type);
            int flags = PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            Bundle b = response(OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, flags));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (!knownType(type)) {
                return response(DEVELOPER_ERROR);
            }
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
            synchronized (lock) {
                for (Map.Entry<String, Owned> e : owned.entrySet()) {
                    if (e.getValue().type.equals(type)) {
                        skus.add(e.getKey());
                        data.add(e.getValue().json);
                        signatures.add(e.getValue().signature);
                    }
                }
            }
            Bundle b = response(OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (lock) {
                for (Iterator<Owned> it = owned.values().iterator(); it.hasNext();) {
                    Owned o = it.next();
                    if (o.token.equals(purchaseToken)) {
                        if (!"inapp".equals(o.type)) {
                            return DEVELOPER_ERROR;
                        }
                        it.remove();
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    }

    private static String sign(String json) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(KEYS.getPrivate());
            s.update(json.getBytes("UTF-8"));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in could not sign", e);
        }
    }
}

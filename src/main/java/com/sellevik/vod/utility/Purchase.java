package com.sellevik.vod.utility;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the Play billing service reports it: its JSON, the signature and the item type. */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String productId;
    private final String purchaseToken;
    private final String developerPayload;

    /** Throws JSONException if the purchase data is not a JSON object. */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        productId = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        // Older service versions used "token".
        purchaseToken = o.optString("purchaseToken", o.optString("token"));
    }

    /** The SKU. */
    public String getProductId() {
        return productId;
    }

    /** The purchase data JSON exactly as the service sent it. */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getItemType() {
        return itemType;
    }

    String getSignature() {
        return signature;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}

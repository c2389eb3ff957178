/*
 * Parses one SKU's JSON into its id, type, price, title and description, and keeps the raw text
 * for toString. The constructor throws JSONException when the text is not a JSON object. Missing
 * keys come back as empty strings from optString.
 */
package com.sellevik.vod.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;

    String rawJson;
    String sku;

    public SkuDetails(String sku, String jsonSkuDetails) throws JSONException {
        // sku is the caller's value and is kept apart from the productId read from the JSON;
        // nothing here checks that they match.
        this.sku = sku;
        rawJson = jsonSkuDetails;

        JSONObject skuDetailsJson = new JSONObject(rawJson);

        this.productId = skuDetailsJson.optString("productId");
        this.type = skuDetailsJson.optString("type");
        this.price = skuDetailsJson.optString("price");
        this.title = skuDetailsJson.optString("title");
        this.description = skuDetailsJson.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + rawJson;
    }
}

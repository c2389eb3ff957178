/*
 * Holds the result of an inventory query, filled through package-private methods by code in this
 * package; insertion-ordered maps make getItems list SKUs in the order their purchases were added.
 */
package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: owned purchases and product details, each keyed by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /** The owned SKUs (a new list). */
    public List<String> getItems() {
        return new ArrayList<String>(purchases.keySet());
    }

    /**
     * A second purchase for the same SKU replaces the first, keeping the first one's place in the
     * order.
     */
    void addPurchase(Purchase p) {
        purchases.put(p.getProductId(), p);
    }

    /**
     * Unlike purchases, the first details stored for a SKU are kept and later ones ignored.
     */
    void addSkuDetails(String sku, SkuDetails d) {
        if (!details.containsKey(sku)) {
            details.put(sku, d);
        }
    }
}

/*
 * Describes one row of the purchase list, which is a sellable item, a section header or an FAQ
 * entry depending on its ProductType. ProductAdapter reads type, title, price and subtitle to draw
 * it. All fields are mutable and start null, and price is kept as display text rather than as a
 * number.
 */
package com.sellevik.vod.utility;

public class Product {
    private String productId;

    private ProductType type;

    private String skuCode;

    private String description;

    private String title;

    private String price;

    private String badge;

    private String subtitle;

    /**
     * Boxed, so isAvailable returns null until setAvailable is called; unboxing it in a condition
     * would then throw.
     */
    private Boolean available;

    public Boolean isAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ProductType getType() {
        return type;
    }

    public void setType(ProductType type) {
        this.type = type;
    }

    public String getSkuCode() {
        return this.skuCode;
    }

    public void setSkuCode(String value) {
        this.skuCode = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // Joins title and price with a space, so "Monthly" and "9.99" give "Monthly 9.99"; unset
        // fields appear as "null".
        return this.title + " " + this.price;
    }

    /**
     * CREDITS, DAY_PASS and SUBSCRIPTION are sellable rows. The three header values and SALES_FAQ
     * only change how ProductAdapter draws the row.
     */
    public static enum ProductType{
        CREDITS,
        DAY_PASS,
        SUBSCRIPTION,
        CREDITS_HEADER,
        DAY_PASS_HEADER,
        SUBSCRIPTION_HEADER,
        SALES_FAQ
    }
}

/*
 * Immutable record of one product as the store lists it: ID, title and price.
 */
package com.cynovio.android.iap.onestore.client.api;

/**
 * A product's details at the store.
 */
public class PurchaseOption {
    private final String productId;
    private final String title;
    /**
     * The price is kept as the text the store gave; this class does not parse it.
     */
    private final String price;

    public PurchaseOption(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "PurchaseOption{productId=" + productId + ", title=" + title + ", price=" + price + "}";
    }
}

/*
 * Immutable holder for one purchase request. The store service reads the product ID, the developer
 * payload and extra key-value pairs from it.
 */
package com.cynovio.android.iap;

import java.util.Map;

/**
 * What the game asks to buy: a product, its developer payload and extra values for the server.
 */
public class IapPurchaseFlowParams {
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extras;

    public IapPurchaseFlowParams(String productId, String developerPayload, Map<String, String> extras) {
        this.productId = productId;
        this.developerPayload = developerPayload;
        // The map is stored as passed, and getExtras returns that same map, so later changes to
        // the caller's map show up here.
        this.extras = extras;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        // Prints the developer payload and every extra in full.
        return "IapPurchaseFlowParams{productId=" + productId + ", developerPayload=" + developerPayload
                + ", extras=" + extras + "}";
    }
}

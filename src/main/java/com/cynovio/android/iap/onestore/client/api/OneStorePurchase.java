/*
 * Parses the store's purchase JSON as soon as it is created and keeps the raw string and signature
 * unchanged. The raw string serves as both purchase data and receipt, so the signature can be
 * checked against exactly the bytes the store sent.
 */
package com.cynovio.android.iap.onestore.client.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase at the store: the store's purchase JSON and its signature.
 */
public class OneStorePurchase {
    private final String purchaseData;
    private final String signature;
    private final String productId;
    private final String paymentId;
    private final String developerPayload;

    public OneStorePurchase(String purchaseData, String signature) throws JSONException {
        // Parsing comes before any field is set, so malformed JSON throws JSONException and no
        // object is created.
        JSONObject json = new JSONObject(purchaseData);
        this.purchaseData = purchaseData;
        this.signature = signature;
        // getString throws JSONException if productId or purchaseId is missing.
        this.productId = json.getString("productId");
        // The store's "purchaseId" value becomes the payment ID.
        this.paymentId = json.getString("purchaseId");
        // A missing developerPayload key gives null rather than an empty string.
        this.developerPayload = json.optString("developerPayload", null);
    }

    public String getProductId() {
        return productId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * The receipt is the signed purchase data.
     */
    public String getReceipt() {
        return purchaseData;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "OneStorePurchase{productId=" + productId + ", paymentId=" + paymentId + "}";
    }
}

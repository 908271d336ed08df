/*
 * Immutable record of a purchase checked by the billing server. It holds a payment sequence,
 * payment ID, product ID and access token, each of which can be read back except the sequence.
 */
package com.cynovio.android.iap;

/**
 * A purchase that the billing server verified.
 */
public class IapPurchase {
    private final String paymentSeq;
    private final String paymentId;
    private final String productId;
    private final String accessToken;

    public IapPurchase(String paymentSeq, String paymentId, String productId, String accessToken) {
        this.paymentSeq = paymentSeq;
        this.paymentId = paymentId;
        this.productId = productId;
        this.accessToken = accessToken;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getProductId() {
        return productId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        // The access token is left out of the printed form. The payment sequence is shown only
        // here.
        return "IapPurchase{paymentSeq=" + paymentSeq + ", paymentId=" + paymentId
                + ", productId=" + productId + "}";
    }
}

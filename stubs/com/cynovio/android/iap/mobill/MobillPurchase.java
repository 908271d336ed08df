/*
 * Stand-in (stubs/) for a purchase that the maker's billing server verified.
 */
package com.cynovio.android.iap.mobill;

public class MobillPurchase {
    private final String paymentSeq;
    private final String paymentId;
    private final String productId;
    private final String userId;
    private final String accessToken;
    String status = "VERIFIED";

    MobillPurchase(String paymentSeq, String paymentId, String productId, String userId, String accessToken) {
        this.paymentSeq = paymentSeq;
        this.paymentId = paymentId;
        this.productId = productId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getProductId() {
        return productId;
    }

    String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

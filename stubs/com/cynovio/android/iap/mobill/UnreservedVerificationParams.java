/*
 * Stand-in (stubs/) for the parameters of an unreserved purchase's verification at the maker's
 * billing server.
 */
package com.cynovio.android.iap.mobill;

public class UnreservedVerificationParams {
    String productId;
    String purchaseData;
    String purchaseSignature;
    float price;
    String priceCurrencyCode;
    String userId;
    String countryCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final UnreservedVerificationParams params = new UnreservedVerificationParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setPurchaseData(String purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public Builder setPurchaseSignature(String purchaseSignature) {
            params.purchaseSignature = purchaseSignature;
            return this;
        }

        public Builder setPrice(float price) {
            params.price = price;
            return this;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            params.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setUserId(String userId) {
            params.userId = userId;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            params.countryCode = countryCode;
            return this;
        }

        public UnreservedVerificationParams build() {
            return params;
        }
    }
}

/*
 * Stand-in (stubs/) for the parameters of a purchase reservation at the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

import java.util.Map;

public class ReservationParams {
    String productId;
    String productType;
    float price;
    String priceCurrencyCode;
    String userId;
    String developerPayload;
    String countryCode;
    Map<String, String> extras;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ReservationParams params = new ReservationParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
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

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            params.countryCode = countryCode;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            params.extras = extras;
            return this;
        }

        public ReservationParams build() {
            return params;
        }
    }
}

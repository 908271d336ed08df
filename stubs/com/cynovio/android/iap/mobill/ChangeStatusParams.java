/*
 * Stand-in (stubs/) for the parameters of a purchase status change at the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

public class ChangeStatusParams {
    String accessToken;
    String purchaseStatus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ChangeStatusParams params = new ChangeStatusParams();

        public Builder setAccessToken(String accessToken) {
            params.accessToken = accessToken;
            return this;
        }

        public Builder setPurchaseStatus(String purchaseStatus) {
            params.purchaseStatus = purchaseStatus;
            return this;
        }

        public ChangeStatusParams build() {
            return params;
        }
    }
}

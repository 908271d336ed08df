/*
 * Stand-in (stubs/) for the parameters of a reserved purchase's verification at the maker's
 * billing server.
 */
package com.cynovio.android.iap.mobill;

public class ReservedVerificationParams {
    String productId;
    String paymentSequence;
    String purchaseData;
    String purchaseSignature;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ReservedVerificationParams params = new ReservedVerificationParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setPaymentSequence(String paymentSequence) {
            params.paymentSequence = paymentSequence;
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

        public ReservedVerificationParams build() {
            return params;
        }
    }
}

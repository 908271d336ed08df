/*
 * Immutable record of a purchase reserved at the billing server: product type, product ID, payment
 * sequence, access token and user ID. It can only be created through newBuilder, because both
 * constructors are private. Only the payment sequence can be read back.
 */
package com.cynovio.android.iap;

/**
 * A purchase reserved at the billing server before the store's purchase screen opens.
 */
public class IapReservation {
    private final String productType;
    private final String productId;
    private final String paymentSeq;
    private final String accessToken;
    private final String userId;

    private IapReservation(Builder builder) {
        this.productType = builder.productType;
        this.productId = builder.productId;
        // The Builder's paymentSequence becomes the field paymentSeq.
        this.paymentSeq = builder.paymentSequence;
        this.accessToken = builder.accessToken;
        this.userId = builder.userId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    @Override
    public String toString() {
        // The access token is printed as "(hidden)" when present and as "null" when absent, so
        // logging a reservation never shows the token.
        return "IapReservation{productType=" + productType + ", productId=" + productId
                + ", paymentSeq=" + paymentSeq + ", userId=" + userId
                + ", accessToken=" + (accessToken != null ? "(hidden)" : "null") + "}";
    }

    /**
     * Each setter stores its value and returns the Builder for chaining. Any field that is not set
     * stays null in the built reservation.
     */
    public static class Builder {
        private String productType;
        private String productId;
        private String paymentSequence;
        private String accessToken;
        private String userId;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPaymentSequence(String paymentSequence) {
            this.paymentSequence = paymentSequence;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public IapReservation build() {
            return new IapReservation(this);
        }
    }
}

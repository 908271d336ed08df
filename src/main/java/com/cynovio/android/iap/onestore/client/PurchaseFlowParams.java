/*
 * Holds the product id, type, name and optional developer payload that launchPurchaseFlow sends to
 * the billing client. The Builder requires the first three to be non-empty, while the public
 * constructor checks nothing.
 */
package com.cynovio.android.iap.onestore.client;

import com.cynovio.android.util.Validate;

/**
 * OneStore IAP purchase parameters
 */
public class PurchaseFlowParams {

    private final String productType;
    private final String productId;
    private final String productName;
    /**
     * Optional and may be null; launchPurchaseFlow sends null as an empty string.
     */
    private final String developerPayload;

    /**
     * Parameters come in the order id, type, name, payload, not in field order, so positional
     * calls must follow this order.
     */
    public PurchaseFlowParams(String productId, String productType, String productName, String developerPayload) {
        this.productId = productId;
        this.productType = productType;
        this.productName = productName;
        this.developerPayload = developerPayload;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {

        private String productType;
        private String productId;
        private String productName;
        private String developerPayload;

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        private Builder() {

        }

        /**
         * Validates before building, so an instance from build always has a non-empty id, type and
         * name; the payload is not checked.
         */
        public PurchaseFlowParams build() {
            Validate.notNullOrEmpty(productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(productType, "Product type cannot be null or empty.");
            Validate.notNullOrEmpty(productName, "Product name cannot be null or empty.");

            return new PurchaseFlowParams(
                    productId,
                    productType,
                    productName,
                    developerPayload
            );
        }
    }
}

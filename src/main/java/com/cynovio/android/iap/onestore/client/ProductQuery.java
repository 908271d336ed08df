/*
 * Holds a product type name and a list of product IDs, usually assembled through the nested
 * Builder. Its build() rejects a null or empty type and a null ID list. The public constructor
 * does no checks, so these rules hold only for instances made with build().
 */
package com.cynovio.android.iap.onestore.client;

import com.cynovio.android.util.Validate;

import java.util.List;

public class ProductQuery {
    private final String productType;
    private final List<String> productIds;

    public ProductQuery(String productType, List<String> productIds) {
        this.productType = productType;
        this.productIds = productIds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;
        /**
         * Stays null until setProductIds is called, so build() fails if the setter is skipped.
         */
        private List<String> productIds;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        private Builder() {
        }

        public Builder setProductIds(List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        public ProductQuery build() {
            Validate.notNullOrEmpty(productType, "Product type cannot be null or empty.");
            // Only null is rejected; an empty ID list passes.
            Validate.notNull(productIds, "Product ID list cannot be null.");
            return new ProductQuery(productType, productIds);
        }
    }
}

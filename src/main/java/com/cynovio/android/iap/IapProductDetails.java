/*
 * Adds store price data to a registered product. A Builder wraps an IapProduct and copies its ID
 * and title, which the store's values may then replace. build passes the Builder to the private
 * constructor, which takes the sequence, type and activated flag from the wrapped product and
 * everything else from the Builder.
 */
package com.cynovio.android.iap;

/**
 * A registered product joined with the store's details and price.
 */
public class IapProductDetails extends IapProduct {
    private final float price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String localizedPrice;

    private IapProductDetails(Builder builder) {
        // Sequence, type and activated always come from the original product. ID and title come
        // from the Builder, which may have overridden them.
        super(builder.product.getProductSequence(), builder.productId, builder.product.getProductType(),
                builder.productTitle, builder.product.isActivated());
        // Price fields that were never set stay at 0 or null.
        this.price = builder.price;
        this.priceAmountMicros = builder.priceAmountMicros;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.localizedPrice = builder.localizedPrice;
    }

    public float getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    @Override
    public String toString() {
        // The printout leaves out the product sequence and the activated flag.
        return "IapProductDetails{productId=" + getProductId() + ", productType=" + getProductType()
                + ", title=" + getProductTitle() + ", price=" + price + ", micros=" + priceAmountMicros
                + ", currency=" + priceCurrencyCode + ", localizedPrice=" + localizedPrice + "}";
    }

    /**
     * Each setter changes only its own field and returns the Builder so calls can be chained.
     * Nothing keeps price, micros and localizedPrice consistent with one another.
     */
    public static class Builder {
        private final IapProduct product;
        private String productId;
        private String productTitle;
        private float price;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String localizedPrice;

        /**
         * The product must not be null, because its getters are called here. For example, wrapping
         * a product with ID "gem" and then calling setProductTitle("Gems") builds details with ID
         * "gem" and title "Gems".
         */
        public Builder(IapProduct product) {
            this.product = product;
            this.productId = product.getProductId();
            this.productTitle = product.getProductTitle();
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductTitle(String productTitle) {
            this.productTitle = productTitle;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

        public Builder setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setLocalizedPrice(String localizedPrice) {
            this.localizedPrice = localizedPrice;
            return this;
        }

        public IapProductDetails build() {
            return new IapProductDetails(this);
        }
    }
}

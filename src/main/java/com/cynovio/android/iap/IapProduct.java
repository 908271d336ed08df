/*
 * Immutable record of a product as the billing server registered it: its sequence, ID, type, title
 * and an activated flag. The fields are set in the constructor and are only read after that.
 */
package com.cynovio.android.iap;

/**
 * A product registered at the billing server.
 */
public class IapProduct {
    private final String productSequence;
    private final String productId;
    private final String productType;
    private final String productTitle;
    /**
     * Store services can use this flag to turn down inactive products, as
     * IapExceptions.newProductNotActivated does.
     */
    private final boolean activated;

    public IapProduct(String productSequence, String productId, String productType,
                      String productTitle, boolean activated) {
        this.productSequence = productSequence;
        this.productId = productId;
        this.productType = productType;
        this.productTitle = productTitle;
        this.activated = activated;
    }

    public String getProductSequence() {
        return productSequence;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public boolean isActivated() {
        return activated;
    }

    @Override
    public String toString() {
        // The sequence is printed under the label productSeq and the title under the label title.
        return "IapProduct{productSeq=" + productSequence + ", productId=" + productId
                + ", productType=" + productType + ", title=" + productTitle
                + ", activated=" + activated + "}";
    }
}

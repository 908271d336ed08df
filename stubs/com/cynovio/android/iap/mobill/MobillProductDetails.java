/*
 * Stand-in (stubs/) for a product registered at the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

public class MobillProductDetails {
    private final String productSeq;
    private final String productId;
    private final String productType;
    private final String productName;
    private final boolean activated;

    MobillProductDetails(String productSeq, String productId, String productType, String productName,
                         boolean activated) {
        this.productSeq = productSeq;
        this.productId = productId;
        this.productType = productType;
        this.productName = productName;
        this.activated = activated;
    }

    public String getProductSeq() {
        return productSeq;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isActivated() {
        return activated;
    }
}

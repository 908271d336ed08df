/*
 * Converts a billing server product into an IapProduct by copying its fields one to one.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillProductDetails;

/**
 * Makes {@link IapProduct}s from the billing server's products.
 */
public final class IapProductFactory {
    private IapProductFactory() {
    }

    public static IapProduct newProduct(MobillProductDetails details) {
        // The server's product name becomes the IapProduct's title.
        return new IapProduct(details.getProductSeq(), details.getProductId(), details.getProductType(),
                details.getProductName(), details.isActivated());
    }
}

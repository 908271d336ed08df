/*
 * Converts a billing server purchase into an IapPurchase by copying its four fields one to one.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillPurchase;

/**
 * Makes {@link IapPurchase}s from the billing server's purchases.
 */
public final class IapPurchaseFactory {
    private IapPurchaseFactory() {
    }

    public static IapPurchase newPurchase(MobillPurchase purchase) {
        return new IapPurchase(purchase.getPaymentSeq(), purchase.getPaymentId(), purchase.getProductId(),
                purchase.getAccessToken());
    }
}

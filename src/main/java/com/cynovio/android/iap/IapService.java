/*
 * Interface that each store's in-app purchase service implements. Results come back through the
 * listener types declared here. Queries answer through the listener passed with each call, while
 * purchase outcomes go to the PurchasesUpdatedListener held by IapConfiguration.
 */
package com.cynovio.android.iap;

import android.app.Activity;

import java.util.List;

/**
 * An in-app purchase service that the IAP core loads for one store.
 */
public interface IapService {

    void startSetup(SetupFinishedListener listener);

    void setUserId(String userId);

    String getUserId();

    /**
     * Returns nothing and takes no listener; the purchase outcome is reported as a list of
     * IapPurchaseResult through PurchasesUpdatedListener.
     */
    void launchPurchaseFlow(Activity activity, IapPurchaseFlowParams purchaseFlowParams);

    void queryActivatedPurchases(Activity activity, PurchasesResponseListener listener);

    void queryConsumablePurchases(Activity activity, PurchasesResponseListener listener);

    void queryProductDetails(Activity activity, ProductDetailsResponseListener listener);

    void querySubscriptionsStatus(Activity activity, boolean includePending,
                                  SubscriptionsStatusResponseListener listener);

    void dispose();

    /**
     * A single callback can deliver several purchase results, each with its own success or
     * failure.
     */
    interface PurchasesUpdatedListener {
        void onPurchasesUpdated(List<IapPurchaseResult> purchaseResults);
    }

    interface SetupFinishedListener {
        void onSetupFinished(IapResult result);
    }

    interface PurchasesResponseListener {
        void onPurchasesResponse(IapResult result, List<IapPurchase> purchases);
    }

    interface ProductDetailsResponseListener {
        /**
         * Registered products that could not be priced come back in invalidProducts, apart from
         * the priced details list.
         */
        void onProductDetailsResponse(IapResult result, List<IapProductDetails> productDetailsList,
                                      List<IapProduct> invalidProducts);
    }

    interface SubscriptionsStatusResponseListener {
        void onSubscriptionsStatusResponse(IapResult result, List<IapPurchase> subscriptions);
    }
}

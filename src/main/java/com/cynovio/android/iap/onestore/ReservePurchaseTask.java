/*
 * Reserves a purchase through the client. call() logs a debug event naming the product, then
 * reserve() passes the product's type, id and price to the client along with the optional user
 * fields. When the client fails, the failure is logged as an error event with the product attached
 * and then rethrown as the same exception, so callers still get the client's original
 * IapException. The logging helpers share the RESERVE_PURCHASE tag and the stored userId.
 */
package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapTask;

import java.util.Map;

/**
 * Reserves the purchase.
 *
 * Asks the client to reserve a purchase for one product. The userId, developerPayload and
 * extraParams may each be null, and they are passed to the client unchanged.
 */
class ReservePurchaseTask extends IapTask<IapReservation> {

    private static final String TAG = "ReservePurchaseTask";

    private final OneStoreIapClient client;
    private final String userId;
    private final String developerPayload;
    private final IapProductDetails productDetails;
    private final Map<String, String> extraParams;

    ReservePurchaseTask(@NonNull OneStoreIapClient client,
                        @NonNull IapProductDetails productDetails,
                        @Nullable String userId,
                        @Nullable String developerPayload,
                        @Nullable Map<String, String> extraParams) {
        this.client = client;
        this.productDetails = productDetails;
        this.userId = userId;
        this.developerPayload = developerPayload;
        this.extraParams = extraParams;
    }

    @NonNull
    @Override
    public IapReservation call() throws IapException {
        IapLog.d(TAG, "Execute the purchase reservation task." +
            "\nproductDetails: " + productDetails +
            "\nuserId: " + userId);

        // The debug event is logged before the reservation, so it is recorded even when the client
        // call fails.
        logEvent("Reserve purchase flow(" + productDetails.getProductId() + ").");

        return reserve(productDetails, userId, developerPayload, extraParams);
    }

    /**
     * Reserves the purchase.
     *
     * @param productDetails Product details to purchase.
     * @param userId         User identifier.
     * @return A purchase reservation result.
     */
    private IapReservation reserve(@NonNull IapProductDetails productDetails,
                                   @Nullable String userId,
                                   @Nullable String developerPayload,
                                   @Nullable Map<String, String> extraParams) throws IapException {
        try {
            return client.reservePurchase(productDetails.getProductType(), productDetails.getProductId(), productDetails.getPrice(), userId, developerPayload, extraParams);
        } catch (IapException e) {
            // IapProductDetails is accepted where an IapProduct is expected, so the error event
            // carries the product that was being reserved.
            logFailure(e, productDetails);
            // Rethrowing gives the caller the same failure the client reported, and logging is the
            // only side effect.
            throw e;
        }
    }

    private void logEvent(@NonNull String description) {
        PurchaseEventLogger.logDebug(client, "RESERVE_PURCHASE", description, userId);
    }

    /**
     * iapProduct is marked Nullable, but this class only passes the product details that are being
     * reserved.
     */
    private void logFailure(@NonNull IapException e, @Nullable IapProduct iapProduct) {
        PurchaseEventLogger.logError(client, "RESERVE_PURCHASE", e.getMessage(), userId, e.getResult(), iapProduct);
    }

}

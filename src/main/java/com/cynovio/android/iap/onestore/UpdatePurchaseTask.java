package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.iap.onestore.util.OneStoreResultConverter;
import com.cynovio.android.util.TextUtil;

/**
 * Updates the purchase.
 *
 * Completes a purchase after a store purchase flow returns its response code and purchase.
 */
class UpdatePurchaseTask extends IapTask<IapPurchase> {

    private static final String TAG = "UpdatePurchaseTask";

    private final OneStoreIapClient client;
    private final String userId;
    private final int responseCode;
    private final OneStorePurchase purchase;

    UpdatePurchaseTask(@NonNull OneStoreIapClient client,
                       @Nullable String userId,
                       int responseCode,
                       @Nullable OneStorePurchase purchase) {
        this.client = client;
        this.userId = userId;
        this.responseCode = responseCode;
        this.purchase = purchase;
    }

    @NonNull
    private IapProduct queryProduct(@NonNull String productId) throws IapException {
        try {
            return client.getProduct(productId, false);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product." + e);
            logFailure(e);
            throw e;
        }
    }

    @NonNull
    @Override
    public IapPurchase call() throws IapException {
        IapLog.d(TAG, "Execute the purchases updating task." +
            "\nuserId: " + userId +
            "\nresponseCode: " + responseCode +
            "\npurchase: " + purchase);

        logEvent("Update purchase (responseCode: " + responseCode + ").");

        // The response code is checked first, so a store error is reported even when the purchase
        // is null.
        checkResponseCode(responseCode);

        if (purchase == null) {
            // Code 5 marks missing input: a null purchase here, or an empty user id below.
            IapException e = new IapException(5, "Purchase cannot be null.");
            logFailure(e);
            throw e;
        }

        // An empty userId is rejected before any product or payload work begins.
        if (TextUtil.isEmpty(userId)) {
            IapLog.i(TAG, "User id is null or empty.");
            IapException e = new IapException(5, "User id is null or empty.");
            logFailure(e);
            throw e;
        }

        IapPurchase updatedPurchase = processPurchase(purchase, userId);

        IapLog.d(TAG, "Purchases updating task finished: " + updatedPurchase);

        return updatedPurchase;
    }

    /**
     * Processes the purchase.
     *
     * @param purchase A purchase.
     * @param userId   A user identifier.
     * @return The processed purchase data.
     * @throws IapException Purchase is failed
     */
    private IapPurchase processPurchase(@NonNull OneStorePurchase purchase, @NonNull String userId) throws IapException {
        // A reserved payload goes to signature verification. Any other purchase gets a payload
        // rebuilt from product data.
        ReservedPurchasePayload reservedPayload = PayloadFactory.toReservedPayload(purchase);
        if (reservedPayload != null) {
            return purchaseReserved(purchase, userId, reservedPayload);
        }

        IapLog.i(TAG, "DeveloperPayload of purchase is null.");

        // Create developer payload as purchase flow logic.
        if (TextUtil.isEmpty(this.userId)) {
            IapLog.i(TAG, "User id is null or empty.");
            // This path reports USER_ID_NOT_REGISTERED, not code 5.
            IapResult error = IapResults.USER_ID_NOT_REGISTERED;
            logFailure(error);
            throw new IapException(error);
        }

        // The product type of the queried product selects the store product type for the details
        // query.
        IapProduct product = queryProduct(purchase.getProductId());
        PurchaseOption productDetails = queryProductDetails(product.getProductType(), purchase.getProductId());
        NonReservedPurchasePayload payload = PayloadFactory.createNonReservedPayload(product, productDetails, this.userId);
        return reprocessPurchase(purchase, userId, payload);
    }

    /**
     * Checks the response code.
     *
     * @param responseCode A response code.
     * @throws IapException If the response is error.
     */
    private void checkResponseCode(int responseCode) throws IapException {
        // Codes that are not errors return without effect. Error codes are converted to an
        // IapResult, logged and thrown.
        OneStoreResult onestoreResult = OneStoreResult.fromResponseCode(responseCode);
        if (onestoreResult.isFailure()) {
            IapResult result = OneStoreResultConverter.toIapResult(onestoreResult);
            logFailure(result);
            throw new IapException(result);
        }
    }

    /**
     * Queries the product details.
     *
     * @param productType Product type.
     * @param productId   Product ID.
     * @return product details.
     * @throws IapException If the product query fails.
     */
    @NonNull
    private PurchaseOption queryProductDetails(String productType, @NonNull String productId) throws IapException {
        try {
            return client.getRegisteredProduct(OneStoreIapClient.getOneStoreProductType(productType), productId);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product details." + e);
            logFailure(e);
            throw e;
        }
    }

    /**
     * Purchases the reserved purchase.
     *
     * @param purchase        An item which has been purchased.
     * @param userId          A user id.
     * @param reservedPayload A reserved purchase payload.
     * @return The purchased item.
     * @throws IapException If a purchase fails.
     */
    private IapPurchase purchaseReserved(@NonNull OneStorePurchase purchase,
                                         @NonNull String userId,
                                         @NonNull ReservedPurchasePayload reservedPayload) throws IapException {
        try {
            return new SignatureVerifyPurchaseTask(client, purchase, userId, reservedPayload).call();
        } catch (IapException e) {
            // The exception is logged and rethrown unchanged, so callers get the original result.
            IapLog.e(TAG, "Failed to purchase: " + e);
            throw e;
        }
    }

    /**
     * Processes the purchase.
     *
     * @param purchase An item which has been purchased.
     * @param userId   A user id.
     * @param payload  A non-reserved purchase payload.
     * @return A purchased item.
     * @throws IapException If a purchase fails.
     */
    @NonNull
    private IapPurchase reprocessPurchase(@NonNull OneStorePurchase purchase,
                                          @NonNull String userId,
                                          @NonNull NonReservedPurchasePayload payload) throws IapException {
        try {
            return new ProcessPurchaseTask(client, purchase, userId, payload).call();
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to purchase: " + e);
            throw e;
        }
    }

    private void logEvent(@NonNull String description) {
        PurchaseEventLogger.logDebug(client, "UPDATE_PURCHASES", description, userId);
    }

    private void logFailure(@NonNull IapResult result) {
        logFailure(new IapException(result));
    }

    /**
     * The task's own purchase is attached, which is null when the missing purchase caused the
     * failure.
     */
    private void logFailure(@NonNull IapException e) {
        logFailure(e, purchase);
    }

    private void logFailure(@NonNull IapException e, @Nullable OneStorePurchase purchase) {
        PurchaseEventLogger.logError(client, "UPDATE_PURCHASES", e.getMessage(), userId, e.getResult(), purchase);
    }

}

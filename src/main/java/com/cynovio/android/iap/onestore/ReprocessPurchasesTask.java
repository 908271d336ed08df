package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.iap.onestore.legacy.LegacyPurchasePayload;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Processes purchases.
 *
 * Handles pending store purchases for one or more product types, then appends the results of
 * the legacy database pass.
 */
class ReprocessPurchasesTask extends IapTask<List<IapPurchaseResult>> {

    private static final String TAG = "ReprocessPurchasesTask";

    private final OneStoreIapClient client;
    private final List<String> productTypes;
    private final String userId;

    private ReprocessPurchasesTask(@NonNull OneStoreIapClient client,
                                   @NonNull List<String> productTypes,
                                   @NonNull String userId) {
        this.client = client;
        this.productTypes = productTypes;
        this.userId = userId;
    }

    ReprocessPurchasesTask(@NonNull OneStoreIapClient client,
                           @NonNull String[] productTypes,
                           @NonNull String userId) {
        // Arrays.asList is backed by the caller's array. Later writes to that array change the
        // types this task iterates.
        this(client, Arrays.asList(productTypes), userId);
    }

    ReprocessPurchasesTask(@NonNull OneStoreIapClient client,
                           @NonNull String productType,
                           @NonNull String userId) {
        // This is the single-type form. The task still runs the legacy pass after it.
        this(client, Collections.singletonList(productType), userId);
    }

    /**
     * Processes the purchase.
     *
     * @param purchase A purchase.
     * @return The processed purchase data.
     * @throws IapException Purchase is failed
     */
    private IapPurchase processPurchase(@NonNull OneStorePurchase purchase) throws IapException {
        // The checks run in a fixed order: reserved, then non-reserved, then legacy. The first
        // parser that returns non-null decides the path, and later forms are never tried for that
        // purchase.
        ReservedPurchasePayload reservedPayload = PayloadFactory.toReservedPayload(purchase);
        if (reservedPayload != null) {
            // A reserved purchase.
            return purchaseReserved(purchase, userId, reservedPayload);
        }

        NonReservedPurchasePayload nonReservedPayload = PayloadFactory.toNonReservedPayload(purchase);
        if (nonReservedPayload != null) {
            // A non-reserved purchase.
            return reprocessPurchase(purchase, userId, nonReservedPayload);
        }

        // If no payload form matches, the user check is skipped and the payload is rebuilt from
        // the product, the same as for a legacy purchase.
        LegacyPurchasePayload legacyPayload = PayloadFactory.toLegacyPayload(purchase);
        if (legacyPayload != null) {
            try {
                // Verify user id for legacy purchase.
                if (legacyPayload.matchesUser(userId) == false) {
                    // Code 6 is shared with the legacy task and ProcessPurchaseTask for a purchase
                    // made under another user.
                    IapException e = new IapException(6, "Purchase made with another user ID.");
                    logFailure(e, purchase);
                    throw e;
                }
            } catch (NoSuchAlgorithmException e) {
                throw IapExceptions.newNoSuchAlgorithmException(e);
            }
        }

        // The product type comes from the queried product and picks the store product type for the
        // details query.
        IapProduct product = queryProduct(purchase);
        PurchaseOption productDetails = queryProductDetails(product.getProductType(), purchase);
        NonReservedPurchasePayload payload = PayloadFactory.createNonReservedPayload(product, productDetails, userId);
        return reprocessPurchase(purchase, userId, payload);
    }

    @Override
    public List<IapPurchaseResult> call() throws IapException {
        IapLog.d(TAG, "Execute the purchases reprocessing task." +
            "\nuserId: " + userId +
            "\nproductTypes: " + productTypes);

        List<IapPurchaseResult> results = new ArrayList<>();
        for (String productType : productTypes) {
            IapLog.d(TAG, "Start to reprocess purchases(" + productType + ")");

            // This runs once per product type, so a failure on one type stops the types listed
            // after it.
            List<OneStorePurchase> purchases = queryPurchases(productType);
            if (!purchases.isEmpty()) {
                logReprocess("Reprocess purchases (productType: "
                    + productType + ", " + purchases.size() + " purchases).");
            }

            for (OneStorePurchase purchase : purchases) {
                IapLog.d(TAG, "Purchase: " + purchase);

                IapPurchaseResult purchaseResult;
                try {
                    IapPurchase iapPurchase = processPurchase(purchase);
                    purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);
                } catch (IapException e) {
                    purchaseResult = new IapPurchaseResult(e);
                }
                results.add(purchaseResult);
            }
        }

        // Process legacy purchases
        results.addAll(new ReprocessLegacyPurchasesTask(client, userId).call());

        IapLog.d(TAG, "Purchases reprocessing task finished: " + results);
        return results;
    }

    /**
     * Queries the purchases.
     *
     * @param productType Product type.
     * @return A list of purchase.
     * @throws IapException If a query fails.
     */
    @NonNull
    private List<OneStorePurchase> queryPurchases(String productType) throws IapException {
        try {
            return client.queryOneStorePurchases(productType);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query purchases: " + e);
            // No purchase is known when the query fails, so the error event carries none.
            logFailure(e);
            throw e;
        }
    }

    /**
     * Queries the product.
     *
     * @param purchase A purchase.
     * @return A product.
     * @throws IapException if the product query fails.
     */
    @NonNull
    private IapProduct queryProduct(@NonNull OneStorePurchase purchase) throws IapException {
        try {
            return client.getProduct(purchase.getProductId(), false);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product." + e);
            logFailure(e, purchase);
            throw e;
        }
    }

    /**
     * Queries the product details.
     *
     * @param productType Product type.
     * @param purchase    A purchase.
     * @return Product details.
     * @throws IapException If the product query fails.
     */
    @NonNull
    private PurchaseOption queryProductDetails(String productType,
                                               @NonNull OneStorePurchase purchase) throws IapException {
        try {
            return client.getRegisteredProduct(OneStoreIapClient.getOneStoreProductType(productType), purchase.getProductId());
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query product details." + e);
            logFailure(e, purchase);
            throw e;
        }
    }

    /**
     * Purchases the reserved purchase.
     *
     * @param purchase       An item which has been purchased.
     * @param userId         A user id.
     * @param reservePayload A reserved purchase payload.
     * @return The purchased item.
     * @throws IapException If a purchase fails.
     */
    private IapPurchase purchaseReserved(@NonNull OneStorePurchase purchase,
                                         @NonNull String userId,
                                         @NonNull ReservedPurchasePayload reservePayload) throws IapException {
        // Reserved purchases go through signature verification rather than ProcessPurchaseTask.
        return new SignatureVerifyPurchaseTask(client, purchase, userId, reservePayload).call();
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
        return new ProcessPurchaseTask(client, purchase, userId, payload).call();
    }

    private void logReprocess(@NonNull String description) {
        PurchaseEventLogger.logDebug(client, "REPROCESS_PURCHASES", description, userId);
    }

    /**
     * This is the overload for errors with no purchase attached.
     */
    private void logFailure(@NonNull IapException e) {
        logFailure(e, null);
    }

    private void logFailure(@NonNull IapException e, @Nullable OneStorePurchase purchase) {
        PurchaseEventLogger.logError(client, "REPROCESS_PURCHASES", e.getMessage(), userId, e.getResult(), purchase);
    }

}

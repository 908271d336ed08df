package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;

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
import com.cynovio.android.iap.onestore.legacy.LegacyPurchaseDatabase;
import com.cynovio.android.iap.onestore.legacy.LegacyPurchasePayload;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes legacy purchases.
 */
public class ReprocessLegacyPurchasesTask extends IapTask<List<IapPurchaseResult>> {

    private static final String TAG = "ReprocessLegacyPurchasesTask";

    private final OneStoreIapClient client;
    private final String userId;
    private final LegacyPurchaseDatabase legacyDatabase;

    ReprocessLegacyPurchasesTask(@NonNull OneStoreIapClient client, @NonNull String userId) {
        this.client = client;
        this.userId = userId;
        // The database is opened with the client's context when the task is built, not when it
        // runs.
        this.legacyDatabase = new LegacyPurchaseDatabase(client.getContext());
    }

    /**
     * Processes a legacy purchase.
     *
     * @param purchase A legacy purchase.
     * @return the processed purchase data.
     * @throws IapException if a purchase fails.
     */
    private IapPurchase processLegacyPurchase(@NonNull OneStorePurchase purchase) throws IapException {
        // A null legacy payload skips the user check entirely. The purchase is still processed,
        // with a payload rebuilt from product data.
        LegacyPurchasePayload legacyPayload = PayloadFactory.toLegacyPayload(purchase);
        if (legacyPayload != null) {
            try {
                // Verify user id for legacy purchase.
                if (legacyPayload.matchesUser(userId) == false) {
                    // Code 6 is the same one ProcessPurchaseTask uses when the user does not
                    // match, so callers see one code for this case.
                    IapException e = new IapException(6, "Purchase made with another user ID.");
                    logFailure(e, purchase);
                    throw e;
                }
            } catch (NoSuchAlgorithmException e) {
                // The checked algorithm error is wrapped so the caller only has to handle
                // IapException.
                throw IapExceptions.newNoSuchAlgorithmException(e);
            }
        }

        // The product type comes from the queried product, not from the purchase. That type
        // selects the store product type used for the details lookup.
        IapProduct product = queryProduct(purchase);
        PurchaseOption productDetails = queryProductDetails(product.getProductType(), purchase);
        // The payload is rebuilt with the current userId, so the later verification checks against
        // this user.
        NonReservedPurchasePayload payload = PayloadFactory.createNonReservedPayload(product, productDetails, userId);
        return reprocessPurchase(purchase, userId, payload);
    }

    @Override
    public List<IapPurchaseResult> call() {
        IapLog.d(TAG, "Execute the legacy purchases reprocessing task." +
            "\nuserId: " + userId);

        List<LegacyPurchaseDatabase.LegacyPurchaseData> legacyPurchases = getLegacyPurchases();
        IapLog.d(TAG, legacyPurchases.size() + " legacy purchases exist.");
        if (!legacyPurchases.isEmpty()) {
            logReprocess("Reprocess legacy purchases(" + legacyPurchases.size() + " purchases).");
        }

        List<IapPurchaseResult> results = new ArrayList<>();
        for (LegacyPurchaseDatabase.LegacyPurchaseData legacyData : legacyPurchases) {
            OneStorePurchase purchase = legacyData.getPurchase();

            IapLog.d(TAG, "Legacy purchase: " + purchase);

            IapPurchaseResult purchaseResult;
            try {
                IapPurchase processedPurchase = processLegacyPurchase(purchase);
                purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), processedPurchase);
            } catch (IapException e) {
                purchaseResult = new IapPurchaseResult(e);
            }

            // Deleting only on success keeps failed records in the database, so a later run
            // retries them.
            if (purchaseResult.isSuccess()) {
                // Deletes it if purchase has been successful.
                String paymentSeq = legacyData.getPaymentSeq();

                IapLog.d(TAG, "Delete the legacy purchase("
                    + paymentSeq + ") in the database.");
                logReprocess("Delete the legacy purchase(" + paymentSeq + ") in the database.");

                // Records are keyed by payment sequence. Deleting one leaves the others untouched.
                deleteLegacyPurchase(paymentSeq);
            }

            results.add(purchaseResult);
        }

        IapLog.d(TAG, "Legacy purchases reprocessing task finished: " + results);
        return results;
    }

    /**
     * Queries the product.
     *
     * @param purchase A legacy purchase.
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
     * Queries the legacy purchases in the database.
     *
     * @return A list of legacy purchases.
     */
    @NonNull
    private List<LegacyPurchaseDatabase.LegacyPurchaseData> getLegacyPurchases() {
        final List<LegacyPurchaseDatabase.LegacyPurchaseData> purchases = legacyDatabase.getPurchases();
        // A null list from the database is treated as empty, so call returns an empty result list.
        return (purchases != null) ? purchases : new ArrayList<>();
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
     * Deletes the legacy purchase in the database.
     *
     * @param paymentSequence A payment sequence key.
     */
    private void deleteLegacyPurchase(@NonNull String paymentSequence) {
        legacyDatabase.deletePurchase(paymentSequence);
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
        PurchaseEventLogger.logDebug(client, "REPROCESS_LEGACY_PURCHASES", description, userId);
    }

    /**
     * The failing purchase is attached to the error event so it can be traced.
     */
    private void logFailure(@NonNull IapException e, @NonNull OneStorePurchase purchase) {
        PurchaseEventLogger.logError(client, "REPROCESS_LEGACY_PURCHASES", e.getMessage(), userId, e.getResult(), purchase);
    }

}

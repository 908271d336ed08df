/*
 * Builds the product details needed to start a OneStore purchase for one product id and user, or
 * fails with a logged IapException. call() checks the user id, then getValidProduct looks the
 * product up through the client and fetchStoreProduct asks the store for its registered entry.
 * Each failure is recorded under PREPARE_PURCHASE with the user id and, once it is known, the
 * product.
 */
package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.util.TextUtil;

/**
 * 결재 준비를 처리하는 task
 *
 * The checks run in order: a user id is set, the product is activated and of a consumable
 * type, and the store knows the product. The first check that fails is logged and thrown.
 */
class PreparePurchaseTask extends IapTask<IapProductDetails> {
    private static final String TAG = "PreparePurchaseTask";

    private final OneStoreIapClient client;
    private final String productId;
    private final String userId;

    PreparePurchaseTask(OneStoreIapClient client, final String productId, final String userId) {
        this.client = client;
        this.productId = productId;
        this.userId = userId;
    }

    @Override
    public IapProductDetails call() throws IapException {
        IapLog.d(TAG, "Execute the purchase preparation task.\nproductId: " +
                productId + "\nuserId: " + userId);

        logStep("Prepare purchase flow(" + productId + ").");

        if (TextUtil.isEmpty(userId)) {
            // The shared constant is thrown as is; there is no product yet, so the failure is
            // logged without one.
            IapException exception = IapExceptions.USER_ID_NOT_REGISTERED;
            reportFailure(exception);
            throw exception;
        }

        IapProduct product = getValidProduct(productId);
        PurchaseOption storeProduct = fetchStoreProduct(product);
        // The result combines the catalog product with the store's purchase option.
        return OneStoreIapClient.buildProductDetails(product, storeProduct);
    }

    private IapProduct getValidProduct(String productId) throws IapException {
        IapProduct product = client.getProduct(productId, false);
        if (!product.isActivated()) {
            IapException exception = IapExceptions.newProductNotActivated(productId);
            reportFailure(exception, product);
            throw exception;
        }

        // Products outside OneStoreIapClient's consumable types are refused, with the offending
        // type in the exception.
        if (!OneStoreIapClient.isConsumableType(product.getProductType())) {
            IapException exception = IapExceptions.newProductTypeNotSupported(product.getProductType());
            reportFailure(exception, product);
            throw exception;
        }

        return product;
    }

    private PurchaseOption fetchStoreProduct(IapProduct product) throws IapException {
        // The catalog type is mapped to the store's own type name before the lookup.
        String storeProductType = OneStoreIapClient.getOneStoreProductType(
                product.getProductType());
        try {
            return client.getRegisteredProduct(storeProductType, product.getProductId());
        } catch (IapException e) {
            // Store lookup errors are logged with the product and rethrown unchanged.
            reportFailure(e, product);
            throw e;
        }
    }

    private void logStep(String message) {
        PurchaseEventLogger.logDebug(client, "PREPARE_PURCHASE", message, userId);
    }

    private void reportFailure(IapException exception) {
        reportFailure(exception, null);
    }

    private void reportFailure(IapException exception, IapProduct product) {
        PurchaseEventLogger.logError(client, "PREPARE_PURCHASE", exception.getMessage(),
                userId, exception.getResult(), product);
    }
}

/*
 * Lists the consumable purchases of one user for OneStoreService.queryConsumablePurchases, which
 * runs it on its executor. call() rejects an empty or null user id, runs ReprocessPurchasesTask
 * for the in-app type, and then reads the list through the client. Query failures are logged under
 * QUERY_CONSUMABLE_PURCHASES and rethrown, and a non-empty result is logged with each purchase's
 * product and payment id.
 */
package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.util.Json;
import com.cynovio.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Consumable 상품에 대한 결재 내역을 조회하는 task
 *
 * The task requires a user id. It reprocesses pending in-app purchases before listing
 * consumables.
 */
class QueryConsumablePurchasesTask extends IapTask<List<IapPurchase>> {
    private static final String TAG = "QueryConsumablePurchasesTask";

    private final OneStoreIapClient client;
    private final String userId;

    QueryConsumablePurchasesTask(OneStoreIapClient client, final String userId) {
        this.client = client;
        this.userId = userId;
    }

    @Override
    public List<IapPurchase> call() throws IapException {
        IapLog.d(TAG, "Execute the consumable purchases query task." +
                "\nuserId: " + userId);

        if (TextUtil.isEmpty(userId)) {
            IapException exception = IapExceptions.USER_ID_NOT_REGISTERED;
            reportFailure(exception);
            throw exception;
        }

        ReprocessPurchasesTask reprocessTask = new ReprocessPurchasesTask(client, "inapp", userId);
        // An exception from the reprocess propagates unchanged and ends the query before any list
        // is read, without a failure entry from this task.
        reprocessTask.call();

        List<IapPurchase> purchases = queryPurchases(userId);

        IapLog.d(TAG, "Consumable purchases query was successful: " + purchases);

        // An empty list is returned without a debug log entry.
        if (!purchases.isEmpty()) {
            reportSuccess("Consumable purchases query was successful(" +
                    purchases.size() + " purchases).", purchases);
        }
        return purchases;
    }

    private List<IapPurchase> queryPurchases(String userId) throws IapException{
        try {
            return client.queryConsumablePurchases(userId);
        } catch (IapException e) {
            IapLog.e(TAG, "Failed to query consumable purchases: " + e);
            reportFailure(e);
            throw e;
        }
    }

    private void reportSuccess(String message, List<IapPurchase> purchases) {
        // Each purchase becomes a map of productId and paymentId; for example, two purchases give
        // a two-entry JSON array under txtPurchases.
        List<Map<String, String>> params = new ArrayList<>();
        for (IapPurchase purchase : purchases) {
            Map<String, String> p = new HashMap<>();
            p.put("productId", purchase.getProductId());
            p.put("paymentId", purchase.getPaymentId());
            params.add(p);
        }

        Map<String, Object> extraData = new HashMap<>();
        try {
            // If JSON conversion fails, extraData stays empty but the debug event is still logged.
            extraData.put("txtPurchases", new Json(params).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PurchaseEventLogger.logDebug(client, "QUERY_CONSUMABLE_PURCHASES",
                    message, userId, extraData);
    }

    private void reportFailure(IapException exception) {
        PurchaseEventLogger.logError(client, "QUERY_CONSUMABLE_PURCHASES",
                exception.getMessage(), userId, exception.getResult());
    }
}

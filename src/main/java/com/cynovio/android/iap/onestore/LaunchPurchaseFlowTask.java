/*
 * Runs a purchase as three blocking steps in a fixed order. It fetches product details, makes a
 * reservation for them, and then opens the store's purchase screen with the reservation's payment
 * sequence. Each step feeds the next, so none can be reordered or skipped. Only a failure in the
 * last step is sent to the event logger before it is rethrown; exceptions from the first two steps
 * pass through this method unlogged.
 */
package com.cynovio.android.iap.onestore;

import android.app.Activity;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.util.TextUtil;

import java.util.Map;

class LaunchPurchaseFlowTask extends IapTask<Void> {
    private static final String TAG = "LaunchPurchaseFlowTask";

    private final Activity activity;
    private final OneStoreIapClient client;

    private final String productId;
    private final String userId;
    private final String developerPayload;
    private final Map<String, String> extraParams;

    /**
     * All arguments are stored as given; nothing is checked until call() runs.
     */
    LaunchPurchaseFlowTask(Activity activity, OneStoreIapClient client,
                           String productId, String userId,
                           String developerPayload, Map<String, String> extraParams) {
        this.activity = activity;
        this.client = client;
        this.productId = productId;
        this.userId = userId;
        this.developerPayload = developerPayload;
        this.extraParams = extraParams;
    }

    @Override
    public Void call() throws IapException {
        IapLog.d(TAG, "Execute the purchase flow launching task.\n"
                + "productId: " + productId + "\n"
                + "userId: " + userId + "\n"
                + "developerPayload: " + developerPayload);

        logMessage("Launch purchase flow(" + productId + ").");

        // 1. 상품 조회
        IapProductDetails productDetails = queryProductDetails(productId, userId);

        // The user ID is checked only after the product query, so an empty ID still runs that
        // query before this throws. The IllegalArgumentException is not an IapException and is
        // never passed to the failure log.
        if (TextUtil.isEmpty(userId)) {
            throw new IllegalArgumentException("User ID cannot be null or empty.");
        }

        // 2. 사전 예약
        IapReservation reservation = reservePurchase(productDetails, userId, developerPayload, extraParams);

        // 3. 구매 실행
        launchPurchaseFlow(activity, productDetails, reservation.getPaymentSeq(), userId);

        IapLog.i(TAG, "Purchase flow launching was successful.");
        // A Void task can only return null; reaching this line means all three steps returned
        // without throwing.
        return null;
    }

    private IapProductDetails queryProductDetails(String productId, String userId) throws IapException {
        return new PreparePurchaseTask(client, productId, userId).call();
    }

    private IapReservation reservePurchase(IapProductDetails productDetails,
                                           String userId, String developerPayload,
                                           Map<String, String> params) throws IapException {
        return new ReservePurchaseTask(client, productDetails, userId, developerPayload, params).call();
    }

    /**
     * Passes the reservation's payment sequence to the client; an IapException is logged with the
     * product's fields and then rethrown unchanged.
     */
    private void launchPurchaseFlow(Activity activity, IapProductDetails productDetails, String paymentSeq, String userId) throws IapException {
        try {
            client.purchaseProduct(activity, productDetails, paymentSeq, userId);
        } catch (IapException e) {
            logFailure(e, productDetails);
            throw e;
        }
    }

    private void logMessage(String message) {
        // Every debug entry from this task uses the action name LAUNCH_PURCHASE and this task's
        // user ID.
        PurchaseEventLogger.logDebug(client, "LAUNCH_PURCHASE", message, userId);
    }

    private void logFailure(IapException e, IapProduct productDetails) {
        PurchaseEventLogger.logError(client, "LAUNCH_PURCHASE", e.getMessage(), userId, e.getResult(), productDetails);
    }
}

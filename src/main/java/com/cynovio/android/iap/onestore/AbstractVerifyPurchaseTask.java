/*
 * Runs one purchase verification as a task: it checks the payload's product type, passes the
 * actual verification request to the subclass's requestVerification, marks the verified purchase
 * VERIFY_COMPLETED, and then consumes it if the type is CONSUMABLE. Every step logs its success or
 * failure through PurchaseEventLogger with the same client, user ID and original purchase. The
 * status change runs before consumption, so if it throws, the purchase is not consumed.
 * Consumption failures are logged and swallowed, so they never fail the task.
 */
package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;

/**
 * 구매 검증 처리 task.
 *
 */
abstract class AbstractVerifyPurchaseTask<T extends ProductTypePayload> extends IapTask<IapPurchase> {
    private static final String TAG = "VerifyPurchaseTask";
    private final OneStoreIapClient client;
    private final OneStorePurchase purchase;
    private final String userId;
    /**
     * Supplies the product type name that decides both whether verification runs and whether
     * consumption is tried; it is dereferenced without a null check, so it must be non-null.
     */
    private final T developerPayload;

    /**
     * {@link AbstractVerifyPurchaseTask} 생성자.
     *
     * @param client           {@link OneStoreIapClient} 객체
     * @param purchase         구매 검증할 상품 구매 정보
     * @param userId           사용자 식별자
     * @param developerPayload 개발자 페이로드
     */
    AbstractVerifyPurchaseTask(OneStoreIapClient client,
                               OneStorePurchase purchase,
                               String userId, T developerPayload) {
        this.client = client;
        this.purchase = purchase;
        this.userId = userId;
        this.developerPayload = developerPayload;
    }

    @Override
    public IapPurchase call() throws IapException {
        IapLog.d(TAG, "Execute the purchase verification task.\n" +
                      "purchase: " + purchase + "\ndeveloperPayload: " + developerPayload);
        // Runs before any verification request, so an unsupported type throws without calling
        // requestVerification or consuming anything.
        checkProductType();
        IapPurchase verifiedPurchase;
        try {
            verifiedPurchase = verifyPurchase();
        } catch (IapException e) {
            // The result code only decides whether consumption is also tried; the original
            // exception is rethrown either way, even when consumption succeeds.
            int code = e.getResult().getCode();
            // 코드 105, 106이면 검증 실패여도 소비를 시도
            if (code == 105 || code == 106) {
                consumePurchase();
            }
            throw e;
        }
        // Uses the access token of the verified IapPurchase returned above, not the original
        // OneStorePurchase.
        changePurchaseStatus(verifiedPurchase);
        // Reached only after verification and the status change have passed; because
        // consumePurchase swallows its errors, the verified purchase is returned even if
        // consumption failed.
        consumePurchase();
        IapLog.d(TAG, "Purchase verification task finished.");
        return verifiedPurchase;
    }

    private void checkProductType() throws IapException {
        String productType = developerPayload.getProductTypeName();
        // A type that passes here is consumed later only if it equals "CONSUMABLE" ignoring case,
        // since consumePurchase makes its own separate check.
        if (!OneStoreIapClient.isConsumableType(productType)) {
            // 구매할 수 없는 상품 유형 입니다.
            IapException e = IapExceptions.newProductTypeNotSupported(productType);
            logPurchaseError("VERIFY_PURCHASE", e);
            throw e;
        }
    }

    private void consumePurchase() {
        String productType = developerPayload.getProductTypeName();
        // The literal is on the left, so a null type name returns here instead of throwing;
        // non-consumable types return without logging anything.
        if (!"CONSUMABLE".equalsIgnoreCase(productType)) {
            return;
        }
        try {
            // Consumes the original OneStorePurchase given to the constructor.
            client.consumePurchase(purchase);
            IapLog.d(TAG, "Purchase consumption was successful: " + purchase.getProductId());
            logPurchaseEvent("CONSUME_PURCHASE", "Purchase consumption was successful.");
        } catch (IapException e) {
            // 구매 소비 중 문제가 발생하여 구매 처리를 완료하지 못하였습니다.
            IapLog.e(TAG, "Failed to consume purchase: " + e);
            // Not rethrown: the caller of consumePurchase never learns of the failure except
            // through the logs.
            logPurchaseError("CONSUME_PURCHASE", e);
        }
    }

    private IapPurchase verifyPurchase() throws IapException {
        try {
            IapPurchase verifiedPurchase = requestVerification(client, purchase,
                    userId, developerPayload);
            IapLog.d(TAG, "Purchase verification was successful: " + verifiedPurchase);
            logPurchaseEvent("VERIFY_PURCHASE", "Purchase verification was successful.");
            return verifiedPurchase;
        } catch (IapException e) {
            // 구매 검증 중 문제가 발생하여 상품을 이용할 수 없습니다.
            IapLog.e(TAG, "Failed to verify purchase: " + e);
            logPurchaseError("VERIFY_PURCHASE", e);
            throw e;
        }
    }

    /**
     * The parameter hides the purchase field; here it is the verified IapPurchase, while the
     * logging helpers still report the field.
     */
    private void changePurchaseStatus(IapPurchase purchase) throws IapException {
        try {
            client.changePurchaseStatus(
                    purchase.getAccessToken(), "VERIFY_COMPLETED");
            IapLog.d(TAG, "Purchase status changing was successful: " +
                          purchase.getProductId());
            logPurchaseEvent("CHANGE_PURCHASE_STATUS",
                    "Purchase status changing was successful.");
        } catch (IapException e) {
            // 구매완료 확인 처리를 실패했습니다.
            IapLog.e(TAG, "Failed to change purchase status: " + e);
            // Logged as an error before the code is checked, so a 104 appears in the error log
            // even though the task goes on.
            logPurchaseError("CHANGE_PURCHASE_STATUS", e);
            // 코드 104는 실패로 처리하지 않음
            if (e.getResult().getCode() != 104) {
                throw e;
            }
        }
    }

    private void logPurchaseEvent(String operationName, String message) {
        PurchaseEventLogger.logDebug(client, operationName, message, userId, purchase);
    }

    private void logPurchaseError(String operationName, IapException e) {
        PurchaseEventLogger.logError(client, operationName, e.getMessage(),
                userId, e.getResult(), purchase);
    }

    /**
     * Subclasses perform the verification request itself; a thrown IapException goes through the
     * error logging and the code check in call().
     */
    abstract IapPurchase requestVerification(OneStoreIapClient client,
                                             OneStorePurchase purchase,
                                             String userId,
                                             T developerPayload) throws IapException;
}

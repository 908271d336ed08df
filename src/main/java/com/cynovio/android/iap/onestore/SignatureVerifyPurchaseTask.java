package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;

import java.security.NoSuchAlgorithmException;

/**
 * 페이로드의 사용자 키를 확인한 뒤 구매 검증을 요청하는 task.
 *
 */
class SignatureVerifyPurchaseTask extends AbstractVerifyPurchaseTask<ReservedPurchasePayload> {
    /**
     * {@link SignatureVerifyPurchaseTask} 생성자.
     *
     * @param client           {@link OneStoreIapClient} 객체
     * @param purchase         구매 검증할 상품 구매 정보
     * @param userId           사용자 식별자
     * @param developerPayload {@link ReservedPurchasePayload} 객체
     */
    SignatureVerifyPurchaseTask(OneStoreIapClient client,
                                OneStorePurchase purchase,
                                String userId,
                                ReservedPurchasePayload developerPayload) {
        super(client, purchase, userId, developerPayload);
    }

    @Override
    IapPurchase requestVerification(OneStoreIapClient client,
                                    OneStorePurchase purchase,
                                    String userId,
                                    ReservedPurchasePayload developerPayload) throws IapException {
        // The user key check runs first, so a purchase tied to another app key or user ID never
        // reaches the verification request.
        checkOwner(client, userId, developerPayload);
        // Only the payment sequence from the reserved payload is sent along with the purchase.
        return client.verifyReservedPurchase(purchase, developerPayload.getPaymentSeq());
    }

    private void checkOwner(OneStoreIapClient client,
                            String userId,
                            ReservedPurchasePayload developerPayload) throws IapException {
        String appKey = client.getAppKey();
        try {
            // A mismatch throws code 6. A missing hash algorithm is rethrown as an IapException,
            // so callers see a single exception type.
            if (!developerPayload.verifyUserKey(appKey, userId)) {
                // 다른 사용자의 결제는 검증할 수 없습니다.
                throw new IapException(6,
                        "Purchase made with another app or user ID.");
            }
        } catch (NoSuchAlgorithmException e) {
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }
}

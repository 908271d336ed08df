/*
 * Verifies a purchase that was made without a reservation. The user check against the developer
 * payload runs first, and only a match leads to the client verification call, which gets the
 * purchase, the payload's parsed price and the userId.
 */
package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;

import java.security.NoSuchAlgorithmException;

/**
 * Processes the purchase.
 */
class ProcessPurchaseTask extends AbstractVerifyPurchaseTask<NonReservedPurchasePayload> {

    ProcessPurchaseTask(@NonNull OneStoreIapClient client,
                        @NonNull OneStorePurchase purchase,
                        @NonNull String userId,
                        @NonNull NonReservedPurchasePayload developerPayload) {
        super(client, purchase, userId, developerPayload);
    }

    @WorkerThread
    @Override
    IapPurchase requestVerification(@NonNull OneStoreIapClient client,
                         @NonNull OneStorePurchase purchase,
                         @NonNull String userId,
                         @NonNull NonReservedPurchasePayload developerPayload) throws IapException {
        // This check runs before the client call, so a payload from another user fails with code 6
        // and no verification request is sent.
        verifyUserId(userId, developerPayload);
        return client.verifyUnreservedPurchase(purchase, OneStoreIapClient.parsePrice(developerPayload.getPrice()), userId);
    }

    private void verifyUserId(@NonNull String userId, @NonNull NonReservedPurchasePayload developerPayload) throws IapException {
        try {
            if (developerPayload.matchesUser(userId) == false) {
                throw new IapException(6, "Purchase made with another user ID.");
            }
        } catch (NoSuchAlgorithmException e) {
            // A hash algorithm missing inside matchesUser is rethrown as an IapException, so
            // callers only have to handle IapException.
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }

}

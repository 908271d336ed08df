/*
 * Turns store results and store exceptions into IapResult or IapException. A login request maps to
 * 301 and a cancel to 1. Every other failure maps to 300, with the store's message and the
 * OneStoreException kept as the cause.
 */
package com.cynovio.android.iap.onestore.util;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.onestore.client.api.OneStoreException;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;

/**
 * Turns the store's results into IAP results. A failure keeps the store's answer as its cause.
 */
public final class OneStoreResultConverter {
    private static final int USER_CANCELED = 1;
    private static final int STORE_ERROR = 300;
    /**
     * This is the only public code, so callers can recognize that the store is asking the user to
     * log in.
     */
    public static final int STORE_LOGIN_REQUIRED = 301;

    private OneStoreResultConverter() {
    }

    public static IapResult toIapResult(OneStoreResult result) {
        if (result.isSuccess()) {
            // Success replaces the store's answer with a plain "Success." result, with no cause.
            return IapResult.newSuccess();
        }
        // A failure is wrapped in a OneStoreException first, so the cause is always an exception.
        return toIapResult(new OneStoreException(result));
    }

    public static IapException toIapException(OneStoreException e) {
        return new IapException(toIapResult(e));
    }

    private static IapResult toIapResult(OneStoreException e) {
        OneStoreResult result = e.getResult();
        int code = STORE_ERROR;
        if (result == OneStoreResult.RESULT_NEED_LOGIN) {
            code = STORE_LOGIN_REQUIRED;
        } else if (result == OneStoreResult.RESULT_USER_CANCELED) {
            code = USER_CANCELED;
        }
        // The message is the store result's own text, without the response code that the exception
        // message adds. For example, RESULT_NEED_UPDATE gives code 300 and "The store app needs an
        // update.".
        return new IapResult(code, result.getMessage(), e);
    }
}

package com.cynovio.android.iap.onestore.client.api;

/**
 * The store app must be updated before it answers.
 */
public class NeedUpdateException extends Exception {
    public NeedUpdateException() {
        super(OneStoreResult.RESULT_NEED_UPDATE.getMessage());
    }
}

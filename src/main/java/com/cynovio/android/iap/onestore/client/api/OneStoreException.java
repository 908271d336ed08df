package com.cynovio.android.iap.onestore.client.api;

/**
 * A store call that ended with a failure result.
 */
public class OneStoreException extends Exception {
    private final OneStoreResult result;

    public OneStoreException(OneStoreResult result) {
        super(result.getMessage() + " (" + result.getResponseCode() + ")");
        this.result = result;
    }

    public OneStoreResult getResult() {
        return result;
    }
}

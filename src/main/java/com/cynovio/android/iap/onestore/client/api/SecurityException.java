package com.cynovio.android.iap.onestore.client.api;

/**
 * The store refused the app's request.
 */
public class SecurityException extends Exception {
    public SecurityException() {
        super(OneStoreResult.RESULT_SECURITY_ERROR.getMessage());
    }
}

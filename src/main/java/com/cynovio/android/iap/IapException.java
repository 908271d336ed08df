/*
 * Exception that wraps an IapResult, so a caller can get back the failure code as well as the
 * message.
 */
package com.cynovio.android.iap;

/**
 * A failed IAP call, carrying its {@link IapResult}.
 */
public class IapException extends Exception {
    private final IapResult result;

    public IapException(IapResult result) {
        // Taking the message and cause from the result keeps getMessage and getCause in line with
        // the wrapped result.
        super(result.getMessage(), result.getCause());
        this.result = result;
    }

    public IapException(int code, String message) {
        this(new IapResult(code, message));
    }

    public IapResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "IapException: " + result;
    }
}

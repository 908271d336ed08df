/*
 * Immutable outcome of an IAP call: an integer code, a message and an optional cause. Code 0 means
 * success, and any other code is a failure.
 */
package com.cynovio.android.iap;

/**
 * The outcome of an IAP call: a code (0 is success), a message and the cause of a failure.
 */
public class IapResult {
    private static final int SUCCESS = 0;

    private final int code;
    private final String message;
    private final Throwable cause;

    public IapResult(int code, String message) {
        this(code, message, null);
    }

    public IapResult(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    /**
     * Success with the fixed message "Success.".
     */
    public static IapResult newSuccess() {
        return newSuccess("Success.");
    }

    public static IapResult newSuccess(String message) {
        return new IapResult(SUCCESS, message);
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // The cause is printed only when there is one. For example, new IapResult(3, "x") prints
        // as IapResult{code=3, message=x}.
        return "IapResult{code=" + code + ", message=" + message
                + (cause != null ? ", cause=" + cause : "") + "}";
    }
}

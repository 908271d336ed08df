package com.cynovio.android.iap.onestore.client.api;

/**
 * The store service's response codes and their messages. RESULT_SERVICE_DISCONNECTED is the
 * client's own and has a code that the service never sends.
 */
public enum OneStoreResult {
    RESULT_OK(0, "Success."),
    RESULT_USER_CANCELED(1, "The user canceled."),
    RESULT_SERVICE_UNAVAILABLE(2, "The store's service is not available."),
    RESULT_ERROR(6, "An error occurred in the store."),
    RESULT_NEED_LOGIN(10, "The store needs the user to log in."),
    RESULT_NEED_UPDATE(11, "The store app needs an update."),
    RESULT_SECURITY_ERROR(12, "The store refused the app's request."),
    RESULT_SERVICE_DISCONNECTED(7, "The store's service is disconnected.");

    private final int responseCode;
    private final String message;

    OneStoreResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    /**
     * An unknown code is the store's general error.
     */
    public static OneStoreResult fromResponseCode(int responseCode) {
        for (OneStoreResult result : values()) {
            if (result.responseCode == responseCode) {
                return result;
            }
        }
        return RESULT_ERROR;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return this == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}

/*
 * Builds the IapExceptions that the store services throw, each with a numeric code and a message.
 * Some failures are shared constant instances. Others are built per call around a library
 * exception, which is kept as the cause, or around a product ID or type that goes into the
 * message.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillResult;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * The failures that the store services raise.
 */
public final class IapExceptions {
    /**
     * Failure codes written into results. Code 0 is success in IapResult, and codes 2 and 3 are
     * used by IapResults.
     */
    private static final int PRODUCT_UNAVAILABLE = 4;
    private static final int INVALID_SERVER_RESPONSE = 7;
    private static final int INTERNAL_ERROR = 8;

    /**
     * The three constants are single instances. Every throw of one of them throws the same object,
     * with the stack trace recorded when this class was initialized.
     */
    public static final IapException USER_ID_NOT_REGISTERED =
            new IapException(IapResults.USER_ID_NOT_REGISTERED);
    public static final IapException NULL_PAYMENT_SEQUENCE =
            new IapException(INVALID_SERVER_RESPONSE, "Payment sequence of the reservation is empty.");
    public static final IapException NULL_ACCESS_TOKEN =
            new IapException(INVALID_SERVER_RESPONSE, "Access token of the reservation is empty.");

    private IapExceptions() {
    }

    public static IapException newException(MobillException e) {
        MobillResult result = e.getResult();
        // Copies the billing server's code and message unchanged and keeps the MobillException as
        // the cause.
        return new IapException(new IapResult(result.getCode(), result.getMessage(), e));
    }

    public static IapException newNoSuchAlgorithmException(NoSuchAlgorithmException e) {
        return new IapException(new IapResult(INTERNAL_ERROR, "Hash algorithm is not available.", e));
    }

    public static IapException newJsonParsingError(JSONException e) {
        return new IapException(new IapResult(INTERNAL_ERROR, "JSON parsing error.", e));
    }

    public static IapException newProductNotActivated(String productId) {
        // For example, product ID "gem_100" gives code 4 and the message "Product(gem_100) is not
        // activated."
        return new IapException(PRODUCT_UNAVAILABLE, "Product(" + productId + ") is not activated.");
    }

    public static IapException newProductNotRegistered(String productId) {
        return new IapException(PRODUCT_UNAVAILABLE, "Product(" + productId + ") is not registered.");
    }

    public static IapException newProductTypeNotSupported(String productType) {
        return new IapException(PRODUCT_UNAVAILABLE, "Product type(" + productType + ") is not supported.");
    }
}

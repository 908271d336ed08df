/*
 * Every method funnels into one private log call that builds a fresh map, fills it in a fixed
 * order, and passes it with a message and level to the audit logger under one tag. Debug variants
 * never carry an IapResult. Error variants add the result's code and message; when the result's
 * cause is a MobillException or OneStoreException, they also add that layer's own code, message
 * and source. Purchase fields, product fields and caller params are added only when given, and
 * caller params are merged last.
 */
package com.cynovio.android.iap.onestore;

import android.text.TextUtils;
import android.util.Base64;

import com.cynovio.android.audit.AuditLogger;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillResult;
import com.cynovio.android.iap.onestore.client.api.OneStoreException;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.logger.LogLevel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens the client's settings, result, purchase and extra params into one map for AuditLogger.
 */
class PurchaseEventLogger {
    /**
     * Every entry shares this tag; the action string, not the tag, tells events apart.
     */
    private static final String LOG_TAG = "cynovio-iap";

    static void logDebug(OneStoreIapClient client, String action, String message, String userId) {
        log(client, LogLevel.DEBUG, action, message, userId, null, null, null);
    }

    static void logDebug(OneStoreIapClient client, String action, String message, String userId, Map<String, Object> extraParams) {
        log(client, LogLevel.DEBUG, action, message, userId, null, null, extraParams);
    }

    static void logDebug(OneStoreIapClient client, String action, String message, String userId, OneStorePurchase purchase) {
        log(client, LogLevel.DEBUG, action, message, userId, null, purchase, null);
    }

    /**
     * Product fields go into the extra params map, so they are added after the client and result
     * keys and can replace them.
     */
    static void logError(OneStoreIapClient client, String action, String message, String userId, IapResult result, IapProduct productDetails) {
        // With no product, params stays null and only the common keys are logged.
        Map<String, Object> params = null;

        if (productDetails != null) {
            params = new HashMap<>();

            params.put("productSeq", productDetails.getProductSequence());
            params.put("productID", productDetails.getProductId());
            params.put("productType", productDetails.getProductType());
            params.put("productActivated", productDetails.isActivated());

        }

        log(client, LogLevel.ERROR, action, message, userId, result, null, params);
    }

    static void logError(OneStoreIapClient client, String action, String message, String userId, IapResult result, OneStorePurchase purchase) {
        log(client, LogLevel.ERROR, action, message, userId, result, purchase, null);
    }

    static void logError(OneStoreIapClient client, String action, String message, String userId, IapResult result) {
        log(client, LogLevel.ERROR, action, message, userId, result, null, null);
    }

    private static void log(OneStoreIapClient client, LogLevel logLevel, String action, String message,
                            String userId, IapResult result, OneStorePurchase purchase, Map<String, Object> params) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("action", action);
        // The client's app key, service zone name and store code are logged on every entry,
        // whatever the action.
        parameters.put("appKey", client.getAppKey());
        parameters.put("serviceZone", client.getServiceZone().name());
        parameters.put("storeCode", client.getStoreCode());

        // A null user ID leaves the userID key out rather than storing null.
        if (userId != null) {
            parameters.put("userID", userId);
        }

        Throwable cause = null;

        if (result != null) {
            parameters.put("errorCode", result.getCode());
            parameters.put("errorMessage", result.getMessage());

            cause = result.getCause();
        }

        // Detail keys appear only for these two cause types; any other cause, or no cause, leaves
        // them and source unset.
        if (cause != null) {
            if (cause instanceof MobillException) {
                MobillResult mobillResult = ((MobillException) cause).getResult();
                parameters.put("detailErrorCode", mobillResult.getCode());
                parameters.put("detailErrorMessage", mobillResult.getMessage());
                parameters.put("source", "MOBILL");
            }

            if (cause instanceof OneStoreException) {
                OneStoreResult oneStoreResult = ((OneStoreException) cause).getResult();
                parameters.put("detailErrorCode", oneStoreResult.getResponseCode());
                parameters.put("detailErrorMessage", oneStoreResult.getMessage());
                parameters.put("source", "ONESTORE");
            }
        }

        // The payment ID, product ID and receipt are written before the payload is decoded, so
        // they stay in the map even when decoding fails.
        if (purchase != null) {
            parameters.put("paymentID", purchase.getPaymentId());
            parameters.put("productID", purchase.getProductId());
            parameters.put("txtReceipt", purchase.getReceipt());

            try {
                String payload = purchase.getDeveloperPayload();

                if (!TextUtils.isEmpty(payload)) {
                    // The payload is Base64-decoded and pretty-printed. A payload that is not
                    // Base64 JSON is left out.
                    String developerPayload = new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP))).toString(2);

                    parameters.put("developerPayload", developerPayload);
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // putAll runs last, so any key in params replaces a key of the same name set above, such
        // as action or errorCode.
        if (params != null) {
            parameters.putAll(params);
        }

        // The audit logger instance is obtained from the client's context on each call.
        AuditLogger.getInstance(client.getContext())
                .log(LOG_TAG, logLevel, message, parameters);
    }
}

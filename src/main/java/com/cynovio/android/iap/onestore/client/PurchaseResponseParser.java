/*
 * Static helpers that read a OneStoreResult from an intent's extras or a bundle, and build a
 * OneStorePurchase from raw purchase data and its signature.
 */
package com.cynovio.android.iap.onestore.client;

import android.content.Intent;
import android.os.Bundle;

import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;

import org.json.JSONException;

/**
 * OneStore IAP response parser
 */
public class PurchaseResponseParser {

    private static final String RESPONSE_CODE_KEY = "responseCode";
    /**
     * These match the extra names PurchaseClient uses for the proxy activities.
     */
    static final String PURCHASE_INTENT_KEY = "purchaseIntent";
    static final String LOGIN_INTENT_KEY = "loginIntent";

    static OneStoreResult getResultFromIntent(Intent intent) {
        if (intent == null) {
            return OneStoreResult.RESULT_ERROR;
        }

        return getResultFromBundle(intent.getExtras());
    }

    static OneStoreResult getResultFromBundle(Bundle bundle) {
        if (bundle == null) {
            return OneStoreResult.RESULT_ERROR;
        }

        // A missing response code counts as RESULT_OK, and a value that is not an Integer counts
        // as RESULT_ERROR.
        Object responseCodeObj = bundle.get(RESPONSE_CODE_KEY);
        if (responseCodeObj == null) {
            return OneStoreResult.RESULT_OK;
        }

        if (responseCodeObj instanceof Integer) {
            return OneStoreResult.fromResponseCode((Integer) responseCodeObj);
        }

        return OneStoreResult.RESULT_ERROR;
    }

    /**
     * Returns null when either string is null or the data fails to parse as JSON.
     */
    static OneStorePurchase parsePurchase(String purchaseData, String signature) {

        OneStorePurchase purchase = null;

        if (purchaseData != null && signature != null) {
            try {
                purchase = new OneStorePurchase(purchaseData, signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return purchase;
    }
}

package com.cynovio.android.iap.onestore;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.security.HashAlgorithm;

import org.json.JSONObject;

/**
 * The store stand-in as a test reaches it directly, like the store's own screens do.
 */
final class Store {
    private Store() {
    }

    static OneStoreBillingClient connected(Context context) {
        OneStoreBillingClient store = new OneStoreBillingClient(context);
        store.connect(new OneStoreBillingClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onNeedUpdate() {
            }
        });
        return store;
    }

    /** Pays for an in-app product with this developer payload, as the user on the store's purchase screen. */
    static OneStorePurchase pay(Context context, String productId, String developerPayload) throws Exception {
        Intent paid = OneStoreBillingClient.pay(connected(context)
                .getPurchaseIntent(5, productId, "Gem", "inapp", developerPayload, "", false));
        return new OneStorePurchase(paid.getStringExtra("purchaseData"), paid.getStringExtra("purchaseSignature"));
    }

    /** The developer payload that earlier versions wrote for the user. */
    static String legacyPayload(String userId) throws Exception {
        return Base64.encodeToString(new JSONObject().put("uh", HashAlgorithm.md5().hash(userId)).toString()
                .getBytes(), Base64.NO_WRAP);
    }
}

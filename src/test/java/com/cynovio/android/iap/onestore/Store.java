package com.cynovio.android.iap.onestore;

import android.content.Context;

import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;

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
}

package com.cynovio.android.iap.onestore.client;

import com.cynovio.android.iap.onestore.client.api.OneStoreResult;

/**
 * Posted to the UI thread because connect requires it. It shares the lock and the one-element
 * result array with the waiting ensureConnected.
 */
class PurchaseClient$ConnectionCheckTask implements Runnable {

    final PurchaseClient purchaseClient;
    final Object lock;
    final OneStoreResult[] results;

    PurchaseClient$ConnectionCheckTask(PurchaseClient purchaseClient, Object lock, OneStoreResult[] results) {
        this.purchaseClient = purchaseClient;
        this.lock = lock;
        this.results = results;
    }

    @Override
    public void run() {
        this.purchaseClient.connect(new PurchaseClient$ConnectionCheckTask$ConnectionCheckCallback(this));
    }
}

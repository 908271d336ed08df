package com.cynovio.android.iap.onestore.client;

import com.cynovio.android.iap.onestore.client.api.OneStoreResult;

/**
 * Hands the connect result back to the thread blocked in ensureConnected.
 */
class PurchaseClient$ConnectionCheckTask$ConnectionCheckCallback implements PurchaseClient.ConnectionCallback {
    final PurchaseClient$ConnectionCheckTask task;

    PurchaseClient$ConnectionCheckTask$ConnectionCheckCallback(PurchaseClient$ConnectionCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(OneStoreResult result) {
        // Writes the result before notify, under the shared lock, so the waiter sees it. A result
        // arriving after the 3000 ms timeout is not read.
        synchronized (this.task.lock) {
            this.task.results[0] = result;
            this.task.lock.notify();
        }
    }
}

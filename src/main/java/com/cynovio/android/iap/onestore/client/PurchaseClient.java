/*
 * Wraps a OneStoreBillingClient so an app can set up billing, log in, buy, query and consume
 * products. startSetup runs on the UI thread: it creates the billing client, registers local
 * broadcast receivers for login and purchase outcomes, connects, and then checks billing support.
 * The blocking methods must run off the UI thread. Each one checks billingClient, calls
 * ensureConnected, which posts a connect to the UI thread and waits on a lock for its callback,
 * and then turns billing exceptions into OneStoreException results. The Async variants and the
 * launch flows run on a single-thread executor, so tasks run one at a time in submission order.
 */
package com.cynovio.android.iap.onestore.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.iap.onestore.client.api.NeedUpdateException;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStoreException;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OneStore IAP purchase client
 */
public class PurchaseClient {

    /**
     * Not referenced; log() ignores its message.
     */
    private static final String TAG = "PurchaseClientHelper";

    /**
     * Passed as the API version to each versioned billing client call in this class.
     */
    private static final int API_VERSION = 5;

    private final Context context;
    private final PurchaseListener listener;
    /**
     * Set true only by onConnected, and cleared on need-update, disconnect, a login broadcast and
     * dispose; while true, ensureConnected returns at once without reconnecting.
     */
    private boolean connected;
    /**
     * Null before startSetup and after dispose; every operation checks it first and reports
     * RESULT_SERVICE_DISCONNECTED when it is null.
     */
    private OneStoreBillingClient billingClient;
    /**
     * Created lazily by getExecutor; dispose shuts it down and nulls it, so a later call gets a
     * fresh executor.
     */
    private ExecutorService executor;
    /**
     * Set by launchLoginFlow just before the proxy login activity starts, and read once by
     * loginReceiver.
     */
    private LoginListener pendingLoginListener;

    /**
     * Stores the context and the purchase listener only; startSetup must run before any operation,
     * or the operation reports RESULT_SERVICE_DISCONNECTED.
     */
    public PurchaseClient(Context context, PurchaseListener purchaseListener) {
        this.context = context;
        this.listener = purchaseListener;
    }

    /**
     * Handles the login outcome broadcast. It drops the current connection so that the next
     * ensureConnected connects again, then hands the result to the waiting login listener.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = false;
            if (billingClient != null) {
                billingClient.disconnect();
            }

            if (pendingLoginListener != null) {
                // A broadcast without the response code extra is reported as RESULT_ERROR.
                int responseCode = intent.getIntExtra("response_code_key", OneStoreResult.RESULT_ERROR.getResponseCode());
                pendingLoginListener.onResult(OneStoreResult.fromResponseCode(responseCode));
            }

            // Cleared so that a repeated broadcast cannot call the same listener a second time.
            pendingLoginListener = null;
        }
    };

    /**
     * Forwards purchase outcomes to the constructor's listener; the purchase is null when the data
     * or signature extra is missing or cannot be parsed.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int responseCode = intent.getIntExtra("response_code_key", OneStoreResult.RESULT_ERROR.getResponseCode());
            OneStorePurchase purchase = PurchaseResponseParser.parsePurchase(
                    intent.getStringExtra("response_purchase_data_key"),
                    intent.getStringExtra("response_purchase_signature_key")
            );
            listener.onPurchaseResult(OneStoreResult.fromResponseCode(responseCode), purchase);
        }
    };

    /**
     * Does nothing with its message.
     */
    private static void log(String message) {
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread: the connect it posts runs
     * there, and waiting on the UI thread would hold that task back until the timeout.
     */
    private void ensureConnected() throws OneStoreException {
        Validate.runningNotOnUiThread();

        if (connected) {
            return;
        }

        // A one-element array shared with ConnectionCheckTask as a mutable result slot; null means
        // no result has arrived yet.
        final OneStoreResult[] results = {null};
        final Object lock = new Object();
        UiThreadHelper.runOnUiThread(new ConnectionCheckTask(this, lock, results));

        synchronized (lock) {
            try {
                // Waits until a result is stored, at most 3000 ms. On timeout results[0] stays
                // null and is treated as an error below.
                long deadline = System.nanoTime() + 3_000_000_000L;
                // Rechecking the slot covers a callback that stored its result before this thread
                // took the lock, and also spurious wakeups. Math.max avoids wait(0), which waits
                // with no limit; with 400,000 ns left, the division gives 0 and the wait becomes 1
                // ms.
                while (results[0] == null && System.nanoTime() < deadline) {
                    lock.wait(Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so that the interrupted check below sees it.
                Thread.currentThread().interrupt();
            }
        }

        // dispose interrupts the task and clears the billing client, so the call stops here.
        if (Thread.interrupted()) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
        }

        // A null slot means the 3 s wait ran out before connect answered.
        OneStoreResult oneStoreResult = results[0];
        if (oneStoreResult == null) {
            oneStoreResult = OneStoreResult.RESULT_ERROR;
        }

        if (oneStoreResult.isFailure()) {
            throw new OneStoreException(oneStoreResult);
        }
    }

    /**
     * Synchronized so that concurrent callers share one executor. Its single thread keeps blocking
     * tasks from overlapping.
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Must run on the UI thread. shutdownNow interrupts the running task and drops queued ones, so
     * a task blocked in ensureConnected ends with RESULT_SERVICE_DISCONNECTED.
     */
    public void dispose() {
        log("Disposing the purchase client.");

        Validate.runningOnUiThread();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(purchaseReceiver);

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        connected = false;
        if (billingClient != null) {
            billingClient.disconnect();
        }
        billingClient = null;
    }

    /**
     * Runs on the UI thread. The callback fires only for need-update and connected; when only
     * onDisconnected arrives, the callback is never called and ensureConnected falls back to its
     * timeout.
     */
    void connect(final ConnectionCallback callback) {
        Validate.runningOnUiThread();

        if (billingClient == null) {
            callback.onResult(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
            return;
        }

        billingClient.connect(new OneStoreBillingClient.ServiceConnectionListener() {
            @Override
            public void onNeedUpdate() {
                connected = false;
                callback.onResult(OneStoreResult.RESULT_NEED_UPDATE);
            }

            @Override
            public void onDisconnected() {
                connected = false;
            }

            @Override
            public void onConnected() {
                connected = true;
                callback.onResult(OneStoreResult.RESULT_OK);
            }
        });
    }

    /**
     * Runs checkBillingSupported on the executor and reports RESULT_OK, or the failure carried by
     * the exception, to the listener on that thread.
     */
    public void checkBillingSupportedAsync(final BillingSupportedListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                OneStoreResult result = OneStoreResult.RESULT_OK;

                try {
                    checkBillingSupported();
                } catch (OneStoreException e) {
                    result = e.getResult();
                }

                listener.onResult(result);
            }
        };
        getExecutor().execute(task);
    }

    /**
     * Blocks until connected, then turns a failing support response code into a OneStoreException;
     * a RemoteException becomes RESULT_SERVICE_UNAVAILABLE.
     */
    public void checkBillingSupported() throws OneStoreException {
        log("Check billing supported.");

        Validate.runningNotOnUiThread();

        if (billingClient == null) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
        }

        try {
            ensureConnected();

            OneStoreResult result = OneStoreResult.fromResponseCode(billingClient.isBillingSupported(API_VERSION));
            if (result.isFailure()) {
                throw new OneStoreException(result);
            }
        } catch (RemoteException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Same steps as checkBillingSupported. NeedUpdateException and the API's SecurityException are
     * also mapped to their own results.
     */
    public List<OneStorePurchase> queryPurchases(String productType) throws OneStoreException {
        log("Query purchases.");

        Validate.runningNotOnUiThread();

        if (billingClient == null) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
        }

        try {
            ensureConnected();

            return billingClient.getPurchases(API_VERSION, productType);
        } catch (RemoteException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_UNAVAILABLE);
        } catch (NeedUpdateException e) {
            throw new OneStoreException(OneStoreResult.RESULT_NEED_UPDATE);
        } catch (com.cynovio.android.iap.onestore.client.api.SecurityException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SECURITY_ERROR);
        }
    }

    /**
     * Calling this again disposes the previous setup first, which replaces the billing client,
     * re-registers the receivers and discards the old executor. The setup listener then gets
     * either the connection failure or the billing support result.
     */
    public void startSetup(final SetupListener listener) {

        log("Starting setup.");

        Validate.runningOnUiThread();

        if (billingClient != null) {
            dispose();
        }

        log("Creating purchase client.");
        billingClient = new OneStoreBillingClient(context);


        // Only broadcasts with these actions reach the two receivers.
        IntentFilter loginFilter = new IntentFilter("proxy_one_store_login_activity_response_intent_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, loginFilter);

        IntentFilter purchaseFilter = new IntentFilter("proxy_one_store_purchase_activity_response_intent_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(purchaseReceiver, purchaseFilter);

        // Forwards the billing support result unchanged, so a successful connection reports the
        // outcome of checkBillingSupported as the setup result.
        final BillingSupportedListener billingSupportedListener = new BillingSupportedListener() {
            @Override
            public void onResult(OneStoreResult result) {
                listener.onResult(result);
            }
        };

        connect(new ConnectionCallback() {
            @Override
            public void onResult(OneStoreResult result) {
                if (result.isFailure()) {
                    listener.onResult(result);
                    return;
                }

                checkBillingSupportedAsync(billingSupportedListener);
            }
        });
    }

    /**
     * Runs on the executor because ensureConnected blocks. A failure before the activity starts
     * goes straight to loginListener; otherwise the result arrives later through loginReceiver.
     */
    public void launchLoginFlow(final Activity activity, final LoginListener loginListener) {
        log("Launch login flow.");

        Runnable runner = new Runnable() {
            @Override
            public void run() {

                if (billingClient == null) {
                    loginListener.onResult(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
                    return;
                }

                try {
                    ensureConnected();

                    Intent loginIntent = billingClient.getLoginIntent(API_VERSION);
                    Intent proxyIntent = new Intent(activity, ProxyLoginActivity.class);
                    // The same extra name as PurchaseResponseParser.LOGIN_INTENT_KEY.
                    proxyIntent.putExtra("loginIntent", loginIntent);
                    // Only one login listener is held, so a second launch before the broadcast
                    // replaces the first one, which is then never called.
                    pendingLoginListener = loginListener;
                    activity.startActivity(proxyIntent);
                } catch (RemoteException e) {
                    loginListener.onResult(OneStoreResult.RESULT_SERVICE_UNAVAILABLE);
                } catch (OneStoreException e) {
                    loginListener.onResult(e.getResult());
                }
            }
        };

        getExecutor().execute(runner);
    }

    /**
     * Errors before launch go to the constructor's listener with a null purchase; the real outcome
     * arrives later through purchaseReceiver.
     */
    public void launchPurchaseFlow(final Activity activity, final PurchaseFlowParams params) {
        log("Launch purchase flow.");
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (billingClient == null) {
                    listener.onPurchaseResult(OneStoreResult.RESULT_SERVICE_DISCONNECTED, null);
                    return;
                }

                try {
                    ensureConnected();

                    // A null developer payload is sent as an empty string; the last two arguments
                    // are always "" and false.
                    Intent purchaseIntent = billingClient.getPurchaseIntent(
                            API_VERSION,
                            params.getProductId(),
                            params.getProductName(),
                            params.getProductType(),
                            params.getDeveloperPayload() != null ? params.getDeveloperPayload() : "",
                            "",
                            false
                    );

                    Intent proxyIntent = new Intent(activity, ProxyPurchaseActivity.class);
                    proxyIntent.putExtra("purchaseIntent", purchaseIntent);
                    activity.startActivity(proxyIntent);
                } catch (RemoteException e) {
                    listener.onPurchaseResult(OneStoreResult.RESULT_SERVICE_UNAVAILABLE, null);
                } catch (OneStoreException e) {
                    listener.onPurchaseResult(e.getResult(), null);
                }
            }
        };
        getExecutor().execute(runner);
    }

    /**
     * Passes a null list together with the failure result when the query throws.
     */
    public void queryPurchasesAsync(final String productType, final PurchasesListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<OneStorePurchase> purchases = null;
                OneStoreResult result = OneStoreResult.RESULT_OK;

                try {
                    purchases = queryPurchases(productType);
                } catch (OneStoreException e) {
                    result = e.getResult();
                }
                listener.onResult(result, purchases);
            }
        };
        getExecutor().execute(task);
    }

    /**
     * On failure, listener receives the error result and a null product list.
     */
    public void queryProductDetailsAsync(final ProductQuery query, final ProductDetailsListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<PurchaseOption> products = null;
                OneStoreResult result = OneStoreResult.RESULT_OK;

                try {
                    products = queryProductDetails(query);
                } catch (OneStoreException e) {
                    result = e.getResult();
                }

                listener.onResult(result, products);
            }
        };

        getExecutor().execute(task);
    }


    /**
     * Copies the product ids into a new ArrayList for the call; the exception mapping is the same
     * as in queryPurchases.
     */
    public List<PurchaseOption> queryProductDetails(ProductQuery query) throws OneStoreException {
        log("Query product details.");

        Validate.runningNotOnUiThread();

        if (billingClient == null) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
        }

        try {
            ensureConnected();

            ArrayList<String> skuList = new ArrayList<>(query.getProductIds());

            return billingClient.getProductDetails(API_VERSION, skuList, query.getProductType());
        } catch (RemoteException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_UNAVAILABLE);
        } catch (NeedUpdateException e) {
            throw new OneStoreException(OneStoreResult.RESULT_NEED_UPDATE);
        } catch (com.cynovio.android.iap.onestore.client.api.SecurityException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SECURITY_ERROR);
        }
    }

    /**
     * Consumes on the executor and reports RESULT_OK or the failure result.
     */
    public void consumePurchaseAsync(final OneStorePurchase purchase, final ConsumeListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                OneStoreResult result = OneStoreResult.RESULT_OK;

                try {
                    consumePurchase(purchase);
                } catch (OneStoreException e) {
                    result = e.getResult();
                }

                listener.onResult(result);
            }
        };
        getExecutor().execute(task);
    }

    /**
     * A failing response code from consumePurchase is thrown as a OneStoreException carrying that
     * result.
     */
    public void consumePurchase(OneStorePurchase purchase) throws OneStoreException {
        log("Consume purchase.");

        Validate.runningNotOnUiThread();

        if (billingClient == null) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_DISCONNECTED);
        }

        try {
            ensureConnected();

            OneStoreResult result = OneStoreResult.fromResponseCode(billingClient.consumePurchase(API_VERSION, purchase));
            if (result.isFailure()) {
                throw new OneStoreException(result);
            }
        } catch (RemoteException e) {
            throw new OneStoreException(OneStoreResult.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    public interface SetupListener {
        void onResult(OneStoreResult result);
    }

    public interface PurchaseListener {
        void onPurchaseResult(OneStoreResult result, OneStorePurchase purchase);
    }

    public interface LoginListener {
        void onResult(OneStoreResult result);
    }

    /**
     * Package-private and used only between connect and ConnectionCheckCallback.
     */
    interface ConnectionCallback {
        void onResult(OneStoreResult result);
    }

    public interface BillingSupportedListener {
        void onResult(OneStoreResult result);
    }

    public interface PurchasesListener {
        void onResult(OneStoreResult result, List<OneStorePurchase> purchases);
    }

    public interface ProductDetailsListener {
        void onResult(OneStoreResult result, List<PurchaseOption> products);
    }

    public interface ConsumeListener {
        void onResult(OneStoreResult result);
    }

    /**
     * Runs on the UI thread to call connect, and hands the connect outcome back to the thread
     * waiting in ensureConnected through the shared lock and result slot.
     */
    private static class ConnectionCheckTask implements Runnable {

        final PurchaseClient purchaseClient;
        final Object lock;
        final OneStoreResult[] results;

        ConnectionCheckTask(PurchaseClient purchaseClient, Object lock, OneStoreResult[] results) {
            this.purchaseClient = purchaseClient;
            this.lock = lock;
            this.results = results;
        }

        @Override
        public void run() {
            this.purchaseClient.connect(new ConnectionCheckCallback(this));
        }

        private static class ConnectionCheckCallback implements ConnectionCallback {
            final ConnectionCheckTask task;

            ConnectionCheckCallback(ConnectionCheckTask task) {
                this.task = task;
            }

            @Override
            public void onResult(OneStoreResult result) {
                // The write and notify happen under the lock, so the waiter in ensureConnected
                // sees the stored result when it wakes and rechecks the slot.
                synchronized (this.task.lock) {
                    this.task.results[0] = result;
                    this.task.lock.notify();
                }
            }
        }
    }
}

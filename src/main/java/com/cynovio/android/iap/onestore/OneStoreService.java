/*
 * Adapts OneStore in-app billing to the shared IapService interface. startSetup connects the
 * client, and each query or purchase first passes through runAfterSetupAndLogin, which connects or
 * logs in on a single background executor before handing the real work to a task class. Results
 * are posted back to listeners on the UI thread. Purchase outcomes, whether from
 * launchPurchaseFlow errors or the client's onPurchaseResult callback, reach the one
 * PurchasesUpdatedListener through notifyPurchasesUpdated. The user id is shared state: each
 * request snapshots it when called, and setting it after setup, or finishing setup with one set,
 * queues a reprocess of in-app purchases; dispose clears this state and shuts the executor down.
 */
package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.audit.UsageReporter;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapLog;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.onestore.client.PurchaseClient;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.util.DialogUtil;
import com.cynovio.android.iap.onestore.util.OneStoreResultConverter;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OneStore 인앱 결재 서비스
 */
class OneStoreService extends OneStoreIapService implements PurchaseClient.PurchaseListener {
    private static final String TAG = "OneStoreIapService";

    private final OneStoreIapClient client;
    private String userId;
    /**
     * Created lazily by getExecutor and discarded by dispose. Being single-threaded, it runs
     * setup, login checks and tasks one at a time in submission order.
     */
    private ExecutorService executor;
    private IapService.PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Set when setup reports back, whether or not it succeeded. setUserId only queues a reprocess
     * while it is true.
     */
    private boolean setupFinished;
    private Context context;

    /**
     * Constructor.
     *
     * @param purchasesUpdatedListener 상품 결재에 대한 결과 콜백
     * @param serviceZone 서비스 존
     */
    OneStoreService(Context context, String appKey, IapService.PurchasesUpdatedListener purchasesUpdatedListener, ServiceZone serviceZone) {
        this.context = context;
        // The client gets this service as its PurchaseListener, so store purchase results come
        // back through onPurchaseResult.
        this.client = new OneStoreIapClient(context, appKey, serviceZone, this);
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public void startSetup(IapService.SetupFinishedListener listener) {
        IapLog.d(TAG, "Start setup the OneStore service." +
                "\n- appKey: " + client.getAppKey() +
                "\n- serviceZone: " + client.getServiceZone());

        Validate.runningOnUiThread("OneStoreIapServiceImpl#startSetup() method should be called " +
                "from the UI thread");

        client.setup(new IapService.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IapResult result) {
                // The user id is read when setup reports back, so an id set meanwhile is the one
                // reprocessed.
                final String userId = OneStoreService.this.userId;
                if (result.isSuccess()) {
                    IapLog.i(TAG, "OneStore setup was successful.");
                } else {
                    IapLog.e(TAG, "Failed to OneStore setup: " + result);
                    IapException exception = new IapException(result);
                    PurchaseEventLogger.logError(client, "SETUP", exception.getMessage(), userId,
                            exception.getResult());
                }

                setupFinished = true;
                // The reprocess is queued before the caller's listener runs, so work the caller
                // submits from onSetupFinished lands behind it on the single executor.
                if (!TextUtil.isEmpty(userId)) {
                    queryInAppPurchases(userId);
                }

                listener.onSetupFinished(result);
            }
        });

        // Usage is reported once per startSetup call, independent of the setup result.
        UsageReporter.reportUsage(context, "iap-onestore");
    }

    @Override
    public void setUserId(String userId) {
        IapLog.d(TAG, "Set the user id: " + userId);
        // Setting the same id again returns early, so it never queues a duplicate reprocess;
        // TextUtils.equals also treats two nulls as equal.
        if (TextUtils.equals(this.userId, userId)) {
            return;
        }

        this.userId = userId;
        // Before setup finishes the id is only stored, and onSetupFinished reprocesses for it
        // later. An empty or null id clears the user without any query.
        if (setupFinished && !TextUtil.isEmpty(userId)) {
            queryInAppPurchases(userId);
        }
    }

    @Override
    public void launchPurchaseFlow(final Activity activity,
                                   final IapPurchaseFlowParams purchaseFlowParams) {
        IapLog.d(TAG, "Launch the purchase flow: " + purchaseFlowParams);

        // The id is captured now, so a setUserId call while the task waits in the queue does not
        // change which user the purchase is made for.
        final String userId = this.userId;
        final Runnable purchaseFlowTask = new Runnable() {
            @Override
            public void run() {
                try {
                    executePurchase(activity, purchaseFlowParams, userId);
                } catch (IapException e) {
                    notifyPurchasesUpdated(new IapPurchaseResult(e));
                }
            }
        };

        // Passing false skips the confirmation dialog, so a purchase that needs a store login goes
        // straight to the login step.
        runAfterSetupAndLogin(activity, new OneStoreIapClient.PurchaseResultListener() {
            @Override
            public void onResult(IapResult result) {
                if (result.isSuccess()) {
                    // When reached from a successful connect, this runs on the executor thread, so
                    // the purchase task is queued behind the current setup task rather than nested
                    // in it.
                    getExecutor().execute(purchaseFlowTask);
                } else {
                    // Setup or login failures are reported as a purchase result, not through a
                    // separate callback.
                    notifyPurchasesUpdated(new IapPurchaseResult(result));
                }
            }
        }, false);
    }

    @Override
    public void queryActivatedPurchases(Activity activity, final IapService.PurchasesResponseListener listener) {
        IapLog.i(TAG, "Query the activated purchases.");

        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener always gets FEATURE_NOT_SUPPORTED and a null list, posted to the UI
                // thread.
                listener.onPurchasesResponse(IapResults.FEATURE_NOT_SUPPORTED, null);
            }
        });
    }

    @Override
    public void queryConsumablePurchases(Activity activity, final IapService.PurchasesResponseListener listener) {
        IapLog.i(TAG, "Query the consumable purchases.");

        final String userId = this.userId;
        final Runnable purchasesTask = new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the task's exception result, in which case
                // the listener sees a null list.
                IapResult result = IapResult.newSuccess("Consumable purchases query was successful.");
                List<IapPurchase> purchases = null;
                try {
                    QueryConsumablePurchasesTask task = new QueryConsumablePurchasesTask(client, userId);
                    purchases = task.call();
                } catch (IapException e) {
                    result = e.getResult();
                }

                final IapResult result1 = result;
                final List<IapPurchase> purchases1 = purchases;

                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(result1, purchases1);
                    }
                });
            }
        };

        // With true, a store login requirement first asks the user in a dialog. Declining returns
        // the login-required result to the listener with a null list.
        runAfterSetupAndLogin(activity, new OneStoreIapClient.PurchaseResultListener() {
            @Override
            public void onResult(IapResult result) {
                if (result.isSuccess()) {
                    getExecutor().execute(purchasesTask);
                } else {
                    UiThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPurchasesResponse(result, null);
                        }
                    });
                }
            }
        }, true);
    }

    @Override
    public void queryProductDetails(Activity activity, final IapService.ProductDetailsResponseListener listener) {
        IapLog.i(TAG, "Query the product details.");

        final String userId = this.userId;
        final Runnable productsTask = new Runnable() {
            @Override
            public void run() {
                IapResult result = IapResult.newSuccess("Product details query was successful.");
                List<IapProduct> invalidProducts = null;
                List<IapProductDetails> productDetailsList = null;
                try {
                    QueryProductDetailsTask task = new QueryProductDetailsTask(client, userId);
                    QueryProductDetailsTask.ProductDetailsResult productResult = task.call();

                    productDetailsList = productResult.getProductDetails();
                    invalidProducts = productResult.getInvalidProducts();
                } catch (IapException e) {
                    result = e.getResult();
                }

                final IapResult result1 = result;
                final List<IapProductDetails> productDetailsList1 = productDetailsList;
                final List<IapProduct> invalidProducts1 = invalidProducts;

                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductDetailsResponse(result1, productDetailsList1, invalidProducts1);
                    }
                });
            }
        };

        runAfterSetupAndLogin(activity, new OneStoreIapClient.PurchaseResultListener() {
            @Override
            public void onResult(IapResult result) {
                if (result.isSuccess()) {
                    getExecutor().execute(productsTask);
                } else {
                    UiThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On setup or login failure both lists are null.
                            listener.onProductDetailsResponse(result, null, null);
                        }
                    });
                }
            }
        }, true);
    }

    @Override
    public void querySubscriptionsStatus(Activity activity, boolean includePending,
                                         IapService.SubscriptionsStatusResponseListener listener) {
        IapLog.i(TAG, "Query the subscriptions status.");

        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // includePending is ignored and the listener always receives FEATURE_NOT_SUPPORTED
                // with a null list.
                listener.onSubscriptionsStatusResponse(IapResults.FEATURE_NOT_SUPPORTED, null);
            }
        });
    }

    @Override
    public void dispose() {
        IapLog.i(TAG, "Dispose the OneStore service.");

        Validate.runningOnUiThread("OneStoreIapServiceImpl#dispose() method should be called " +
                "from the UI thread");

        // Resetting the flag stops setUserId from queuing reprocesses until setup completes again.
        setupFinished = false;
        // Clearing the listener makes notifyPurchasesUpdated drop results from tasks that finish
        // after disposal.
        purchasesUpdatedListener = null;
        if (executor != null) {
            // shutdownNow interrupts a running task and discards queued ones; a later getExecutor
            // call creates a new executor.
            executor.shutdownNow();
            executor = null;
        }
        client.disconnect();
        userId = null;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    private void queryInAppPurchases(final String userId) {
        Runnable purchasesTask = new Runnable() {
            @Override
            public void run() {
                // Only the in-app product type is reprocessed here.
                String[] productTypes = new String[]{"inapp"};

                // Failures are discarded: a failed reprocess reaches no listener and does not stop
                // later tasks on the executor.
                try {
                    ReprocessPurchasesTask task = new ReprocessPurchasesTask(client, productTypes, userId);
                    task.call();
                } catch (IapException ignored) {
                }
            }
        };

        getExecutor().execute(purchasesTask);
    }

    /**
     * Calls listener with success once the client connects, or after a store login when connect
     * reports that login is required; any other connect failure goes straight to listener. The
     * work starts on the executor, so it stays off the UI thread and is ordered with other queued
     * tasks.
     */
    private void runAfterSetupAndLogin(final Activity activity, final OneStoreIapClient.PurchaseResultListener listener,
                                       final boolean confirmLogin) {
        Runnable loginTask = new Runnable() {
            @Override
            public void run() {
                client.login(activity, listener);
            }
        };

        Runnable setupTask = new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect();
                    // The listener runs on the executor thread here, before this task ends.
                    listener.onResult(IapResult.newSuccess());
                } catch (IapException e) {
                    final IapResult result = e.getResult();
                    DialogInterface.OnClickListener onAgree = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginTask.run();
                        }
                    };

                    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining hands the original login-required result back, so the
                            // caller reports it as a failure.
                            listener.onResult(result);
                        }
                    };

                    // 원스토어 로그인이 필요한 경우
                    if (result.getCode() == OneStoreResultConverter.STORE_LOGIN_REQUIRED) {
                        // confirmLogin chooses between asking first (the product and purchase
                        // queries pass true) and logging in directly (launchPurchaseFlow passes
                        // false).
                        if (confirmLogin) {
                            DialogUtil.showDialog(activity, "로그인",
                                    "상품 조회를 위해 원스토어 로그인이 필요합니다.\n로그인 하시겠습니까?",
                                    "예", onAgree,
                                    "아니요", onCancel, false);
                        } else {
                            loginTask.run();
                        }
                    } else {
                        // Any other connect error is passed on without a login attempt.
                        listener.onResult(result);
                    }
                }
            }
        };

        getExecutor().execute(setupTask);
    }

    private void executePurchase(Activity activity, IapPurchaseFlowParams purchaseFlowParams,
                                        String userId) throws IapException{
        // Product id, developer payload and extras come from the flow params; the user id is the
        // one captured at launch.
        LaunchPurchaseFlowTask task = new LaunchPurchaseFlowTask(activity, client,
                purchaseFlowParams.getProductId(), userId, purchaseFlowParams.getDeveloperPayload(),
                purchaseFlowParams.getExtras());
        task.call();
    }

    /**
     * Synchronized because it is reached from both the UI thread and the executor thread, so two
     * callers do not each create an executor.
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    @Override
    public void onPurchaseResult(final OneStoreResult oneStoreResult, final OneStorePurchase purchase) {
        IapLog.d(TAG, "Purchases updated.\n- result: " + oneStoreResult + "\n- purchases: " + purchase);

        // Captures the current user id. The store's response code and purchase go to
        // UpdatePurchaseTask on the executor, and its outcome, success or exception, is always
        // passed to notifyPurchasesUpdated.
        final String userId = this.userId;
        final Runnable purchaseTask = new Runnable() {
            @Override
            public void run() {
                IapPurchaseResult purchaseResult;
                try {
                    UpdatePurchaseTask task = new UpdatePurchaseTask(client, userId, oneStoreResult.getResponseCode(), purchase);
                    IapPurchase myPurchase = task.call();
                    purchaseResult = new IapPurchaseResult(IapResult.newSuccess(),  myPurchase);
                } catch (IapException e) {
                    purchaseResult = new IapPurchaseResult(e);
                }

                notifyPurchasesUpdated(purchaseResult);
            }
        };

        getExecutor().execute(purchaseTask);
    }

    private void notifyPurchasesUpdated(IapPurchaseResult purchaseResult) {
        // Each notification carries exactly one result, wrapped as a single-element list.
        final List<IapPurchaseResult> purchases = Collections.singletonList(purchaseResult);

        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read on the UI thread when the post runs, so results posted
                // after dispose are dropped.
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(purchases);
                }
            }
        });
    }
}

/*
 * Holds what a store's IAP service is built from: a context, the app key, the listener for
 * purchase results and the server zone. The values are set once in the constructor and only read
 * back afterwards.
 */
package com.cynovio.android.iap;

import android.content.Context;

import com.cynovio.android.ServiceZone;

/**
 * The settings with which the IAP core creates a store's service.
 */
public class IapConfiguration {
    private final Context context;
    private final String appKey;
    /**
     * Purchase outcomes reach the game through this listener rather than through a return value of
     * launchPurchaseFlow.
     */
    private final IapService.PurchasesUpdatedListener purchasesUpdatedListener;
    private final ServiceZone serviceZone;

    public IapConfiguration(Context context, String appKey,
                            IapService.PurchasesUpdatedListener purchasesUpdatedListener,
                            ServiceZone serviceZone) {
        this.context = context;
        this.appKey = appKey;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        this.serviceZone = serviceZone;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public IapService.PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }

    public ServiceZone getServiceZone() {
        return serviceZone;
    }
}

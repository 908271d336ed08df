package com.cynovio.android.iap.onestore;

import android.content.Context;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.util.Validate;

/**
 * The type One store iap service.
 */
public abstract class OneStoreIapService implements IapService {

    /**
     * Every setting goes through the Builder, so a configuration without an app key or listener
     * fails here with the same messages as build().
     */
    static OneStoreIapService newService(IapConfiguration configuration) {
        return new Builder(configuration.getContext())
            .setAppKey(configuration.getAppKey())
            .setPurchasesUpdatedListener(configuration.getPurchasesUpdatedListener())
            .setServiceZone(configuration.getServiceZone())
            .build();
    }

    /**
     * OneStoreIapService helper class using builder pattern.
     */
    public static class Builder {
        private final Context context;
        private String appKey;
        private PurchasesUpdatedListener purchasesUpdatedListener;
        private ServiceZone serviceZone;

        /**
         * Instantiates a new Builder.
         *
         * @param context the context
         */
        public Builder(Context context) {
            this.context = context;
            // REAL is the default. Calling setServiceZone(null) overrides it and makes build()
            // throw.
            serviceZone = ServiceZone.REAL;
        }

        /**
         * Start building One Store Iap Service.
         *
         * @return the one store iap service
         */
        public OneStoreIapService build() {
            // All checks run before construction, so an invalid builder never creates a
            // OneStoreService. The context is not checked.
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNull(purchasesUpdatedListener, "Purchases updated listener cannot be null.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");

            return new OneStoreService(context, appKey, purchasesUpdatedListener, serviceZone);
        }

        /**
         * Set AppKey which uniquely identifies the app.
         *
         * @param appKey the app key
         * @return the builder
         */
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Set purchase update listener used to receive purchase process result.
         *
         * @param purchasesUpdatedListener the purchases updated listener
         * @return the builder
         */
        public Builder setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /**
         * Set service zone.
         *
         * @param serviceZone the service zone
         * @return the builder
         */
        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }
    }
}

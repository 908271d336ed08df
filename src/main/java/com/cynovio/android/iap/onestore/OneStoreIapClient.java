package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapProductFactory;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFactory;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.mobill.ChangeStatusParams;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillProductDetails;
import com.cynovio.android.iap.mobill.MobillPurchase;
import com.cynovio.android.iap.mobill.MobillReservation;
import com.cynovio.android.iap.mobill.QueryConsumablePurchasesParams;
import com.cynovio.android.iap.mobill.QueryProductDetailsParams;
import com.cynovio.android.iap.mobill.ReservationParams;
import com.cynovio.android.iap.mobill.ReservedVerificationParams;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;
import com.cynovio.android.iap.onestore.client.PurchaseClient;
import com.cynovio.android.iap.onestore.client.ProductQuery;
import com.cynovio.android.iap.onestore.client.PurchaseFlowParams;
import com.cynovio.android.iap.onestore.client.api.OneStoreException;
import com.cynovio.android.iap.onestore.client.api.OneStoreResult;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.iap.onestore.util.OneStoreResultConverter;
import com.cynovio.android.telephony.TelephonyInfo;
import com.cynovio.android.util.LocaleUtil;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.Validate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * <p>
 * OneStore client.
 * </p>
 */
/* package */ class OneStoreIapClient {

    /**
     * One currency unit equals 1,000,000 micros.
     */
    private static final long MICROS_PER_UNIT = 1000 * 1000L;
    /**
     * Returned for a missing or unparsable price; buildProductDetails rejects it.
     */
    private static final float DEFAULT_PRICE = 0.0f;

    /**
     * Every price is sent and reported in KRW, whatever country is resolved.
     */
    private static final String CURRENCY_CODE = "KRW";
    private static final String[] CONSUMABLE_TYPES = new String[]{
            "CONSUMABLE",
    };

    private final Context context;
    private final String appKey;
    private final PurchaseClient oneStoreClient;
    private final MobillClient mobillClient;
    /**
     * Product cache shared across threads; reloads are serialized by locking on this list.
     */
    private final List<IapProduct> products = new CopyOnWriteArrayList<>();

    /**
     * {@link OneStoreIapClient} constructor.
     *
     * @param appKey AppKey.
     * @param zone Service zone.
     */
    /* package */ OneStoreIapClient(Context context, String appKey, ServiceZone zone, PurchaseClient.PurchaseListener purchaseListener) {
        // Only the application context is kept, so no Activity is held by this client. The
        // PurchaseClient below receives the context exactly as passed in.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.mobillClient = new MobillClient.Builder()
                .setAppKey(appKey)
                .setPackageName(context.getPackageName())
                .setStoreCode("ONESTORE")
                .setServiceZone(zone)
                .build();

        String countryCode = resolveCountryCode();
        // The acceleration domain is enabled for every country other than KR and JP, including the
        // "ZZ" fallback. The country is resolved once, at construction.
        if (!"KR".equalsIgnoreCase(countryCode)
                && !"JP".equalsIgnoreCase(countryCode)) {
            mobillClient.setEnabledAccelerationDomain(true);
        }
        this.oneStoreClient = new PurchaseClient(context, purchaseListener);
    }

    /**
     * Return consumable product types.
     *
     * @return Consumable product types.
     */
    /* package */
    static String[] getConsumableTypes() {
        // The shared array is returned directly, so a caller that modifies it also changes the
        // result of isConsumableType.
        return CONSUMABLE_TYPES;
    }

    /**
     * Reserve purchase flow.
     *
     * @param productType Product type.
     * @param productId Product id.
     * @param price Product price.
     * @param userId User id.
     * @param developerPayload Developer payload.
     * @param extras Miscellaneous data.
     * @return Reservation result.
     * @throws IapException If network error occurs.
     */
    /* package */ IapReservation reservePurchase(@NonNull String productType, @NonNull String productId, float price,
                                                 @Nullable String userId, @Nullable String developerPayload, @Nullable Map<String, String> extras)
            throws IapException {
        try {
            ReservationParams params = ReservationParams.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .setPrice(price)
                    .setPriceCurrencyCode(CURRENCY_CODE)
                    .setUserId(userId)
                    .setDeveloperPayload(developerPayload)
                    .setCountryCode(resolveCountryCode())
                    .setExtras(extras)
                    .build();

            MobillReservation reservation = mobillClient.reservePurchase(params);
            String paymentSequence = reservation.getPaymentSequence();
            String accessToken = reservation.getAccessToken();
            // Both the payment sequence and the access token must be non-empty; these
            // IapExceptions are not MobillExceptions, so they pass through the catch below
            // unchanged.
            if (TextUtil.isEmpty(paymentSequence)) {
                throw IapExceptions.NULL_PAYMENT_SEQUENCE;
            }

            if (TextUtil.isEmpty(accessToken)) {
                throw IapExceptions.NULL_ACCESS_TOKEN;
            }

            return IapReservation.newBuilder()
                    .setProductType(productType)
                    .setProductId(productId)
                    .setPaymentSequence(paymentSequence)
                    .setAccessToken(accessToken)
                    .setUserId(userId)
                    .build();
        } catch (MobillException e) {
            // Server failures are rethrown as IapException.
            throw IapExceptions.newException(e);
        }

    }

    /**
     * Disconnect to OneStore
     */
    /* package */ void disconnect() {
        // Must be called on the UI thread.
        Validate.runningOnUiThread();
        oneStoreClient.dispose();
    }

    /**
     * Returns app key.
     *
     * @return App key.
     */
    /* package */ String getAppKey() {
        // Read from the Mobill client rather than the appKey field.
        return mobillClient.getAppKey();
    }

    /**
     * Return purchase list of OneStore library.
     *
     * @param productType Product type.
     * @return Purchase list of OneStore library.
     * @throws IapException When query has failed.
     */
    /* package */ List<OneStorePurchase> queryOneStorePurchases(@NonNull String productType) throws IapException {
        try {
            return oneStoreClient.queryPurchases(productType);
        } catch (OneStoreException e) {
            // OneStore library failures are converted into IapException.
            throw OneStoreResultConverter.toIapException(e);
        }
    }

    /**
     * Return a list of consumable purchases.
     *
     * @param userId User id.
     * @return A list of consumable purchases.
     * @throws IapException When query has failed.
     */
    /* package */ List<IapPurchase> queryConsumablePurchases(@Nullable String userId) throws IapException {
        try {
            QueryConsumablePurchasesParams params = new QueryConsumablePurchasesParams.Builder()
                    .setUserId(userId)
                    .build();
            List<MobillPurchase> purchases = mobillClient.queryConsumablePurchases(params);
            List<IapPurchase> list = new ArrayList<>();
            for (MobillPurchase purchase : purchases) {
                list.add(IapPurchaseFactory.newPurchase(purchase));
            }
            return list;
        } catch (MobillException e) {
            throw IapExceptions.newException(e);
        }
    }

    /**
     * Return package name.
     *
     * @return Package name.
     */
    /* package */ String getPackageName() {
        return mobillClient.getPackageName();
    }

    /**
     * Return service zone.
     *
     * @return Service zone.
     */
    /* package */ ServiceZone getServiceZone() {
        return this.mobillClient.getServiceZone();
    }

    String getStoreCode() {
        return this.mobillClient.getStoreCode();
    }

    // Maps a product type to the product type string of the OneStore library.
    static String getOneStoreProductType(@NonNull String productType) {
        // A null type throws NullPointerException from the switch. An unknown type throws
        // IllegalArgumentException, which is unchecked and is not turned into an IapException by
        // callers such as purchaseProduct.
        switch (productType) {
            case "AUTO_RENEWABLE":
                return "auto";

            case "CONSUMABLE":
            case "NON_CONSUMABLE":
            case "NON_RENEWABLE":
                return "inapp";

            default:
                throw new IllegalArgumentException("Unsupported product type(" + productType + ").");
        }
    }

    /**
     * Return a product matched the given product id.
     *
     * @param productType Product type.
     * @param productId Product id.
     * @return A product.
     * @throws IapException If network error occurs.
     */
    /* package */ PurchaseOption getRegisteredProduct(@NonNull String productType, @NonNull String productId)
            throws IapException {
        // 등록된 상품인지 확인
        List<PurchaseOption> backendProducts = queryStoreProductDetails(productType, Collections.singletonList(productId));
        for (PurchaseOption eachProduct : backendProducts) {
            // Matching ignores case, and any other products in the response are skipped.
            if (productId.equalsIgnoreCase(eachProduct.getProductId())) {
                return eachProduct;
            }
        }
        // Also reached when the store returns an empty list.
        throw IapExceptions.newProductNotRegistered(productId);
    }

    /**
     * Returns application context.
     *
     * @return Application context.
     */
    /* package */ Context getContext() {
        return context;
    }

    /**
     * Parse float price.
     *
     * @param price Price string.
     * @return Float price.
     */
    /* package */
    static float parsePrice(@Nullable String price) {
        if (TextUtil.isEmpty(price)) {
            return DEFAULT_PRICE;
        }

        try {
            // Grouped input is not accepted, so "1,100" throws here and yields DEFAULT_PRICE
            // rather than 1100.
            return Float.parseFloat(price);
        } catch (NumberFormatException e) {
            return DEFAULT_PRICE;
        }
    }

    /**
     * Resolve country code of SIM or device.
     *
     * @return Country code.
     */
    private String resolveCountryCode() {
        // The SIM country takes precedence over the device locale.
        String countryCode = TelephonyInfo.getSimCountryIso(context);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = LocaleUtil.getCountry();
        }
        // "ZZ" is used when neither the SIM nor the locale supplies a country.
        return TextUtil.isEmpty(countryCode) ? "ZZ" : countryCode;
    }

    void setup(IapService.SetupFinishedListener setupListener) {
        // Must be called on the UI thread; the result is delivered through setupListener after
        // conversion to an IapResult.
        Validate.runningOnUiThread();
        oneStoreClient.startSetup(new PurchaseClient.SetupListener() {
            @Override
            public void onResult(@NonNull OneStoreResult result) {
                setupListener.onSetupFinished(OneStoreResultConverter.toIapResult(result));
            }
        });
    }

    /**
     * Return a list of products.
     *
     * @return List of products.
     * @throws IapException When query has failed.
     */
    /* package */ List<IapProduct> loadProducts(boolean cacheEnabled, boolean activatedOnly) throws IapException {
        synchronized (products) {
            // Reloads when caching is off or the cache is empty, so an empty product list from the
            // server causes a fetch on every call. All products are requested regardless of
            // activation, and the activatedOnly filter is applied locally below so one cache
            // serves both kinds of caller.
            if (!cacheEnabled || products.isEmpty()) {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setActivated(false)
                        .build();
                try {
                    List<MobillProductDetails> productDetailsList = mobillClient.queryProductDetails(params);
                    // The cache is cleared only after the query succeeds, so a failed reload keeps
                    // the previous products.
                    products.clear();
                    for (MobillProductDetails productDetails : productDetailsList) {
                        products.add(IapProductFactory.newProduct(productDetails));
                    }
                } catch (MobillException e) {
                    throw IapExceptions.newException(e);
                }
            }
        }

        // Runs outside the lock; CopyOnWriteArrayList iterates over a snapshot, so a concurrent
        // reload cannot throw ConcurrentModificationException here.
        List<IapProduct> list = new ArrayList<>();
        for (IapProduct eachProduct : products) {
            if (activatedOnly && !eachProduct.isActivated()) {
                continue;
            }
            list.add(eachProduct);
        }
        return list;
    }

    /**
     * Always cache-enabled; the server is queried only when the cache is empty.
     */
    private List<IapProduct> getProducts(boolean activatedOnly) throws IapException {
        return loadProducts(true, activatedOnly);
    }

    /**
     * Return a product matched the given product id.
     *
     * @param productId Product id.
     * @return Iap product.
     * @throws IapException When query has failed or the product is not registered.
     */
    /* package */ IapProduct getProduct(@NonNull String productId, boolean activatedOnly) throws IapException {
        for (IapProduct eachProduct : getProducts(activatedOnly)) {
            // Matching ignores case; the product list comes from the cache when it is non-empty.
            if (productId.equalsIgnoreCase(eachProduct.getProductId())) {
                return eachProduct;
            }
        }
        throw IapExceptions.newProductNotRegistered(productId);
    }

    /**
     * Return product details list of OneStore library.
     *
     * @param productType Product type.
     * @param productIds Product IDs.
     * @return Product details list of OneStore library.
     * @throws IapException When query has failed.
     */
    /* package */ List<PurchaseOption> queryStoreProductDetails(@NonNull String productType, @NonNull List<String> productIds)
            throws IapException {
        ProductQuery query = ProductQuery.builder()
                .setProductIds(productIds)
                .setProductType(productType)
                .build();

        try {
            return oneStoreClient.queryProductDetails(query);
        } catch (OneStoreException e) {
            throw OneStoreResultConverter.toIapException(e);
        }
    }

    /**
     * Connect setup of client.
     */
    /* package */ void connect()
            throws IapException {
        try {
            oneStoreClient.checkBillingSupported();
        } catch (OneStoreException e) {
            throw OneStoreResultConverter.toIapException(e);
        }
    }

    public interface PurchaseResultListener {
        /**
         * onResult.
         *
         * @param result Result.
         */
        void onResult(IapResult result);
    }

    public void login(Activity activity, PurchaseResultListener listener) {
        oneStoreClient.launchLoginFlow(activity, new PurchaseClient.LoginListener() {
            @Override
            public void onResult(@NonNull OneStoreResult result) {
                // A successful login is reported as a plain success result; only failures are
                // converted.
                if (result.isSuccess()) {
                    listener.onResult(IapResult.newSuccess());
                } else {
                    listener.onResult(OneStoreResultConverter.toIapResult(result));
                }
            }
        });
    }

    /**
     * Purchase product flow.
     *
     * @param activity Activity.
     * @param productDetails Product to be purchased.
     * @param paymentSeq Payment sequence.
     * @param userId User id.
     * @throws IapException If network error occurs.
     */
    /* package */ void purchaseProduct(@NonNull Activity activity, @NonNull IapProductDetails productDetails,
                                       @Nullable String paymentSeq, @Nullable String userId)
            throws IapException {

        String productTitle = productDetails.getProductTitle();
        // The purchase flow parameters need a non-null name, so a missing title is sent as an
        // empty string.
        if (productTitle == null) {
            productTitle = "";
        }

        // The payload carries the product type, a hash of the app key and user, and the payment
        // sequence so that the purchase can be tied back to them later; it is sent Base64-encoded.
        ProductTypePayload developerPayload = PayloadFactory.createReservedPayload(appKey,
                productDetails.getProductType(), paymentSeq, userId);

        // Only JSONException is caught here; an IllegalArgumentException from
        // getOneStoreProductType propagates to the caller unchanged.
        try {
            PurchaseFlowParams params = PurchaseFlowParams.builder()
                    .setProductId(productDetails.getProductId())
                    .setProductName(productTitle)
                    .setProductType(getOneStoreProductType(productDetails.getProductType()))
                    .setDeveloperPayload(developerPayload.toBase64())
                    .build();

            oneStoreClient.launchPurchaseFlow(activity, params);
        } catch (JSONException e) {
            throw IapExceptions.newJsonParsingError(e);
        }
    }

    /**
     * Verify reserved purchase of Mobill server.
     *
     * @param purchase Purchase result of OneStore.
     * @param paymentSequence Payment sequence.
     * @return Purchase result.
     * @throws IapException If network error occurs.
     */
    /* package */ IapPurchase verifyReservedPurchase(@NonNull OneStorePurchase purchase, @NonNull String paymentSequence)
            throws IapException {
        ReservedVerificationParams params = ReservedVerificationParams.newBuilder()
                .setProductId(purchase.getProductId())
                .setPaymentSequence(paymentSequence)
                .setPurchaseData(purchase.getPurchaseData())
                .setPurchaseSignature(purchase.getSignature())
                .build();

        try {
            MobillPurchase verifiedPurchase = mobillClient.verifyReservedPurchase(params);
            return IapPurchaseFactory.newPurchase(verifiedPurchase);
        } catch (MobillException e) {
            throw IapExceptions.newException(e);
        }
    }

    /**
     * Verify unreserved purchase of Mobill server.
     *
     * @param purchase Purchase result of OneStore.
     * @param price Product price.
     * @param userId User id.
     * @return Purchase result.
     * @throws IapException If network error occurs.
     */
    /* package */ IapPurchase verifyUnreservedPurchase(@NonNull OneStorePurchase purchase, float price,
                                                       @Nullable String userId)
            throws IapException {
        UnreservedVerificationParams params = UnreservedVerificationParams.newBuilder()
                .setProductId(purchase.getProductId())
                .setPurchaseData(purchase.getPurchaseData())
                .setPurchaseSignature(purchase.getSignature())
                .setPrice(price)
                .setPriceCurrencyCode(CURRENCY_CODE)
                .setUserId(userId)
                .setCountryCode(resolveCountryCode())
                .build();

        try {
            MobillPurchase verifiedPurchase = mobillClient.verifyUnreservedPurchase(params);
            return IapPurchaseFactory.newPurchase(verifiedPurchase);
        } catch (MobillException e) {
            throw IapExceptions.newException(e);
        }
    }

    /**
     * Consume consumable purchase.
     *
     * @param purchase Purchase.
     * @throws IapException When network error occurs.
     */
    /* package */ void consumePurchase(@NonNull OneStorePurchase purchase) throws IapException {
        try {
            oneStoreClient.consumePurchase(purchase);
        } catch (OneStoreException e) {
            throw OneStoreResultConverter.toIapException(e);
        }
    }

    /**
     * Change purchase status.
     *
     * @param accessToken Access token.
     * @param status Status.
     * @throws IapException When network error occurs.
     */
    /* package */ void changePurchaseStatus(@NonNull String accessToken, @NonNull String status)
            throws IapException {
        ChangeStatusParams params = ChangeStatusParams.newBuilder()
                .setAccessToken(accessToken)
                .setPurchaseStatus(status)
                .build();
        try {
            mobillClient.changePurchaseStatus(params);
        } catch (MobillException e) {
            throw IapExceptions.newException(e);
        }
    }

    /**
     * Test whether the given product type is consumable.
     *
     * @param productType Product type.
     * @return True if consumable.
     */
    /* package */
    static boolean isConsumableType(@Nullable String productType) {
        for (String consumableType : CONSUMABLE_TYPES) {
            // equalsIgnoreCase returns false for null, so a null type is never consumable; the
            // comparison ignores case.
            if (consumableType.equalsIgnoreCase(productType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build product details.
     *
     * @param iapProduct Client product.
     * @param storeProductDetails Product details of OneStore library
     * @return Product details.
     * @throws IapException When price is unregistered.
     */
    @NonNull
    /* package */
    static IapProductDetails buildProductDetails(@NonNull IapProduct iapProduct,
                                                 @NonNull PurchaseOption storeProductDetails)
            throws IapException {
        // The title falls back first to the store title, then to the client product's title, and
        // finally to an empty string.
        String productTitle = storeProductDetails.getTitle();
        if (productTitle == null) {
            productTitle = iapProduct.getProductTitle() != null ? iapProduct.getProductTitle() : "";
        }
        float price = parsePrice(storeProductDetails.getPrice());

        // Zero is rejected too, which covers a missing or unparsable store price, since parsePrice
        // maps both to DEFAULT_PRICE.
        if (price <= 0) {
            throw new IapException(5, "Price can not be less than zero.");
        }

        return new IapProductDetails.Builder(iapProduct)
                .setProductId(storeProductDetails.getProductId())
                .setProductTitle(productTitle)
                .setPrice(price)
                .setPriceAmountMicros(toMicros(price))
                .setPriceCurrencyCode(CURRENCY_CODE)
                .setLocalizedPrice(formatLocalizedPrice(price))
                .build();
    }

    @NonNull
    private static String formatLocalizedPrice(float price) {
        Currency currency = Currency.getInstance(CURRENCY_CODE);
        if (currency == null) {
            return String.valueOf(price);
        }

        // Formatting follows the device's default locale, so the currency symbol and separators
        // vary from device to device.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(5);
        format.setCurrency(currency);
        return format.format(price);
    }

    private static long toMicros(float price) {
        // The multiplication is done in double, so a whole price gives exact micros, and the cast
        // truncates toward zero, e.g. 9900.0 becomes 9,900,000,000 micros.
        return (long) ((double) price * MICROS_PER_UNIT);
    }

}

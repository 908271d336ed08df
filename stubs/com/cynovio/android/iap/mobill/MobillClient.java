/*
 * Stand-in (stubs/) for the maker's billing server and its client. The server's side is kept in
 * memory for the whole process: the products that registerProduct(...) adds for an app key, the
 * reservations it issues and the purchases it verifies against the store stand-in
 * (OneStoreBillingClient). Codes: 101 missing user, 102 product not for sale, 103 unknown access
 * token, 104 status already set, 105 purchase already verified, 106 unknown or unpaid purchase.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.onestore.client.api.OneStoreBillingClient;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.util.TextUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class MobillClient {
    private static final Map<String, Map<String, MobillProductDetails>> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, ReservationParams> RESERVATIONS = new LinkedHashMap<>();
    private static final Map<String, String> RESERVATION_TOKENS = new LinkedHashMap<>();
    /** Verified purchases by access token. */
    private static final Map<String, MobillPurchase> PURCHASES = new LinkedHashMap<>();
    private static long lastSequence = 1000;

    private final String appKey;
    private final String packageName;
    private final String storeCode;
    private final ServiceZone serviceZone;
    private boolean accelerationDomainEnabled;

    private MobillClient(Builder builder) {
        this.appKey = builder.appKey;
        this.packageName = builder.packageName;
        this.storeCode = builder.storeCode;
        this.serviceZone = builder.serviceZone;
    }

    /** The console's part: registers a product of the app at the server. */
    public static synchronized void registerProduct(String appKey, String productId, String productType,
                                                    String productName, boolean activated) {
        if (!PRODUCTS.containsKey(appKey)) {
            PRODUCTS.put(appKey, new LinkedHashMap<>());
        }
        PRODUCTS.get(appKey).put(productId, new MobillProductDetails(String.valueOf(++lastSequence),
                productId, productType, productName, activated));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    public void setEnabledAccelerationDomain(boolean enabled) {
        accelerationDomainEnabled = enabled;
    }

    public List<MobillProductDetails> queryProductDetails(QueryProductDetailsParams params) throws MobillException {
        List<MobillProductDetails> list = new ArrayList<>();
        synchronized (MobillClient.class) {
            for (MobillProductDetails product : products().values()) {
                if (!params.activated || product.isActivated()) {
                    list.add(product);
                }
            }
        }
        return list;
    }

    public MobillReservation reservePurchase(ReservationParams params) throws MobillException {
        if (TextUtil.isEmpty(params.userId)) {
            throw new MobillException(101, "User ID is required.");
        }
        synchronized (MobillClient.class) {
            MobillProductDetails product = products().get(params.productId);
            if (product == null || !product.isActivated() || !product.getProductType().equals(params.productType)) {
                throw new MobillException(102, "Product(" + params.productId + ") is not for sale.");
            }
            String paymentSeq = String.valueOf(++lastSequence);
            RESERVATIONS.put(paymentSeq, params);
            RESERVATION_TOKENS.put(paymentSeq, UUID.randomUUID().toString());
            return new MobillReservation(paymentSeq, RESERVATION_TOKENS.get(paymentSeq));
        }
    }

    public MobillPurchase verifyReservedPurchase(ReservedVerificationParams params) throws MobillException {
        synchronized (MobillClient.class) {
            ReservationParams reservation = RESERVATIONS.get(params.paymentSequence);
            if (reservation == null || !reservation.productId.equals(params.productId)) {
                throw new MobillException(106, "No reservation(" + params.paymentSequence + ") for this product.");
            }
            String accessToken = RESERVATION_TOKENS.get(params.paymentSequence);
            return verify(params.paymentSequence, accessToken, reservation.productId, reservation.userId,
                    params.purchaseData, params.purchaseSignature);
        }
    }

    public MobillPurchase verifyUnreservedPurchase(UnreservedVerificationParams params) throws MobillException {
        if (TextUtil.isEmpty(params.userId)) {
            throw new MobillException(101, "User ID is required.");
        }
        synchronized (MobillClient.class) {
            if (!products().containsKey(params.productId)) {
                throw new MobillException(106, "Product(" + params.productId + ") is not registered.");
            }
            return verify(String.valueOf(++lastSequence), UUID.randomUUID().toString(), params.productId,
                    params.userId, params.purchaseData, params.purchaseSignature);
        }
    }

    private static MobillPurchase verify(String paymentSeq, String accessToken, String productId, String userId,
                                         String purchaseData, String signature) throws MobillException {
        OneStorePurchase purchase;
        try {
            purchase = new OneStorePurchase(purchaseData, signature);
        } catch (JSONException | NullPointerException e) {
            throw new MobillException(106, "Purchase data is not readable.");
        }
        if (!productId.equals(purchase.getProductId())) {
            throw new MobillException(106, "Purchase is not of product(" + productId + ").");
        }
        for (MobillPurchase verified : PURCHASES.values()) {
            if (verified.getPaymentId().equals(purchase.getPaymentId()) || verified.getPaymentSeq().equals(paymentSeq)) {
                throw new MobillException(105, "Purchase(" + purchase.getPaymentId() + ") is already verified.");
            }
        }
        if (!OneStoreBillingClient.isPaid(purchaseData, signature)) {
            throw new MobillException(106, "The store has no such paid purchase.");
        }
        MobillPurchase verified = new MobillPurchase(paymentSeq, purchase.getPaymentId(), productId, userId, accessToken);
        PURCHASES.put(accessToken, verified);
        return verified;
    }

    public void changePurchaseStatus(ChangeStatusParams params) throws MobillException {
        synchronized (MobillClient.class) {
            MobillPurchase purchase = PURCHASES.get(params.accessToken);
            if (purchase == null) {
                throw new MobillException(103, "Unknown access token.");
            }
            if (purchase.status.equals(params.purchaseStatus)) {
                throw new MobillException(104, "Purchase status is already " + params.purchaseStatus + ".");
            }
            purchase.status = params.purchaseStatus;
        }
    }

    public List<MobillPurchase> queryConsumablePurchases(QueryConsumablePurchasesParams params) throws MobillException {
        if (TextUtil.isEmpty(params.userId)) {
            throw new MobillException(101, "User ID is required.");
        }
        List<MobillPurchase> list = new ArrayList<>();
        synchronized (MobillClient.class) {
            for (MobillPurchase purchase : PURCHASES.values()) {
                if (purchase.getUserId().equals(params.userId) && products().containsKey(purchase.getProductId())
                        && "VERIFY_COMPLETED".equals(purchase.status)) {
                    list.add(purchase);
                }
            }
        }
        return list;
    }

    private Map<String, MobillProductDetails> products() {
        Map<String, MobillProductDetails> products = PRODUCTS.get(appKey);
        return products != null ? products : new LinkedHashMap<>();
    }

    public static class Builder {
        private String appKey;
        private String packageName;
        private String storeCode;
        private ServiceZone serviceZone;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public MobillClient build() {
            return new MobillClient(this);
        }
    }
}

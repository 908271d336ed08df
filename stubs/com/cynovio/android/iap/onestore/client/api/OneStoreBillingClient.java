/*
 * Stand-in (stubs/) for the OneStore app's billing service on the device. The store's side
 * (its product console, its purchases and its login) is kept in memory for the whole process.
 * It answers unpaid: it owns no purchase and its purchase screen pays nothing; only a test's own
 * call to pay(...) records a paid purchase. Products come only from registerProduct(...).
 */
package com.cynovio.android.iap.onestore.client.api;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreBillingClient {
    private static final String ACTION_LOGIN = "com.cynovio.android.iap.onestore.stub.LOGIN";
    private static final String ACTION_PURCHASE = "com.cynovio.android.iap.onestore.stub.PURCHASE";
    private static final String EXTRA_PRODUCT_ID = "productId";
    private static final String EXTRA_PRODUCT_TYPE = "productType";
    private static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    /** The store service's own response codes. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_NEED_LOGIN = 10;

    private static final Map<String, PurchaseOption> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, String> PRODUCT_TYPES = new LinkedHashMap<>();
    /** Every paid purchase by payment id: its purchase data and signature. */
    private static final Map<String, String[]> PAID = new LinkedHashMap<>();
    /** The paid purchases that are not consumed yet, by payment id. */
    private static final Map<String, OneStorePurchase> OWNED = new LinkedHashMap<>();
    private static boolean loginRequired;
    private static int lastPaymentId;

    private ServiceConnectionListener connection;

    public OneStoreBillingClient(Context context) {
    }

    /** The store console's part: registers a product that the store sells. */
    public static synchronized void registerProduct(String productId, String productType, String title, String price) {
        PRODUCTS.put(productId, new PurchaseOption(productId, title, price));
        PRODUCT_TYPES.put(productId, productType);
    }

    /** Whether the user must log in to the store before billing is supported. */
    public static synchronized void setLoginRequired(boolean required) {
        loginRequired = required;
    }

    /**
     * A test's own call, as the user logging in on the login screen that getLoginIntent opened:
     * the store is logged in and the screen's result data says so.
     */
    public static synchronized Intent logIn(Intent loginIntent) {
        if (!ACTION_LOGIN.equals(loginIntent.getAction())) {
            throw new IllegalArgumentException("Not the store's login screen: " + loginIntent);
        }
        loginRequired = false;
        return new Intent().putExtra("responseCode", RESULT_OK);
    }

    /**
     * A test's own call, as the user paying on the purchase screen that getPurchaseIntent opened:
     * records an owned, unconsumed purchase and gives the screen's result data.
     */
    public static synchronized Intent pay(Intent purchaseIntent) {
        String productId = purchaseIntent.getStringExtra(EXTRA_PRODUCT_ID);
        if (!PRODUCTS.containsKey(productId)) {
            throw new IllegalStateException("The store does not sell " + productId + ".");
        }
        String paymentId = "OS" + (++lastPaymentId);
        String purchaseData;
        try {
            purchaseData = new JSONObject()
                    .put("productId", productId)
                    .put("purchaseId", paymentId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", purchaseIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD))
                    .toString();
            String signature = sign(purchaseData);
            OWNED.put(paymentId, new OneStorePurchase(purchaseData, signature));
            PAID.put(paymentId, new String[]{purchaseData, signature});
            return new Intent()
                    .putExtra("responseCode", RESULT_OK)
                    .putExtra("purchaseData", purchaseData)
                    .putExtra("purchaseSignature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's server side: whether this signed purchase data is a purchase that was paid. */
    public static synchronized boolean isPaid(String purchaseData, String signature) {
        try {
            String[] paid = PAID.get(new JSONObject(purchaseData).getString("purchaseId"));
            return paid != null && paid[0].equals(purchaseData) && paid[1].equals(signature);
        } catch (JSONException e) {
            return false;
        }
    }

    private static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void connect(ServiceConnectionListener listener) {
        connection = listener;
        listener.onConnected();
    }

    public void disconnect() {
        connection = null;
    }

    public int isBillingSupported(int apiVersion) throws RemoteException {
        checkConnected();
        synchronized (OneStoreBillingClient.class) {
            return loginRequired ? RESULT_NEED_LOGIN : RESULT_OK;
        }
    }

    public List<OneStorePurchase> getPurchases(int apiVersion, String productType)
            throws RemoteException, NeedUpdateException, SecurityException {
        checkConnected();
        List<OneStorePurchase> purchases = new ArrayList<>();
        synchronized (OneStoreBillingClient.class) {
            for (OneStorePurchase purchase : OWNED.values()) {
                if (productType.equals(PRODUCT_TYPES.get(purchase.getProductId()))) {
                    purchases.add(purchase);
                }
            }
        }
        return purchases;
    }

    public List<PurchaseOption> getProductDetails(int apiVersion, ArrayList<String> productIds, String productType)
            throws RemoteException, NeedUpdateException, SecurityException {
        checkConnected();
        List<PurchaseOption> products = new ArrayList<>();
        synchronized (OneStoreBillingClient.class) {
            for (String productId : productIds) {
                if (PRODUCTS.containsKey(productId) && productType.equals(PRODUCT_TYPES.get(productId))) {
                    products.add(PRODUCTS.get(productId));
                }
            }
        }
        return products;
    }

    public Intent getLoginIntent(int apiVersion) throws RemoteException {
        checkConnected();
        return new Intent(ACTION_LOGIN);
    }

    public Intent getPurchaseIntent(int apiVersion, String productId, String productName, String productType,
                                    String developerPayload, String gameUserId, boolean promotionApplicable)
            throws RemoteException {
        checkConnected();
        return new Intent(ACTION_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra("productName", productName)
                .putExtra(EXTRA_PRODUCT_TYPE, productType)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
    }

    public int consumePurchase(int apiVersion, OneStorePurchase purchase) throws RemoteException {
        checkConnected();
        synchronized (OneStoreBillingClient.class) {
            OneStorePurchase owned = OWNED.get(purchase.getPaymentId());
            if (owned == null || !owned.getPurchaseData().equals(purchase.getPurchaseData())) {
                return RESULT_ERROR;
            }
            OWNED.remove(purchase.getPaymentId());
            return RESULT_OK;
        }
    }

    private void checkConnected() throws RemoteException {
        if (connection == null) {
            throw new RemoteException("The billing service is not connected.");
        }
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onNeedUpdate();
    }
}

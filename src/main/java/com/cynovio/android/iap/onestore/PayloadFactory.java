/*
 * Creates and parses the developer payloads carried with purchases, in reserved, non-reserved and
 * legacy forms. The create methods wrap a missing hash algorithm as an IapException. The parse
 * methods read the purchase's developer payload and return null when it is absent or its JSON
 * cannot be read, printing the stack trace instead of throwing. Callers must therefore check parse
 * results for null.
 */
package com.cynovio.android.iap.onestore;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.onestore.client.api.OneStorePurchase;
import com.cynovio.android.iap.onestore.client.api.PurchaseOption;
import com.cynovio.android.iap.onestore.legacy.LegacyPurchasePayload;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

class PayloadFactory {

    /**
     * The checked NoSuchAlgorithmException from the payload constructor becomes an IapException,
     * so callers handle one exception type.
     */
    static ReservedPurchasePayload createReservedPayload(String appKey,
                                                         String productType,
                                                         String paymentSeq,
                                                         String userId) throws IapException {
        try {
            return new ReservedPurchasePayload(appKey, productType, paymentSeq, userId);
        } catch (NoSuchAlgorithmException e) {
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }

    /**
     * Only JSONException is turned into null here; any other exception from the constructor
     * reaches the caller.
     */
    private static ReservedPurchasePayload parseReservedPayload(String payload) {
        try {
            return new ReservedPurchasePayload(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A purchase with no developer payload gives null rather than an error.
     */
    static ReservedPurchasePayload toReservedPayload(OneStorePurchase purchase) {
        String payload = purchase.getDeveloperPayload();

        if (payload == null) {
            return null;
        }

        return parseReservedPayload(payload);
    }

    /**
     * Uses the same algorithm-to-IapException wrapping. An unknown product type still throws
     * IllegalArgumentException from the product type lookup.
     */
    static NonReservedPurchasePayload createNonReservedPayload(String productType,
                                                               String price,
                                                               String userId) throws IapException {
        try {
            return new NonReservedPurchasePayload(productType, price, userId);
        } catch (NoSuchAlgorithmException e) {
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }

    static NonReservedPurchasePayload toNonReservedPayload(OneStorePurchase purchase) {
        String payload = purchase.getDeveloperPayload();

        if (payload == null) {
            return null;
        }

        // Delegates to the single-String overload, which parses rather than builds even though it
        // shares the create name.
        return createNonReservedPayload(payload);
    }

    /**
     * The text is Base64-decoded and then parsed as JSON, and a JSONException yields null. A
     * malformed Base64 string makes Base64.decode throw IllegalArgumentException, which this catch
     * does not handle.
     */
    static NonReservedPurchasePayload createNonReservedPayload(String payload) {
        try {
            return new NonReservedPurchasePayload(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    static NonReservedPurchasePayload createNonReservedPayload(IapProductDetails details,
                                                               String userId) throws IapException {
        // The price text gets hex-encoded. If it is not a whole decimal number, toHex yields null
        // and the "p" key is left out.
        return createNonReservedPayload(details.getProductType(), String.valueOf(details.getPrice()), userId);
    }

    /**
     * The client first merges the product and option into product details, which then take the
     * same path as the details overload.
     */
    static NonReservedPurchasePayload createNonReservedPayload(IapProduct product,
                                                               PurchaseOption option,
                                                               String userId) throws IapException {
        return createNonReservedPayload(OneStoreIapClient.buildProductDetails(product, option), userId);
    }

    /**
     * Follows the same rules as the other parsers, returning null when the payload is absent or
     * its JSON fails, here for the legacy format.
     */
    static LegacyPurchasePayload toLegacyPayload(OneStorePurchase purchase) {
        String payload = purchase.getDeveloperPayload();

        if (payload == null) {
            return null;
        }

        try {
            return new LegacyPurchasePayload(purchase.getDeveloperPayload());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}

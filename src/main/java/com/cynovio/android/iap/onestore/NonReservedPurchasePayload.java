package com.cynovio.android.iap.onestore;

import android.util.Base64;

import com.cynovio.android.security.HashAlgorithm;
import com.cynovio.android.util.TextUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON holds "pt" (the product type code), "p" (the hex price) and "usr" (the MD5
 * of the user ID). It is carried as Base64 text.
 */
class NonReservedPurchasePayload extends ProductTypePayload {
    private static final String PRICE_KEY = "p";
    private static final String USER_ID_KEY = "usr";

    private final String priceHex;
    private final String hashedUserId;

    NonReservedPurchasePayload(String productType, String price, String userId) throws NoSuchAlgorithmException {
        super(productType);

        priceHex = ProductTypePayload.toHex(price);
        // Only the hash of the user ID is kept, so matchesUser compares hashes.
        hashedUserId = HashAlgorithm.md5().hash(userId).toString();
    }

    NonReservedPurchasePayload(String payload) throws JSONException {
        this(new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP))));
    }

    NonReservedPurchasePayload(JSONObject json) throws JSONException {
        super(json);

        // getString throws when a key is missing. A payload written with a null priceHex lacks
        // "p" and cannot be parsed back.
        priceHex = json.getString(PRICE_KEY);
        hashedUserId = json.getString(USER_ID_KEY);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject()
                .putOpt(PRICE_KEY, priceHex)
                .putOpt(USER_ID_KEY, hashedUserId);
    }

    boolean matchesUser(String userId) throws NoSuchAlgorithmException {
        // An empty stored hash never matches any user.
        return !TextUtil.isEmpty(hashedUserId)
                && hashedUserId.equals(HashAlgorithm.md5().hash(userId).toString());
    }

    String getPrice() {
        if (priceHex == null) {
            return null;
        }

        return ProductTypePayload.fromHex(priceHex);
    }

    @Override
    public String toString() {
        return "NonReservedPurchasePayload: " + toPrettyJson();
    }
}

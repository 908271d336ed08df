package com.cynovio.android.iap.onestore;

import android.util.Base64;

import com.cynovio.android.security.HashAlgorithm;
import com.cynovio.android.util.TextUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON holds "pt" (the product type code), "p" (the hex payment sequence) and "usr" (the MD5
 * of the user ID). It is carried as Base64 text.
 */
class NonReservedPurchasePayload extends ProductTypePayload {
    private static final String PAYMENT_SEQ_KEY = "p";
    private static final String USER_ID_KEY = "usr";

    private final String paymentSeqHex;
    private final String hashedUserId;

    NonReservedPurchasePayload(String productType, String paymentSeq, String userId) throws NoSuchAlgorithmException {
        super(productType);

        paymentSeqHex = ProductTypePayload.toHex(paymentSeq);
        // Only the hash of the user ID is kept, so matchesUser compares hashes.
        hashedUserId = HashAlgorithm.md5().hash(userId).toString();
    }

    NonReservedPurchasePayload(String payload) throws JSONException {
        this(new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP))));
    }

    NonReservedPurchasePayload(JSONObject json) throws JSONException {
        super(json);

        // getString throws when a key is missing. A payload written with a null paymentSeqHex
        // lacks "p" and cannot be parsed back.
        paymentSeqHex = json.getString(PAYMENT_SEQ_KEY);
        hashedUserId = json.getString(USER_ID_KEY);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject()
                .putOpt(PAYMENT_SEQ_KEY, paymentSeqHex)
                .putOpt(USER_ID_KEY, hashedUserId);
    }

    boolean matchesUser(String userId) throws NoSuchAlgorithmException {
        // An empty stored hash never matches any user.
        return !TextUtil.isEmpty(hashedUserId)
                && hashedUserId.equals(HashAlgorithm.md5().hash(userId).toString());
    }

    String getPaymentSeq() {
        if (paymentSeqHex == null) {
            return null;
        }

        return ProductTypePayload.fromHex(paymentSeqHex);
    }

    @Override
    public String toString() {
        return "NonReservedPurchasePayload: " + toPrettyJson();
    }
}

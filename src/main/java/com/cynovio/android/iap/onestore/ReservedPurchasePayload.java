package com.cynovio.android.iap.onestore;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.security.HashAlgorithm;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A developer payload of the reserved purchase.
 */
class ReservedPurchasePayload extends ProductTypePayload {

    /**
     * These short keys are written into the JSON payload, and the JSONObject constructor below
     * reads them back. Both sides must use the same names.
     */
    private static final String USER_KEY = "uk";
    private static final String PAYMENT_SEQ_KEY = "ps";

    private final String userKeyHash;
    private final String paymentSeq;

    ReservedPurchasePayload(@NonNull String appKey,
                            @NonNull String productType,
                            @Nullable String paymentSeq,
                            @Nullable String userId) throws NoSuchAlgorithmException {
        super(productType);
        // Only a hash of the user is stored, not the appKey or userId themselves.
        userKeyHash = hashUserKey(appKey, userId);
        this.paymentSeq = paymentSeq;
    }

    @NonNull
    private String hashUserKey(@NonNull String appKey, @Nullable String userId) throws NoSuchAlgorithmException {
        // String concatenation turns a null userId into the text "null". Verifying with null
        // therefore matches only a hash that was also built with null.
        return HashAlgorithm.md5().hash(appKey + userId).toString();
    }

    boolean verifyUserKey(@NonNull String appKey, @Nullable String userId) throws NoSuchAlgorithmException {
        return userKeyHash.equals(hashUserKey(appKey, userId));
    }

    @NonNull
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        // putOpt leaves out keys whose value is null, so a null paymentSeq writes no "ps" entry.
        return super.toJsonObject()
            .putOpt(USER_KEY, userKeyHash)
            .putOpt(PAYMENT_SEQ_KEY, paymentSeq);
    }

    @NonNull
    @Override
    public String toString() {
        return "ReservedPurchasePayload: " + toPrettyJson();
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    ReservedPurchasePayload(@NonNull JSONObject object) throws JSONException {
        super(object);
        userKeyHash = object.getString(USER_KEY);
        // getString throws JSONException when the user key is absent; a paymentSeq left out as
        // null reads back as null.
        paymentSeq = object.optString(PAYMENT_SEQ_KEY, null);
    }

    ReservedPurchasePayload(@NonNull String payload) throws JSONException {
        // The text is Base64 without line wrapping, decoded and then parsed as JSON. The
        // constructor fails if it is not a JSON object.
        this(new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP))));
    }

}

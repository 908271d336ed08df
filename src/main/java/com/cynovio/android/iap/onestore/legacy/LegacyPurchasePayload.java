package com.cynovio.android.iap.onestore.legacy;

import android.util.Base64;

import com.cynovio.android.security.HashAlgorithm;
import com.cynovio.android.util.TextUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload that earlier versions wrote: Base64 (NO_WRAP) JSON whose "uh" holds the MD5
 * of the user ID. It has no product type, so the reserved and non-reserved parsers reject it.
 */
public class LegacyPurchasePayload {
    private static final String USER_HASH_KEY = "uh";

    private final String hashedUserId;

    public LegacyPurchasePayload(String payload) throws JSONException {
        JSONObject json = new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP)));
        hashedUserId = json.getString(USER_HASH_KEY);
    }

    public boolean matchesUser(String userId) throws NoSuchAlgorithmException {
        return !TextUtil.isEmpty(hashedUserId)
                && hashedUserId.equals(HashAlgorithm.md5().hash(userId));
    }
}

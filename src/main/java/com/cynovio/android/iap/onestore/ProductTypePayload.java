package com.cynovio.android.iap.onestore;

import android.util.Base64;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Product type payload.
 */
class ProductTypePayload {

    /**
     * The constant PRODUCT_TYPE_KEY.
     */
    private static final String PRODUCT_TYPE_KEY = "pt";

    /**
     * The constant CONSUMABLE.
     */
    private static final int CONSUMABLE = 0;
    /**
     * The constant NON_CONSUMABLE.
     */
    private static final int NON_CONSUMABLE = 1;
    /**
     * The constant AUTO_RENEWABLE.
     */
    private static final int AUTO_RENEWABLE = 2;
    /**
     * The constant NON_RENEWABLE.
     */
    private static final int NON_RENEWABLE = 3;

    /**
     * The Product type.
     */
    private final int productType;

    /**
     * Instantiates a new Product type payload.
     *
     * @param productType the product type
     */
    ProductTypePayload(String productType) {
        this.productType = toProductTypeCode(productType);
    }

    /**
     * Instantiates a new Product type payload.
     *
     * @param json the json
     * @throws JSONException the json exception
     */
    ProductTypePayload(JSONObject json) throws JSONException {
        // The stored code is read as is, with no range check. An unknown number only fails later,
        // in getProductTypeName.
        this.productType = json.getInt(PRODUCT_TYPE_KEY);
    }

    /**
     * To hex string.
     *
     * @param value the value
     * @return the string
     */
    static String toHex(String value) {
        // Parses decimal text and renders it in base 16, e.g. "255" becomes "ff". Non-numeric text
        // returns null. A null value is not caught here.
        try {
            BigInteger b = new BigInteger(value);
            return b.toString(16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * To product type code int.
     *
     * @return the int
     */
    private static int toProductTypeCode(String value) {
        // Names must match exactly, case included. A null value throws NullPointerException from
        // the string switch, and any other name throws IllegalArgumentException.
        switch (value) {
            case "AUTO_RENEWABLE":
                return AUTO_RENEWABLE;

            case "CONSUMABLE":
                return CONSUMABLE;

            case "NON_CONSUMABLE":
                return NON_CONSUMABLE;

            case "NON_RENEWABLE":
                return NON_RENEWABLE;

            default:
                throw new IllegalArgumentException("Unknown product type.");
        }
    }

    /**
     * Gets product type name.
     *
     * @return the product type name
     */
    public String getProductTypeName() {
        return toProductTypeName(productType);
    }

    /**
     * To pretty json string.
     *
     * @return the string
     */
    String toPrettyJson() {
        try {
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * To base 64 string.
     *
     * @return the string
     * @throws JSONException the json exception
     */
    String toBase64() throws JSONException {
        // NO_WRAP keeps the encoded text on one line. The decoders in this package also use
        // NO_WRAP.
        return Base64.encodeToString(toJsonObject().toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * To payload json string.
     *
     * @return the string
     */
    String toJsonString() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * To product type name string.
     *
     * @param productType the product type
     * @return the string
     */
    private static String toProductTypeName(int productType) {
        // Inverse of toProductTypeCode. Only codes 0 to 3 are accepted.
        switch (productType) {
            case AUTO_RENEWABLE:
                return "AUTO_RENEWABLE";

            case CONSUMABLE:
                return "CONSUMABLE";

            case NON_CONSUMABLE:
                return "NON_CONSUMABLE";

            case NON_RENEWABLE:
                return "NON_RENEWABLE";

            default:
                throw new IllegalArgumentException("Unknown product number.");
        }
    }

    /**
     * From hex string.
     *
     * @param value the value
     * @return the string
     */
    static String fromHex(String value) {
        // Inverse of toHex, e.g. "ff" becomes "255". Text that is not valid hex returns null.
        try {
            BigInteger b = new BigInteger(value, 16);
            return b.toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * To json object json object.
     *
     * @return the json object
     * @throws JSONException the json exception
     */
    protected JSONObject toJsonObject() throws JSONException {
        // The int code is always written. Subclasses add their own keys to this object.
        return new JSONObject()
                .putOpt(PRODUCT_TYPE_KEY, productType);
    }
}

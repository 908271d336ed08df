/*
 * Stand-in (stubs/) for the result type of the maker's billing server client.
 */
package com.cynovio.android.iap.mobill;

public class MobillResult {
    private final int code;
    private final String message;

    public MobillResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

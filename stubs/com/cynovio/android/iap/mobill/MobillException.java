/*
 * Stand-in (stubs/) for the failure of a call to the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

public class MobillException extends Exception {
    private final MobillResult result;

    public MobillException(int code, String message) {
        super(message + " (" + code + ")");
        this.result = new MobillResult(code, message);
    }

    public MobillResult getResult() {
        return result;
    }
}

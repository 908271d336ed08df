/*
 * Stand-in (stubs/) for a purchase reservation issued by the maker's billing server.
 */
package com.cynovio.android.iap.mobill;

public class MobillReservation {
    private final String paymentSequence;
    private final String accessToken;

    MobillReservation(String paymentSequence, String accessToken) {
        this.paymentSequence = paymentSequence;
        this.accessToken = accessToken;
    }

    public String getPaymentSequence() {
        return paymentSequence;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

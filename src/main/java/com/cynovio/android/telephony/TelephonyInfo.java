package com.cynovio.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Facts about the device's telephony.
 */
public final class TelephonyInfo {
    private TelephonyInfo() {
    }

    /**
     * The ISO country code of the SIM's provider, or null without a telephony service.
     */
    public static String getSimCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getSimCountryIso() : null;
    }
}

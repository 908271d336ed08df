package com.cynovio.android.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * The country of the device's default locale, or an empty text when it has none.
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}

/*
 * Makes GamebaseExceptions for a missing parameter, under this class's domain and one shared code,
 * with a message that names the parameter.
 */
package com.pridalio.android.gamebase.base;

/**
 * Errors for a parameter that is missing.
 */
public final class ValidationErrors {
    private static final String DOMAIN = "com.pridalio.android.gamebase.base.ValidationErrors";
    private static final int INVALID_PARAMETER = 3;

    private ValidationErrors() {
    }

    public static GamebaseException newNullParameterError(String parameterName) {
        // For example, newNullParameterError("activity") gives code 3 with the message "activity
        // is null."
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, INVALID_PARAMETER, parameterName + " is null.");
    }

    public static GamebaseException newEmptyParameterError(String parameterName) {
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, INVALID_PARAMETER, parameterName + " is empty.");
    }
}

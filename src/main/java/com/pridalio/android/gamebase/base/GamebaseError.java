/*
 * Builds GamebaseException values from a domain, a code and either a cause or a message, and holds
 * one shared error code constant.
 */
package com.pridalio.android.gamebase.base;

/**
 * Error codes and the factories of {@link GamebaseException}.
 */
public final class GamebaseError {
    public static final int AUTH_EXTERNAL_LIBRARY_ERROR = 3009;

    private GamebaseError() {
    }

    /**
     * The exception's message is the cause's own message, or null when the cause is null.
     */
    public static GamebaseException newError(String domain, int code, Exception cause) {
        return new GamebaseException(domain, code, cause);
    }

    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String message) {
        // Short form that creates the exception with no cause.
        return newErrorWithAppendMessage(domain, code, message, null);
    }

    public static GamebaseException newErrorWithAppendMessage(String domain, int code, String message,
                                                              GamebaseException cause) {
        return new GamebaseException(domain, code, message, cause);
    }
}

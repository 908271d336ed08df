package com.pridalio.android.gamebase.base;

/**
 * A failure reported to the game: the domain that raised it, a code and its cause.
 */
public class GamebaseException extends Exception {
    private final String domain;
    private final int code;

    public GamebaseException(String domain, int code, Throwable cause) {
        this(domain, code, cause != null ? cause.getMessage() : null, cause);
    }

    public GamebaseException(String domain, int code, String message, Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "GamebaseException{domain=" + domain + ", code=" + code + ", message=" + getMessage() + "}";
    }
}

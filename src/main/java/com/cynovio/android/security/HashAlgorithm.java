/*
 * Wraps a MessageDigest and hashes UTF-8 text to a lower-case hex string. md5 creates a new digest
 * on each call.
 */
package com.cynovio.android.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest that hashes text into lower-case hex.
 */
public final class HashAlgorithm {
    private final MessageDigest digest;

    private HashAlgorithm(MessageDigest digest) {
        this.digest = digest;
    }

    public static HashAlgorithm md5() throws NoSuchAlgorithmException {
        return new HashAlgorithm(MessageDigest.getInstance("MD5"));
    }

    public String hash(String text) {
        StringBuilder hex = new StringBuilder();
        // digest() resets the MessageDigest after hashing, so one instance can hash several texts
        // one after another.
        for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x writes each byte as two hex digits, so the 16 bytes of an MD5 hash always give
            // 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

package com.pridalio.android.gamebase.base.auth;

/**
 * The logged-in user's profile at a provider; each adapter says what it holds.
 */
public abstract class AuthProviderProfile {
}

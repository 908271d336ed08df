package com.pridalio.android.gamebase.base.auth;

/**
 * What the provider's login gave, for the game server to check.
 */
public class AuthProviderCredential {
    private final String providerName;
    private final String accessToken;

    public AuthProviderCredential(String providerName, String accessToken) {
        this.providerName = providerName;
        this.accessToken = accessToken;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

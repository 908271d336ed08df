/*
 * Holds one provider's name, client id and free-form console map. The three fields are final and
 * are set only in the constructor. The map is kept as passed, so later changes the caller makes to
 * it show through getConsoleAdditionalInfo.
 */
package com.pridalio.android.gamebase.base.auth;

import java.util.Map;

/**
 * A provider's settings from the console, which the game SDK hands to its adapter.
 */
public class AuthProviderConfiguration {
    private final String providerName;
    private final String clientId;
    private final Map<String, Object> consoleAdditionalInfo;

    public AuthProviderConfiguration(String providerName, String clientId,
                                     Map<String, Object> consoleAdditionalInfo) {
        this.providerName = providerName;
        this.clientId = clientId;
        this.consoleAdditionalInfo = consoleAdditionalInfo;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getClientId() {
        return clientId;
    }

    public Map<String, Object> getConsoleAdditionalInfo() {
        return consoleAdditionalInfo;
    }
}

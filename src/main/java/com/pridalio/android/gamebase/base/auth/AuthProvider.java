/*
 * Declares what an identity provider adapter offers: queries for support, version and the last
 * error; getters for the token, user id and profile; and calls to set up, log in, log out and
 * withdraw. Each of these calls answers through its own listener type.
 */
package com.pridalio.android.gamebase.base.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * An identity provider adapter that the game SDK loads.
 */
public interface AuthProvider {

    boolean isSupported();

    String getAdapterVersion();

    GamebaseException getError();

    String getProviderName();

    String getAccessToken();

    String getUserId();

    AuthProviderProfile getProfile();

    void initialize2(Context context, AuthProviderConfiguration configuration);

    void login2(Activity activity, AuthProviderConfiguration configuration, LoginListener listener);

    void onActivityResult2(int requestCode, int resultCode, Intent data);

    void logout2(Activity activity, LogoutListener listener);

    void withdraw2(Activity activity, WithdrawListener listener);

    interface LoginListener {
        void onSuccess(AuthProviderCredential credential, AuthProviderProfile profile);

        void onError(GamebaseException error);

        /**
         * Unlike logout and withdraw, a login cancel carries an error value.
         */
        void onCancel(GamebaseException error);
    }

    interface LogoutListener {
        void onSuccess();

        void onError(GamebaseException error);

        void onCancel();
    }

    interface WithdrawListener {
        void onSuccess();

        void onError(GamebaseException error);

        void onCancel();
    }
}

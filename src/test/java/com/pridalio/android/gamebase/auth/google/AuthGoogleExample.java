/*
 * Walks AuthGoogle through one session as a game SDK would, printing each step instead of
 * asserting it. The session runs initialize2 with a Drive scope, then login2, which leads to
 * Google's sign-in screen. A cancelled answer from that screen is handed back through
 * onActivityResult2, and then logout2 and withdraw2 follow. The login listener and the Outcome
 * listener both write into one shared AtomicReference. That reference is cleared before each
 * asynchronous step so MainLooper.await picks up the new answer.
 */
package com.pridalio.android.gamebase.auth.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cynovio.android.MainLooper;
import com.google.android.gms.common.api.Status;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does what a game SDK does with this adapter, under Robolectric: run it with
 * {@code mvn test -Dtest=AuthGoogleExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthGoogleExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The configuration holds the provider name, the client id, and a map that carries one
        // Drive scope URL under the key scope.
        AuthProviderConfiguration configuration = new AuthProviderConfiguration("google",
                "example-client-id.apps.googleusercontent.com",
                Collections.singletonMap("scope", Arrays.asList("https://www.googleapis.com/auth/drive.appdata")));

        AuthGoogle auth = new AuthGoogle();
        auth.initialize2(activity.getApplicationContext(), configuration);
        // getError is null after a valid initialize2 and holds a message when an input is missing,
        // so printing it shows whether setup worked.
        print("initialize2", "error " + auth.getError() + ", provider " + auth.getProviderName()
                + ", adapter " + auth.getAdapterVersion());

        AtomicReference<String> answer = new AtomicReference<>();
        auth.login2(activity, configuration, new AuthProvider.LoginListener() {
            @Override
            public void onSuccess(AuthProviderCredential credential, AuthProviderProfile profile) {
                answer.set("onSuccess " + credential.getAccessToken() + " " + profile);
            }

            @Override
            public void onError(GamebaseException error) {
                answer.set("onError " + error);
            }

            @Override
            public void onCancel(GamebaseException error) {
                answer.set("onCancel " + error);
            }
        });
        // login2 starts the sign-in screen only after an asynchronous step, so the started
        // activity is awaited on the main looper instead of being read at once.
        ShadowActivity.IntentForResult signInScreen =
                MainLooper.await(() -> shadowOf(activity).getNextStartedActivityForResult());
        print("login2", "sign-in screen " + signInScreen.intent + " for request " + signInScreen.requestCode);

        // The user closes Google's sign-in screen; the host hands its answer to the adapter.
        Intent closed = new Intent().putExtra("googleSignInStatus", new Status(12501));
        // The request code of the started screen is passed back unchanged, since AuthGoogleTest
        // shows that an answer under a different code gets no listener call.
        auth.onActivityResult2(signInScreen.requestCode, Activity.RESULT_CANCELED, closed);
        // The login listener has already answered when onActivityResult2 returns, so no await is
        // needed before reading the answer.
        print("onActivityResult2", answer.get());
        // The getters are printed after the cancelled sign-in to show what credential and profile
        // state the adapter holds.
        print("getters", "accessToken " + auth.getAccessToken() + ", userId " + auth.getUserId()
                + ", profile " + auth.getProfile());

        answer.set(null);
        // One Outcome class serves both sign-out and revoke; answer is reset to null before each
        // step so its await waits for that step's own result.
        auth.logout2(activity, new Outcome(answer));
        print("logout2", MainLooper.await(answer::get));

        answer.set(null);
        auth.withdraw2(activity, new Outcome(answer));
        print("withdraw2", MainLooper.await(answer::get));
        print("getters", "accessToken " + auth.getAccessToken() + ", profile " + auth.getProfile());
    }

    /** Hears a sign-out or revoke task's outcome. */
    private static class Outcome implements AuthProvider.LogoutListener, AuthProvider.WithdrawListener {
        private final AtomicReference<String> answer;

        Outcome(AtomicReference<String> answer) {
            this.answer = answer;
        }

        @Override
        public void onSuccess() {
            answer.set("onSuccess");
        }

        @Override
        public void onError(GamebaseException error) {
            // The cause is printed too, because the library's exception sits beneath the
            // GamebaseException that the listener receives.
            answer.set("onError " + error + " cause " + error.getCause());
        }

        @Override
        public void onCancel() {
            answer.set("onCancel");
        }
    }

    private static void print(String step, Object result) {
        System.out.println("[AuthGoogleExample] " + step + ": " + result);
    }
}

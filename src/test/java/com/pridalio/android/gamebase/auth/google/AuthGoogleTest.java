/*
 * Checks AuthGoogle under Robolectric against the served Google sign-in library. It covers the
 * input checks in initialize2 and the options placed on the sign-in screen's intent. It also
 * covers how onActivityResult2 turns a signed-in account, a missing server auth code, a closed
 * screen or a failure status into listener calls. Finally, it checks how logout2 and withdraw2
 * clear state and report their outcome. Each test starts from the adapter that setUp initializes,
 * and login opens the sign-in screen while signedIn and status build its answers. Every listener
 * appends to the shared heard list, which the tests read in call order.
 */
package com.pridalio.android.gamebase.auth.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cynovio.android.MainLooper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * AuthGoogle's jobs as a game SDK calls it, on the served Google sign-in library. This
 * host has no Play services, so silent sign-in, sign-out and revoke fail with ApiException 17.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthGoogleTest {
    private static final String CLIENT_ID = "client-id.apps.googleusercontent.com";
    private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";

    /**
     * Entries arrive in call order: a credential then a profile on success, a GamebaseException on
     * error, the string cancel on cancel, and success from Outcome.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private Activity activity;
    private AuthProviderConfiguration configuration;
    private AuthGoogle auth;

    private final AuthProvider.LoginListener loginListener = new AuthProvider.LoginListener() {
        @Override
        public void onSuccess(AuthProviderCredential credential, AuthProviderProfile profile) {
            heard.add(credential);
            heard.add(profile);
        }

        @Override
        public void onError(GamebaseException error) {
            heard.add(error);
        }

        @Override
        public void onCancel(GamebaseException error) {
            heard.add("cancel");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        configuration = new AuthProviderConfiguration("google", CLIENT_ID,
                Collections.singletonMap("scope", Arrays.asList(DRIVE, 42)));
        auth = new AuthGoogle();
        auth.initialize2(activity.getApplicationContext(), configuration);
    }

    /** Starts the login; silent sign-in fails here, so Google's sign-in screen opens for result. */
    private ShadowActivity.IntentForResult login() {
        auth.login2(activity, configuration, loginListener);
        // The wait is needed because the screen is started only after silent sign-in has failed on
        // this host.
        return MainLooper.await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    private static Intent signedIn(String serverAuthCode) throws Exception {
        // The account's expirationTime is set one hour ahead of the current time, counted in
        // seconds.
        JSONObject json = new JSONObject().put("id", "10769150350006150715113082367")
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", "obfuscated").put("grantedScopes", new JSONArray())
                .put("email", "player@example.com").put("displayName", "Player One")
                .put("givenName", "Player").put("familyName", "One")
                .put("photoUrl", "https://example.com/photo.png");
        // Passing null leaves serverAuthCode out, which is the case that must fail with code 3999.
        if (serverAuthCode != null) {
            json.put("serverAuthCode", serverAuthCode);
        }
        // The account built from this JSON travels under the googleSignInAccount extra, like the
        // sign-in screen's own answer.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(json.toString()));
    }

    private static Intent status(int statusCode) {
        // A closed or failed screen answers with only a Status carrying the given code.
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    @Test
    public void initializeLeavesTheErrorOfEachMissingInput() {
        AuthGoogle noContext = new AuthGoogle();
        noContext.initialize2(null, configuration);
        assertEquals("applicationContext is null.", noContext.getError().getMessage());

        AuthGoogle noConfiguration = new AuthGoogle();
        noConfiguration.initialize2(activity, null);
        assertEquals("authProviderConfiguration is null.", noConfiguration.getError().getMessage());

        AuthGoogle noClientId = new AuthGoogle();
        // An empty client id string is rejected just like a missing context or configuration.
        noClientId.initialize2(activity, new AuthProviderConfiguration("google", "", Collections.emptyMap()));
        assertEquals("clientId is empty.", noClientId.getError().getMessage());
    }

    @Test
    public void loginOpensTheSignInScreenForTokenCodeAndConsoleScopes() {
        assertNull(auth.getError());
        ShadowActivity.IntentForResult screen = login();

        // The screen is started for request code 1000, and onActivityResult2 must later receive
        // that same code.
        assertEquals(1000, screen.requestCode);
        SignInConfiguration config = screen.intent.getBundleExtra("config").getParcelable("config");
        // The sign-in options are taken from the config parcel inside the intent's config bundle.
        GoogleSignInOptions options = config.zba();
        assertTrue(options.isIdTokenRequested());
        assertTrue(options.isServerAuthCodeRequested());
        // The configuration's client id becomes the server client id, and both an id token and a
        // server auth code are requested.
        assertEquals(CLIENT_ID, options.getServerClientId());
        assertTrue(options.getScopes().contains(new Scope(DRIVE)));
    }

    @Test
    public void signInAnswerBecomesCredentialAndProfileOnce() throws Exception {
        ShadowActivity.IntentForResult screen = login();
        auth.onActivityResult2(screen.requestCode, Activity.RESULT_OK, signedIn("auth-code"));
        // The second answer for the same request must be ignored, so heard keeps only the first
        // answer's credential and profile.
        auth.onActivityResult2(screen.requestCode, Activity.RESULT_OK, signedIn("late-code"));

        assertEquals(2, heard.size());
        AuthProviderCredential credential = (AuthProviderCredential) heard.get(0);
        // The server auth code becomes the access token, both in the credential and in the getter.
        assertEquals("auth-code", credential.getAccessToken());
        assertEquals("auth-code", auth.getAccessToken());
        assertEquals("10769150350006150715113082367", auth.getUserId());
        assertEquals(auth.getProfile(), heard.get(1));
        String profile = heard.get(1).toString();
        // Profile fields are checked through its text form, one expected value at a time.
        for (String field : new String[]{"player@example.com", "Player One", "givenName=Player", "familyName=One",
                "https://example.com/photo.png"}) {
            assertTrue(profile, profile.contains(field));
        }
    }

    @Test
    public void accountWithoutServerAuthCodeFailsWith3999() throws Exception {
        ShadowActivity.IntentForResult screen = login();
        auth.onActivityResult2(screen.requestCode, Activity.RESULT_OK, signedIn(null));

        // An account without a server auth code yields no credential: the listener receives code
        // 3999 and the access token stays null.
        assertEquals(3999, ((GamebaseException) heard.get(0)).getCode());
        assertNull(auth.getAccessToken());
    }

    @Test
    public void closedSignInScreenCancelsWithoutDialog() {
        ShadowActivity.IntentForResult screen = login();
        // An answer under a foreign request code, here 999, is dropped without any listener call.
        auth.onActivityResult2(999, Activity.RESULT_CANCELED, status(12501));
        assertTrue(heard.isEmpty());

        auth.onActivityResult2(screen.requestCode, Activity.RESULT_CANCELED, status(12501));
        assertEquals(Collections.singletonList("cancel"), heard);
        // A closed screen cancels quietly, with no dialog shown, unlike the status 7 case below.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedSignInReportsLibraryErrorAndShowsGooglesDialog() {
        ShadowActivity.IntentForResult screen = login();
        // With status 7 the answer goes to onError instead of onCancel.
        auth.onActivityResult2(screen.requestCode, Activity.RESULT_CANCELED, status(7));

        GamebaseException error = (GamebaseException) heard.get(0);
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, error.getCode());
        // The error nests twice: the AUTH_EXTERNAL_LIBRARY_ERROR exception wraps a
        // GamebaseException carrying the status code, which in turn wraps the ApiException.
        GamebaseException library = (GamebaseException) error.getCause();
        assertEquals(7, library.getCode());
        assertEquals(7, ((ApiException) library.getCause()).getStatusCode());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** Hears a sign-out or revoke task's outcome. */
    private class Outcome implements AuthProvider.LogoutListener, AuthProvider.WithdrawListener {
        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onError(GamebaseException error) {
            heard.add(error);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    }

    private void signIn() throws Exception {
        // Completes a successful login and then clears heard, so later assertions see only the
        // next call's answers.
        auth.onActivityResult2(login().requestCode, Activity.RESULT_OK, signedIn("auth-code"));
        heard.clear();
    }

    @Test
    public void logoutClearsCredentialAndProfileAndReportsTheOutcome() throws Exception {
        signIn();
        auth.logout2(activity, new Outcome());
        // The credential and profile are already cleared when logout2 returns, before the sign-out
        // task answers.
        assertNull(auth.getAccessToken());
        assertNull(auth.getProfile());

        GamebaseException error = (GamebaseException) MainLooper.await(() -> heard.isEmpty() ? null : heard.get(0));
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, error.getCode());
        // Here the ApiException is the direct cause, unlike the failed sign-in, where a
        // GamebaseException sits between the two.
        assertEquals(17, ((ApiException) error.getCause()).getStatusCode());
    }

    @Test
    public void withdrawClearsCredentialAndProfileAndReportsTheOutcome() throws Exception {
        signIn();
        auth.withdraw2(activity, new Outcome());
        assertNull(auth.getUserId());

        GamebaseException error = (GamebaseException) MainLooper.await(() -> heard.isEmpty() ? null : heard.get(0));
        assertEquals(17, ((ApiException) error.getCause()).getStatusCode());
        // Draining the main looper after the first answer shows that withdraw2 reports exactly
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }
}

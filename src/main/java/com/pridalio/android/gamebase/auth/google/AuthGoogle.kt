/*
 * Adapts Google Sign-In to the AuthProvider contract. initialize2 builds the sign-in options from
 * the provider configuration. login2 first tries a silent sign-in and falls back to the
 * interactive sign-in activity, whose result the host must forward to onActivityResult2. Both
 * paths end in handleSignInAccount or handleSignInError, which report to the held login listener
 * once and then drop it along with the activity. credential and profile keep the last successful
 * sign-in until logout2 or withdraw2 clears them, and initialize2 must finish before any other
 * call because the options and the provider name are set only there.
 */
package com.pridalio.android.gamebase.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValidationErrors
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.log.Logger

class AuthGoogle : AuthProvider {

    /**
     * AuthProvider 프로토콜 관련
     */

    override fun isSupported(): Boolean = true

    override fun getAdapterVersion(): String = "2.44.1"

    /**
     * Set only by initialize2 when the context, configuration or clientId check fails; callers
     * read it through getError.
     */
    private var error: GamebaseException? = null
    override fun getError(): GamebaseException? = error

    private lateinit var providerName: String
    override fun getProviderName(): String = providerName

    private var credential: AuthProviderCredential? = null
    override fun getAccessToken(): String? = credential?.accessToken

    /**
     * Reads the Google account id from the profile stored by the last successful sign-in, so it is
     * null before one and after logout2 or withdraw2.
     */
    override fun getUserId(): String? = profile?.getUserId()

    private var profile: GoogleAuthProviderProfile?  = null
    override fun getProfile(): AuthProviderProfile? = profile

    /**
     * 초기화 및 관련 함수
     */

    private lateinit var signInClient: GoogleSignInClient
    /**
     * Built once at the end of initialize2 and reused by login2 to create a client bound to the
     * login activity.
     */
    private lateinit var signInOptions: GoogleSignInOptions

    /**
     * Checks the context, then the configuration, then the clientId, stores the first failure in
     * error and returns before the options or the client are built.
     */
    override fun initialize2(context: Context?, configuration: AuthProviderConfiguration?) {

        Logger.d(TAG, "initialize()")

        if (context == null) {
            error = ValidationErrors.newNullParameterError("applicationContext")
            return
        }

        if (configuration == null) {
            error = ValidationErrors.newNullParameterError("authProviderConfiguration")
            return
        }

        // Read only so it can be logged below.
        val version =  context.resources.getInteger(R.integer.google_play_services_version)

        Logger.d(TAG, "Auth Google Adapter Version: $adapterVersion")
        Logger.d(TAG, "Google Play Service Version: $version")

        providerName = configuration.providerName

        val clientId = configuration.clientId;

        // A null clientId and an empty one both fail here, and providerName is already assigned by
        // this point.
        if (clientId.isNullOrEmpty()) {
            error = ValidationErrors.newEmptyParameterError("clientId")
            return
        }

        Logger.i(TAG, "clientId: $clientId")

        // The same clientId is used as the server client id for both the ID token and the server
        // auth code; handleSignInAccount treats a sign-in without that code as a failure.
        val requestBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)

        // Console scopes are optional, and any malformed value is swallowed by the catch below.
        try {
            val configMap = configuration.consoleAdditionalInfo

            if (configMap.containsKey("scope")) {
                // The element cast is unchecked, so a non-string entry throws inside the loop
                // after the earlier scopes were already added: for ["email", 5] the email scope is
                // kept and the rest is skipped.
                val scopeList = configMap["scope"] as List<String>?
                val scopeInfo = StringBuilder("Google Sign-in Scopes(from Gamebase Console) :")
                if (scopeList != null) {
                    for (scope in scopeList) {
                        scopeInfo.append(" ").append(scope)
                        requestBuilder.requestScopes(Scope(scope))
                    }
                }
                Logger.v(TAG, scopeInfo.toString())
            }
        }
        catch (e: Exception) {
            // 잘못된 scope 설정은 무시한다.
        }

        signInOptions = requestBuilder.build()
        // This client is bound to the application context, and login2 replaces it with one bound
        // to the activity.
        signInClient = GoogleSignIn.getClient(context, signInOptions)
    }

    /**
     * 로그인 관련
     */

    private var activity: Activity? = null

    /**
     * No-argument outcome callbacks that addTaskCallbacks calls for a task's success, cancellation
     * or failure.
     */
    internal interface LoginCallback {
        fun onSuccess()

        fun onError(error: GamebaseException)

        fun onCancel()
    }

    /**
     * Non-null only while a login is pending, and onActivityResult2 uses it to decide whether a
     * result still belongs to a login.
     */
    private var loginCallback: AuthProvider.LoginListener? = null

    /**
     * Drops only the signed-in state; a pending login listener and its activity stay in place.
     */
    private fun clearCredentials() {
        credential = null
        profile = null
    }

    /**
     * Ends a pending login and is called after every success, error or cancel, so each login
     * reports once.
     */
    private fun clearLoginCallbacks() {
        loginCallback = null
        activity = null
    }

    /**
     * The activity and listener are stored first because the silent path and the activity result
     * both reach them asynchronously; a second call before the first ends replaces the earlier
     * listener.
     */
    override fun login2(activity: Activity, configuration: AuthProviderConfiguration, callback: AuthProvider.LoginListener?) {

        Logger.d(TAG, "login()")

        this.activity = activity

        this.loginCallback = callback

        // Uses the options from initialize2, which must have completed.
        signInClient = GoogleSignIn.getClient(activity, signInOptions)

        trySilentSignIn()
    }

    private fun trySilentSignIn() {

        Logger.d(TAG, "signIn()")

        // The listener runs when the silent attempt completes; getResult rethrows a failure as
        // ApiException, and both that case and a null account fall back to the interactive flow.
        signInClient.silentSignIn().addOnCompleteListener { task ->
            try {
                Logger.d(TAG, "silentSignIn success")

                val account = task.getResult(ApiException::class.java)

                if (account == null) {
                    launchSignInActivity();
                }
                else {
                    handleSignInAccount(account);
                }
            }
            catch (ex: ApiException) {
                Logger.v(TAG, "silentSignIn not worked :" + CommonStatusCodes.getStatusCodeString(ex.statusCode) + " Try authorize with view.");
                launchSignInActivity()
            }
        }
    }

    private fun launchSignInActivity() {

        Logger.d(TAG, "try loginWithView")

        if (this.activity != null) {
            val intent = signInClient.signInIntent
            // onActivityResult2 matches this request code to recognise the result.
            this.activity!!.startActivityForResult(intent, REQUEST_GOOGLE_SIGN_IN)
        }
    }

    /**
     * Expects the host to forward every activity result; it ignores results with other request
     * codes and results that arrive when no login is pending.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {

        Logger.d(TAG, "onActivityResult($requestCode, $resultCode, ${data?.toString() ?: "null"})")

        if (loginCallback == null) {
            Logger.v(TAG, "login callback is null. do not proceed further sign-in process.")
            return
        }

        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {

            // A failed task surfaces as ApiException from getResult and goes to handleSignInError.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            Logger.d(TAG, "handleSignInResult: " + task.isSuccessful)

            try {
                val account = task.getResult(ApiException::class.java)
                handleSignInAccount(account)
            }
            catch (ex: ApiException) {
                Logger.w(TAG, "signInResult failed.")
                handleSignInError(ex)
            }
        }
    }

    /**
     * Tokens are logged only as present or null, never by value.
     */
    private fun logAccountInfo(account: GoogleSignInAccount) {
        Logger.v(TAG, "personName: " + account.displayName)
        Logger.v(TAG, "personGivenName: " + account.givenName)
        Logger.v(TAG, "personFamilyName: " + account.familyName)
        Logger.v(TAG, "personEmail: " + account.email)
        Logger.v(TAG, "personId: " + account.id)
        Logger.v(TAG, "personPhoto: " + account.photoUrl)
        Logger.v(TAG, "idToken: " + (if (account.idToken != null) "(hidden)" else "null"))
        Logger.v(TAG, "serverAuthCode: " + (if (account.serverAuthCode != null) "(hidden)" else "null"))
    }

    /**
     * Turns an account into a credential and a profile and reports success; an account without a
     * serverAuthCode is reported as an error instead and leaves the previous credential and
     * profile as they were.
     */
    private fun handleSignInAccount(account: GoogleSignInAccount) {

        logAccountInfo(account)

        val serverAuthCode = account.serverAuthCode

        // serverAuthCode 를 받지 못한 경우 로그인 실패로 처리한다.
        if (serverAuthCode == null) {

            val message = "Google serverAuthCode is null. Set GoogleSignInOptions.Builder.requestServerAuthCode()"
            Logger.w(TAG, message)

            if (loginCallback != null) {
                loginCallback!!.onError(GamebaseError.newErrorWithAppendMessage(DOMAIN, 3999, message))
            }

            clearLoginCallbacks()

            return
        }

        // Pairs the configured provider name with the server auth code.
        credential = AuthProviderCredential(providerName, serverAuthCode.orEmpty())

        val googleProfile = GoogleAuthProviderProfile()

        googleProfile.setDisplayName(account.displayName)
        googleProfile.setGivenName(account.givenName)
        googleProfile.setFamilyName(account.familyName)
        googleProfile.setEmail(account.email)

        // profile and googleProfile are the same object, so the user id and photo URL set below
        // still show up in profile.
        profile = googleProfile

        googleProfile.setUserId(account.id)

        val photoUrl = account.photoUrl
        if (photoUrl != null) {
            profile?.setPhotoUrl(photoUrl.toString())
        }

        val callback = loginCallback

        // Success is reported with the stored credential and profile, and only then is the pending
        // login ended.
        callback?.onSuccess(credential, profile)

        clearLoginCallbacks()
    }

    /**
     * A user cancel is reported through onCancel; every other status is reported as an error and
     * also shown to the user as a Google Play services error dialog.
     */
    private fun handleSignInError(e: ApiException) {

        val resultStatusCode = e.statusCode
        val resultStatusMessage = GoogleSignInStatusCodes.getStatusCodeString(resultStatusCode)

        Logger.v(TAG, "resultStatusCode: $resultStatusCode")
        Logger.v(TAG, "resultStatusMessage: $resultStatusMessage")

        if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == resultStatusCode) {

            val callback = loginCallback

            callback?.onCancel(null)

            clearLoginCallbacks()
        }
        else {

            if (loginCallback != null) {

                loginCallback!!.onError(
                        toGamebaseException(e))
            }

            // Must run before clearLoginCallbacks, because clearing sets to null the activity the
            // dialog needs.
            showErrorDialog(resultStatusCode)

            clearLoginCallbacks()
        }
    }

    private fun showErrorDialog(errorCode: Int) {

        val activity = this.activity

        if (activity != null) {

            // getErrorDialog can return null for status codes it cannot resolve, which is why the
            // call below uses ?..
            val dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 1001)

            dialog?.show()
        }
    }

    /**
     * 로그아웃 관련
     */

    override fun logout2(activity: Activity?, callback: AuthProvider.LogoutListener?) {

        // Starts sign-out and returns at once; the credentials are cleared without waiting for the
        // task, and a given listener hears success, cancel or failure through addTaskCallbacks.
        Logger.d(TAG, "logout()")

        signInClient.signOut()
                .addTaskCallbacks(if (callback != null) wrapLogoutCallback(callback) else null)
                .addOnCompleteListener { task -> taskResultPrinter(task) }

        clearCredentials()
    }

    /**
     * 회원 탈퇴 관련
     */

    override fun withdraw2(activity: Activity, callback: AuthProvider.WithdrawListener?) {

        // revokeAccess removes the app's granted access, not just the session; as in logout2,
        // local credentials are cleared at once and outcomes go to the wrapped listener.
        Logger.d(TAG, "withdraw()")

        signInClient.revokeAccess()
                .addTaskCallbacks(if (callback != null) wrapWithdrawCallback(callback) else null)
                .addOnCompleteListener { task -> taskResultPrinter(task) }

        clearCredentials()
    }

    /**
     * Useful functions
     */

    private val taskResultPrinter: (task: Task<*>) -> Unit = { task -> Logger.d(TAG, "task result(${task.toResultLabel()})") }

    /**
     * Success is checked first, then cancellation, so a completed task that is neither has failed.
     */
    private fun Task<*>.toResultLabel(): String {

        return if (this.isSuccessful) {
            "Success"
        }
        else if(this.isCanceled) {
            "Cancel"
        }
        else {
            "Failed"
        }
    }

    /**
     * Wraps twice: the inner exception keeps the raw status code under the GoogleSignInResult
     * class name, and the outer one carries AUTH_EXTERNAL_LIBRARY_ERROR with the readable status
     * string appended.
     */
    private fun toGamebaseException(apiException: ApiException): GamebaseException {

        val errorMessage = GoogleSignInStatusCodes.getStatusCodeString(apiException.statusCode)

        val gamebaseException = GamebaseException(GoogleSignInResult::class.java.canonicalName, apiException.statusCode, apiException)

        return GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, errorMessage, gamebaseException)
    }

    private fun wrapLogoutCallback(callback: AuthProvider.LogoutListener): LogoutCallbackAdapter {
        return LogoutCallbackAdapter(callback)
    }

    private fun wrapWithdrawCallback(callback: AuthProvider.WithdrawListener): WithdrawCallbackAdapter {
        return WithdrawCallbackAdapter(callback)
    }

    /**
     * Attaches one listener for each outcome and returns the same task so more listeners can
     * chain; a null callback still attaches listeners that do nothing, and failures become
     * AUTH_EXTERNAL_LIBRARY_ERROR wrapping the task's exception.
     */
    private fun <T: Any?> Task<T>.addTaskCallbacks(callback: LoginCallback?): Task<T> {

        addOnSuccessListener { result ->
            callback?.onSuccess()
        }

        addOnCanceledListener {
            callback?.onCancel()
        }

        addOnFailureListener { ex ->
            callback?.onError(
                    GamebaseError.newError(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, ex)
            )
        }

        return this
    }

    companion object {
        private const val TAG = "AuthGoogle"
        /**
         * Error domain for the errors this class creates, except the inner exception in
         * toGamebaseException.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.auth.google.AuthGoogle"
        /**
         * Links launchSignInActivity to the request code check in onActivityResult2, so the host
         * must not reuse this code for another request.
         */
        private const val REQUEST_GOOGLE_SIGN_IN = 1000
    }
}

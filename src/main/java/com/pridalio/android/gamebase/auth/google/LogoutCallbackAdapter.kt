package com.pridalio.android.gamebase.auth.google

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider

/**
 * Hands the sign-out task's outcome to the game's logout listener.
 */
internal class LogoutCallbackAdapter(private val listener: AuthProvider.LogoutListener) : AuthGoogle.LoginCallback {

    override fun onSuccess() = listener.onSuccess()

    override fun onError(error: GamebaseException) = listener.onError(error)

    override fun onCancel() = listener.onCancel()
}

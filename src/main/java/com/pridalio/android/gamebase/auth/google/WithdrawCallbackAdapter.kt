/*
 * Lets a WithdrawListener receive AuthGoogle.LoginCallback outcomes: success, error and cancel
 * each go to the listener's matching method, with the error passed on unchanged.
 */
package com.pridalio.android.gamebase.auth.google

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider

/**
 * Hands the revoke-access task's outcome to the game's withdraw listener.
 */
internal class WithdrawCallbackAdapter(private val listener: AuthProvider.WithdrawListener) : AuthGoogle.LoginCallback {

    override fun onSuccess() = listener.onSuccess()

    override fun onError(error: GamebaseException) = listener.onError(error)

    override fun onCancel() = listener.onCancel()
}

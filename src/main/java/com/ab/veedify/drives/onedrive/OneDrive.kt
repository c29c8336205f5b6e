/*
 * Both entry points first try to get a token silently for the account MSAL has cached. start falls
 * back to the interactive screen, while isSignInSync only reports the result. MSAL's
 * single-account application creation and silent acquisition are blocking calls. So start works on
 * a background thread and posts only onComplete back to the main thread; onFailure and onStatus
 * run on whichever thread reports.
 */
package com.ab.veedify.drives.onedrive

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ab.veedify.R
import com.ab.veedify.utils.Prefs
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import kotlin.concurrent.thread

/**
 * Microsoft sign-in for the OneDrive backup. A successful sign-in or silent refresh stores the
 * Graph access token under "OneDriveToken", which OneDriveHelper sends. onStatus gets 200 when a
 * token was stored and 401 when none could be had.
 */
class OneDrive(
    private val context: Context,
    private val activity: Activity? = null,
    private val onFailure: (String) -> Unit = {},
    private val onStatus: (Int) -> Unit = {},
    private val onComplete: (Boolean) -> Unit = {},
    private val logger: (String) -> Unit = {}
) {
    companion object {
        /**
         * The same scope is requested interactively and silently.
         */
        private val SCOPES = arrayOf("Files.ReadWrite")

        /** Blocking: renews "OneDriveToken" for the signed-in account. */
        fun refreshSignIn(context: Context): Boolean = OneDrive(
            context, null,
            IgnoreFailure, IgnoreStatus, IgnoreCompletion
        ).isSignInSync()
    }

    private fun application(): ISingleAccountPublicClientApplication =
        PublicClientApplication.createSingleAccountPublicClientApplication(
            context, R.raw.auth_config_single_account
        )

    /** Interactive sign-in; onComplete is delivered on the main thread. */
    fun start() {
        thread {
            try {
                val app = application()
                // If silent acquisition throws, the catch ends the attempt with failure and the
                // interactive screen is not tried.
                if (acquireSilently(app)) {
                    finish(true)
                    return@thread
                }
                // An activity is required here; without one the !! throws and the catch ends the
                // attempt with false.
                app.signIn(activity!!, null, SCOPES, object : AuthenticationCallback {
                    override fun onSuccess(result: IAuthenticationResult) {
                        store(result)
                        // Only an interactive sign-in schedules OneDriveRefreshTokenBackground;
                        // the silent path above does not.
                        OneDriveRefreshTokenBackground.scheduleWork(context)
                        finish(true)
                    }

                    override fun onError(exception: MsalException) {
                        onFailure(exception.message ?: context.getString(R.string.sign_in_failed))
                        onStatus(401)
                        finish(false)
                    }

                    override fun onCancel() {
                        // A cancelled sign-in gets no failure message and no status, only
                        // onComplete(false).
                        finish(false)
                    }
                })
            } catch (e: Exception) {
                onFailure(e.message ?: context.getString(R.string.sign_in_failed))
                finish(false)
            }
        }
    }

    /** Blocking: true when an account is signed in and a fresh token was stored. */
    fun isSignInSync(): Boolean = try {
        acquireSilently(application())
    } catch (e: Exception) {
        logger("One Drive | Sign in check failed : ${e.message}")
        onStatus(401)
        false
    }

    private fun acquireSilently(app: ISingleAccountPublicClientApplication): Boolean {
        // With no cached account the result is false and nothing is stored.
        val account = app.currentAccount.currentAccount ?: return false
        // acquireTokenSilent throws when no token can be had; isSignInSync turns that into status
        // 401, and start turns it into a failure message.
        store(app.acquireTokenSilent(SCOPES, account.authority))
        return true
    }

    private fun store(result: IAuthenticationResult) {
        Prefs.putString("OneDriveToken", result.accessToken)
        onStatus(200)
    }

    private fun finish(success: Boolean) {
        // Posting keeps onComplete on the main thread even when finish is called from the worker
        // thread or an MSAL callback.
        Handler(Looper.getMainLooper()).post { onComplete(success) }
    }
}

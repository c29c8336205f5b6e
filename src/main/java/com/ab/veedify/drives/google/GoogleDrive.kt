/*
 * If a Drive-scoped account is already signed in, start finishes at once. Otherwise it launches
 * the sign-in screen, and the host activity must pass that screen's result to onResult. Both paths
 * end in buildService, which replaces the shared GoogleDriveHelper.mDriveService. Callers then
 * reach Drive through that field.
 */
package com.ab.veedify.drives.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ab.veedify.R
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes

/**
 * Signs in to Google with the Drive scope and builds GoogleDriveHelper.mDriveService for the
 * signed-in account. onComplete ends every sign-in, with its success.
 */
class GoogleDrive(
    private val context: Context,
    private val activity: Activity? = null,
    private val onFailure: (String) -> Unit = {},
    private val logger: (String) -> Unit = {},
    private val onComplete: (Boolean) -> Unit = {}
) {
    companion object {
        /**
         * The host's onActivityResult should route this request code to onResult.
         */
        const val REQUEST_CODE_SIGN_IN = 501
    }

    fun start() {
        if (isSignIn(context)) {
            onComplete(true)
        } else {
            // With no activity, no sign-in screen opens and no callback follows.
            activity?.startActivityForResult(
                GoogleSignInHelper.getClient(context).signInIntent,
                REQUEST_CODE_SIGN_IN
            )
        }
    }

    fun onResult(data: Intent?) {
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
            // getResult throws when sign-in failed; the catch reports the message, or the
            // sign_in_failed text, and then completes with false.
            buildService(account!!)
            logger("Google Drive | Signed in as ${account.email}")
            onComplete(true)
        } catch (e: Exception) {
            onFailure(e.message ?: context.getString(R.string.sign_in_failed))
            onComplete(false)
        }
    }

    /** True when an account with the Drive scope is signed in; builds the Drive service for it. */
    fun isSignIn(context: Context): Boolean {
        // Both a signed-in account and a granted Drive scope are needed; an account without the
        // scope counts as signed out.
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null || !GoogleSignIn.hasPermissions(account, GoogleSignInHelper.driveScope)) {
            return false
        }
        buildService(account)
        return true
    }

    private fun buildService(account: GoogleSignInAccount) {
        // The initializer fetches an OAuth token for every request, and GoogleAuthUtil.getToken
        // blocks, so requests through this service must run off the main thread. The drive.url
        // system property can override the root URL.
        GoogleDriveHelper.mDriveService = Drive.Builder(
            NetHttpTransport(), GsonFactory.getDefaultInstance()
        ) { request ->
            request.headers.authorization = "Bearer " + GoogleAuthUtil.getToken(
                context, account.account!!, "oauth2:" + DriveScopes.DRIVE_FILE
            )
        }
            .setRootUrl(System.getProperty("drive.url", Drive.DEFAULT_ROOT_URL))
            .setApplicationName(context.getString(R.string.app_name))
            .build()
    }
}

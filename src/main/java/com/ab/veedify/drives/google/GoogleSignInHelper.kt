/*
 * Builds one client configuration, email plus the Drive file scope, for both sign-in and sign-out.
 */
package com.ab.veedify.drives.google

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes

/** The Google sign-in options that the Drive backup needs, shared by sign-in and sign-out. */
object GoogleSignInHelper {
    /**
     * DRIVE_FILE covers only files the app created or opened; GoogleDrive checks for this same
     * scope.
     */
    val driveScope = Scope(DriveScopes.DRIVE_FILE)

    fun getClient(context: Context): GoogleSignInClient = GoogleSignIn.getClient(
        context,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(driveScope)
            .build()
    )

    fun signOut(context: Context) {
        getClient(context).signOut()
        // Clearing the service stops later uploads from using the signed-out account.
        GoogleDriveHelper.mDriveService = null
    }
}

// Stand-in for Google sign-in (play-services-auth): the last signed-in account is kept on the
// device by SignInActivity, which does the signing in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = store(context);
        String email = prefs.getString("email", null);
        // The account is rebuilt from the stored email and scopes alone, so it has no id, display
        // name or id token, unlike play-services-auth.
        return email == null ? null : new GoogleSignInAccount(email, prefs.getStringSet("scopes", new HashSet<String>()));
    }

    /**
     * A null account throws NullPointerException here, whereas play-services-auth returns false
     * for it.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        for (Scope scope : scopes) {
            if (!account.scopes.contains(scope.getScopeUri())) return false;
        }
        return true;
    }

    /** Reads SignInActivity's answer and keeps the account; a missing answer is a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
        }
        ArrayList<String> granted = data.getStringArrayListExtra(SignInActivity.EXTRA_SCOPES);
        Set<String> scopes = new HashSet<>(granted == null ? new ArrayList<String>() : granted);
        return Tasks.forResult(new GoogleSignInAccount(email, scopes));
    }
}

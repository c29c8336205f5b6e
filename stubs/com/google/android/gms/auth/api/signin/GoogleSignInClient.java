// Stand-in for Google sign-in (play-services-auth): the sign-in intent opens SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class)
                .putStringArrayListExtra(SignInActivity.EXTRA_SCOPES, new ArrayList<>(options.scopes));
    }

    public Task<Void> signOut() {
        // Signing out only clears the local store and gives an already-complete task, unlike
        // play-services-auth.
        GoogleSignIn.store(context).edit().clear().apply();
        return Tasks.forResult(null);
    }
}

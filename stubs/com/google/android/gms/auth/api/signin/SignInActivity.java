// Stand-in for Google sign-in (play-services-auth): answers at once with the account that the
// system property "google.account" names (default user@example.com), granting the asked scopes.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;

public class SignInActivity extends Activity {
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never asks the user or cancels, unlike the real picker.
        String email = System.getProperty("google.account", "user@example.com");
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        GoogleSignIn.store(this).edit().putString("email", email)
                .putStringSet("scopes", new HashSet<>(scopes)).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, email).putStringArrayListExtra(EXTRA_SCOPES, scopes));
        finish();
    }
}

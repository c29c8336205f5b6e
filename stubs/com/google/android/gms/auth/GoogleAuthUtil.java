// Stand-in for Google sign-in (play-services-auth): the sign-in service can't be had here.
// getToken asks the token endpoint of the cloud stand-in for an access token for the account;
// its base address comes from the system property "google.oauth.url".
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.StandInTokens;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Blocking; scope has the form "oauth2:<scope>". */
    public static String getToken(Context context, Account account, String scope) throws java.io.IOException {
        return StandInTokens.request(
                System.getProperty("google.oauth.url", "https://oauth2.googleapis.com") + "/token",
                "grant_type=password&username=" + StandInTokens.encode(account.name)
                        + "&scope=" + StandInTokens.encode(scope.replaceFirst("^oauth2:", "")));
    }
}

// Stand-in for Microsoft sign-in (MSAL): the sign-in service can't be had here.
// It signs in the account that the system property "microsoft.account" names (default
// user@example.com) at the token endpoint of the authority, whose base address comes from the
// system property "msal.authority", and keeps the account and its refresh token on the device.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.StandInTokens;
import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public final class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private final SharedPreferences store;
    private final String clientId;
    private final String authority;

    private PublicClientApplication(Context context, int configFileResourceId) throws Exception {
        store = context.getApplicationContext().getSharedPreferences("msal_single_account", Context.MODE_PRIVATE);
        try (InputStream in = context.getResources().openRawResource(configFileResourceId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            clientId = new JSONObject(scanner.next()).getString("client_id");
        }
        authority = System.getProperty("msal.authority", "https://login.microsoftonline.com/common");
    }

    /** Blocking, as the real one is: call it off the main thread. */
    public static ISingleAccountPublicClientApplication createSingleAccountPublicClientApplication(
            Context context, int configFileResourceId) throws MsalException {
        try {
            return new PublicClientApplication(context, configFileResourceId);
        } catch (Exception e) {
            throw new MsalException("Can't read the MSAL configuration", e);
        }
    }

    /**
     * The activity is ignored and no sign-in screen is shown: the token is fetched on the calling
     * thread and the callback runs before signIn returns, whereas MSAL shows an interactive prompt
     * and answers later; onCancel is never called.
     */
    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        String user = loginHint != null ? loginHint : System.getProperty("microsoft.account", "user@example.com");
        try {
            callback.onSuccess(token("grant_type=password&username=" + StandInTokens.encode(user), scopes, user));
        } catch (Exception e) {
            callback.onError(new MsalException(e.getMessage(), e));
        }
    }

    @Override
    public ICurrentAccountResult getCurrentAccount() {
        final String user = store.getString("username", null);
        return () -> user == null ? null : () -> authority;
    }

    /**
     * The authority argument is ignored, and the request goes to the authority read at
     * construction.
     */
    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException {
        String refreshToken = store.getString("refresh_token", null);
        if (refreshToken == null) throw new MsalException("No account is signed in", null);
        try {
            return token("grant_type=refresh_token&refresh_token=" + StandInTokens.encode(refreshToken),
                    scopes, store.getString("username", null));
        } catch (Exception e) {
            throw new MsalException(e.getMessage(), e);
        }
    }

    private IAuthenticationResult token(String grant, String[] scopes, String user) throws Exception {
        JSONObject answer = StandInTokens.requestJson(authority + "/oauth2/v2.0/token",
                grant + "&client_id=" + StandInTokens.encode(clientId)
                        + "&scope=" + StandInTokens.encode(String.join(" ", scopes)));
        final String accessToken = answer.getString("access_token");
        store.edit().putString("username", user)
                .putString("refresh_token", answer.optString("refresh_token", store.getString("refresh_token", null)))
                .apply();
        return () -> accessToken;
    }
}

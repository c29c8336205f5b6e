// Stand-in for Microsoft sign-in (MSAL): the sign-in service can't be had here.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication {
    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

    ICurrentAccountResult getCurrentAccount() throws MsalException;

    IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException;
}

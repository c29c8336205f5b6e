// Stand-in for Microsoft sign-in (MSAL): the sign-in service can't be had here.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();
}

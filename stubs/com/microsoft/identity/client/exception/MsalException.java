// Stand-in for Microsoft sign-in (MSAL): the sign-in service can't be had here.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.ab.veedify.drives.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds one process-wide Dropbox client. `init` creates it, `getClient` hands it out, and `logout`
 * revokes its token and clears it. `init` must run before `getClient`.
 */
public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        // If a client already exists, this overload does nothing, so a different token passed
        // later is ignored until `logout` clears the client.
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.
                    getRequestConfig(), accessToken);
        }
    }

    public static void init(DbxCredential dbxCredential) {
        // The copy keeps the access token, refresh token and app key, with -1 passed as the expiry
        // time.
        DbxCredential credential= new DbxCredential(dbxCredential.getAccessToken(), -1L, dbxCredential.getRefreshToken(), dbxCredential.getAppKey());
        // A new credential (a login or a refresh) replaces any existing client, so later calls
        // use it.
        sDbxClient = new DbxClientV2(DbxRequestConfigFactory.
                getRequestConfig(), credential);
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            // Thrown when called before either `init` or after `logout`.
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    public static void logout() {
        try {
            if (sDbxClient == null)
                return;

            // Revocation is attempted only when the client exposes an auth route.
            if (sDbxClient.auth() == null)
                return;

            sDbxClient
                    .auth()
                    .tokenRevoke();
        } catch (DbxException e) {
            // A failed revocation is only printed, so logout goes ahead locally anyway.
            e.printStackTrace();
        }
        // Reached whether revocation succeeded, failed or was skipped, so the next `init(String)`
        // builds a fresh client.
        sDbxClient = null;
    }
}

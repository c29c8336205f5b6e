/*
 * Builds one shared Dropbox `DbxRequestConfig` whose HTTP traffic runs through an OkHttp client.
 * The client has long timeouts and an interceptor that can send Dropbox requests to another host.
 * The config is created on the first `getRequestConfig` call and reused after that.
 */
package com.ab.veedify.drives.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.http.SSLConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DbxRequestConfigFactory {
    /**
     * Null until the first `getRequestConfig` call, then the same instance is returned for the
     * life of the process.
     */
    private static DbxRequestConfig sDbxRequestConfig;

    public static DbxRequestConfig getRequestConfig() {

        if (sDbxRequestConfig == null) {
            // The string passed here is the client identifier that the Dropbox SDK sends with its
            // requests.
            sDbxRequestConfig = DbxRequestConfig.newBuilder(
                    "Auto Photo Compress")
                    .withHttpRequestor(
                            new OkHttp3Requestor(DbxRequestConfigFactory.getHttpClient()))
                    .build();
        }

        return sDbxRequestConfig;
    }

    private static OkHttpClient getHttpClient() {
        // Connecting may take 30 seconds, but reads and writes get 5 * 60 = 300 seconds so large
        // uploads and downloads are not cut off.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(5 * 60, TimeUnit.SECONDS)
                .readTimeout(5 * 60, TimeUnit.SECONDS)
                .sslSocketFactory(SSLConfig.getSSLSocketFactory(), SSLConfig.getTrustManager())
                .addInterceptor(chain -> chain.proceed(toDropboxUrl(chain.request())))
                .build();
    }

    /** Sends the Dropbox hosts to the base address that the setting "dropbox.url" names, if set. */
    private static Request toDropboxUrl(Request request) {
        // The property is read on every request, so setting or clearing it affects later requests
        // without rebuilding the client.
        String base = System.getProperty("dropbox.url");
        String host = request.url().host();
        if (base == null || !(host.equals("api.dropboxapi.com") || host.equals("content.dropboxapi.com")
                || host.equals("www.dropbox.com"))) {
            return request;
        }
        HttpUrl to = HttpUrl.get(base);
        // Only the scheme, host and port are taken from the base; the request's path and query are
        // kept.
        return request.newBuilder()
                .url(request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build())
                .build();
    }
}

// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): a failed
// request. errorDetail is "connectionError" (no answer), "responseFromServerError" (HTTP status
// >= 400) or "parseError" (the body could not be read as the asked-for type). When there was an
// answer, errorCode is its HTTP status, errorBody its body and response the okhttp response;
// otherwise errorCode is 0.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;
    private final Response response;

    public ANError(String errorDetail, int errorCode, String errorBody, Response response, Throwable cause) {
        super(errorDetail + (errorCode != 0 ? " (HTTP " + errorCode + ")" : "")
                + (cause != null ? ": " + cause : ""), cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.response = response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public Response getResponse() {
        return response;
    }
}

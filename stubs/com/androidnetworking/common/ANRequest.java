// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): a request and
// its builders, made over okhttp for real (no canned answers). executeForObject blocks the calling
// thread; getAsJSONArray / getAsObject run on a background executor and answer on the main looper.
// Bodies: addBodyParameter -> form body; addJSONObjectBody -> JSON text; addFileBody -> the file's
// bytes; setContentType sets the media type of the JSON or file body. Objects are parsed with Gson.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    // ---- builders ---------------------------------------------------------------------------

    public static class GetRequestBuilder {
        private final String url;
        private final List<String[]> headers = new ArrayList<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public ANRequest build() {
            Request.Builder builder = new Request.Builder().url(url).get();
            // The list is never filled, because this builder has no addHeaders, addQueryParameter
            // or addPathParameter as the library's GetRequestBuilder has, so a GET is sent with
            // just the given URL.
            for (String[] header : headers) {
                builder.addHeader(header[0], header[1]);
            }
            return new ANRequest(builder.build());
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final String method;
        private final List<String[]> headers = new ArrayList<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private JSONObject jsonBody;
        private File fileBody;
        private String contentType;

        public PostRequestBuilder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder addFileBody(File file) {
            this.fileBody = file;
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Accepted and ignored. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            RequestBody body;
            if (jsonBody != null) {
                body = RequestBody.create(jsonBody.toString(),
                        MediaType.parse(contentType != null ? contentType : "application/json; charset=utf-8"));
            } else if (fileBody != null) {
                body = RequestBody.create(fileBody,
                        MediaType.parse(contentType != null ? contentType : "application/octet-stream"));
            } else if (!bodyParameters.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : bodyParameters.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
                body = form.build();
            } else {
                body = RequestBody.create(new byte[0], contentType != null ? MediaType.parse(contentType) : null);
            }
            Request.Builder builder = new Request.Builder().url(url).method(method, body);
            for (String[] header : headers) {
                builder.addHeader(header[0], header[1]);
            }
            return new ANRequest(builder.build());
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super(url, "PUT");
        }

        @Override
        public PutRequestBuilder addHeaders(String key, String value) {
            super.addHeaders(key, value);
            return this;
        }

        @Override
        public PutRequestBuilder addBodyParameter(String key, String value) {
            super.addBodyParameter(key, value);
            return this;
        }

        @Override
        public PutRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            super.addJSONObjectBody(jsonObject);
            return this;
        }

        @Override
        public PutRequestBuilder addFileBody(File file) {
            super.addFileBody(file);
            return this;
        }

        @Override
        public PutRequestBuilder setContentType(String contentType) {
            super.setContentType(contentType);
            return this;
        }

        @Override
        public PutRequestBuilder setPriority(Priority priority) {
            super.setPriority(priority);
            return this;
        }
    }

    // ---- running ----------------------------------------------------------------------------

    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    /** Blocks: makes the call, then parses the body of a successful (status < 400) answer. */
    private <T> ANResponse<T> execute(Parser<T> parser) {
        Response response;
        String body;
        try {
            response = CLIENT.newCall(request).execute();
            try (ResponseBody responseBody = response.body()) {
                body = responseBody != null ? responseBody.string() : "";
            }
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(ANError.CONNECTION_ERROR, 0, null, null, e), null);
        }
        if (response.code() >= 400) {
            return new ANResponse<>(null,
                    new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), body, response, null), response);
        }
        try {
            T result = parser.parse(body);
            if (result == null) {
                throw new IllegalStateException("empty body");
            }
            return new ANResponse<>(result, null, response);
        } catch (Exception e) {
            return new ANResponse<>(null,
                    new ANError(ANError.PARSE_ERROR, response.code(), body, response, e), response);
        }
    }

    private <T> void enqueue(Parser<T> parser, final ParsedRequestListener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final ANResponse<T> answer = execute(parser);
            main.post(() -> {
                if (answer.isSuccess()) {
                    listener.onResponse(answer.getResult());
                } else {
                    listener.onError(answer.getError());
                }
            });
        });
    }

    public <T> ANResponse<T> executeForObject(Class<T> objectClass) {
        return execute(body -> GSON.fromJson(body, objectClass));
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        enqueue(JSONArray::new, new ParsedRequestListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                listener.onResponse(result);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public <T> void getAsObject(Class<T> objectClass, final ParsedRequestListener<T> listener) {
        enqueue(body -> GSON.fromJson(body, objectClass), listener);
    }
}

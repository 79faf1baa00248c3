/*
 * Implements ApiClient's HttpTransport on OkHttp. Each method builds a Request from the given URL
 * and headers and adds a JSON or empty body. It then enqueues the request on the shared
 * OkHttpClient, so calls return at once. Results are handled by an OkHttpCallback built with this
 * transport, the RawCallback and the request.
 */
package io.dalvinia.core.facade.impl;

import android.net.Uri;
import android.os.Handler;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.dalvinia.core.facade.ApiClient;

import java.util.Map;

/**
 * <p>Uses the OkHttp library to create a transport.</p>
 */
public class OkHttpTransport implements ApiClient.HttpTransport {
    private final ApiClient.ApiCodec codec;
    /**
     * The public constructor creates the Handler on the calling thread, so it is bound to that
     * thread's Looper; the package constructor takes one from outside.
     */
    final Handler handler;
    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    public OkHttpTransport(ApiClient.ApiCodec codec) {
        this(codec, new Handler());
    }

    OkHttpTransport(ApiClient.ApiCodec codec, Handler handler) {
        this.codec = codec;
        this.handler = handler;
    }

    /**
     * Each parameter value is turned into text with toString and appended to the query, so values
     * must be non-null; the POST then carries an empty body with no media type.
     */
    @Override
    public void postFormWithQuery(String path, Map<String, String> headers, Map<String, Object> params, ApiClient.RawCallback callback) {
        Uri.Builder url = Uri.parse(path).buildUpon();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                url.appendQueryParameter(entry.getKey(), entry.getValue().toString());
            }
        }

        Request.Builder builder = newRequestBuilder(url.build().toString(), headers);
        execute(builder.post(RequestBody.create(null, new byte[0])).build(), callback);
    }

    @Override
    public void postJsonBody(String path, Map<String, String> headers, Object body, ApiClient.RawCallback callback) {
        // Setting Content-Type after newRequestBuilder means it replaces any Content-Type passed
        // in headers, since header overwrites earlier values of the same name.
        Request.Builder builder = newRequestBuilder(path, headers).header("Content-Type", "application/json");
        execute(builder.post(RequestBody.create(JSON_MEDIA_TYPE, codec.encode(body))).build(), callback);
    }

    @Override
    public void putJsonBody(String path, Map<String, String> headers, Object body, ApiClient.RawCallback callback) {
        Request.Builder builder = newRequestBuilder(path, headers).header("Content-Type", "application/json");
        execute(builder.put(RequestBody.create(JSON_MEDIA_TYPE, codec.encode(body))).build(), callback);
    }

    private void execute(Request request, ApiClient.RawCallback callback) {
        client.newCall(request).enqueue(new OkHttpCallback(this, callback, request));
    }

    protected Request.Builder newRequestBuilder(String path, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        builder.url(path);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return builder;
    }
}

/*
 * Adapts OkHttp's asynchronous Callback to ApiClient.RawCallback. The response is read on the
 * thread OkHttp calls it from, then a Runnable posted to the transport's handler delivers the
 * status, headers and body on that handler's thread. Any I/O failure, including one while reading
 * the body, is delivered as status 408 with empty headers and a null body. When the raw callback
 * is null, results are dropped.
 */
package io.dalvinia.core.facade.impl;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.dalvinia.core.facade.ApiClient;

import java.io.IOException;
import java.util.HashMap;

/**
 * Delivers OkHttp results to an {@link ApiClient.RawCallback} through the transport's handler.
 */
class OkHttpCallback implements Callback {
    final ApiClient.RawCallback callback;
    final Request request;
    final OkHttpTransport transport;

    OkHttpCallback(OkHttpTransport transport, ApiClient.RawCallback callback, Request request) {
        this.transport = transport;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onFailure(Request failedRequest, IOException e) {
        final HashMap<String, String> headers = new HashMap<>();
        // A failed request is reported as a request timeout
        this.transport.handler.post(new Runnable() {
            @Override
            public void run() {
                if (OkHttpCallback.this.callback != null) {
                    OkHttpCallback.this.callback.onResponse(408, headers, null);
                }
            }
        });
    }

    @Override
    public void onResponse(Response response) throws IOException {
        final int statusCode = response.code();
        final HashMap<String, String> headers = new HashMap<>();
        final String body;
        try {
            // The body is read fully before posting, so the handler's thread never touches the
            // response stream.
            body = response.body().string();
        } catch (IOException e) {
            onFailure(response.request(), e);
            return;
        }
        // Each header name maps to the single value that response.header returns, so a repeated
        // header keeps only one value.
        for (String header : response.headers().names()) {
            headers.put(header, response.header(header));
        }
        this.transport.handler.post(new Runnable() {
            @Override
            public void run() {
                if (OkHttpCallback.this.callback != null) {
                    OkHttpCallback.this.callback.onResponse(statusCode, headers, body);
                }
            }
        });
    }
}

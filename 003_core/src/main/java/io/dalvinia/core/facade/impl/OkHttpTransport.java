package io.dalvinia.core.facade.impl;

import android.net.Uri;
import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.dalvinia.core.facade.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs requests on OkHttp's threads and hands every result back on the Handler's thread, so
 * callers never see a background thread.
 */
public class OkHttpTransport implements ApiClient.HttpTransport {

    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    private final OkHttpClient client = new OkHttpClient();
    private final ApiClient.Marshaller marshaller;
    final Handler handler;

    public OkHttpTransport(ApiClient.Marshaller marshaller){
        // new Handler() binds to the current thread's Looper, so the public constructor must be
        // called from a Looper thread such as the main thread.
        this(marshaller, new Handler());
    }

    OkHttpTransport(ApiClient.Marshaller marshaller, Handler handler){
        this.marshaller = marshaller;
        this.handler = handler;
    }

    @Override
    public void get(String url, Map<String,String> headers, Map<String,Object> parameters, final ApiClient.ResponseCallback callback){

        // Parameters are appended as query pairs; each value goes through toString(), so a null
        // value throws a NullPointerException.
        final Uri.Builder uri = Uri.parse(url).buildUpon();

        if(parameters != null){
            for(Map.Entry<String,Object> entry : parameters.entrySet()){
                uri.appendQueryParameter(entry.getKey(),entry.getValue().toString());
            }
        }

        // The headers map must be non-null because newRequestBuilder iterates it directly.
        Request request = newRequestBuilder(uri.build().toString(),headers)
                .get()
                .build();

        enqueue(request,callback);
    }

    @Override
    public void post(String url, Map<String, String> headers, Object data, final ApiClient.ResponseCallback callback) {
        // The body is always JSON; a null data object is sent as an empty body, not "null".
        Request request = newRequestBuilder(url,headers)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(JSON_MEDIA_TYPE, marshaller.serialize(data)))
                .build();
        enqueue(request,callback);
    }

    @Override
    public void put(String url, Map<String,String> headers, Object data, final ApiClient.ResponseCallback callback){
        Request request = newRequestBuilder(url,headers)
                .header("Content-Type","application/json")
                .put(RequestBody.create(JSON_MEDIA_TYPE,marshaller.serialize(data)))
                .build();
        enqueue(request,callback);
    }

    private void enqueue(Request request, final ApiClient.ResponseCallback callback){
        // Both outcomes are reposted to the Handler, so onResult always runs on the Handler's
        // thread and never on an OkHttp worker.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures are reported as status 408 with empty headers and a null body,
                // so callers cannot tell a real timeout from no connectivity.
                final int code = 408;
                final Map<String,String> headers = new HashMap<>();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onResult(code,headers,null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final int code = response.code();
                final Map<String,String> headers = new HashMap<>();
                // The body is read fully here, off the Handler's thread, because the stream cannot
                // be read after this callback returns.
                final String body = response.body().string();
                for(String name : response.headers().names()){
                    // Only the last value is kept for each repeated header name.
                    headers.put(name,response.header(name));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null){
                            callback.onResult(code,headers,body);
                        }
                    }
                });
            }
        });
    }

    protected Request.Builder newRequestBuilder(String url,Map<String,String> headers){
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        // header() replaces any earlier value with the same name, so at most one value per key is
        // sent.
        for(Map.Entry<String,String> entry : headers.entrySet()){
            requestBuilder.header(entry.getKey(),entry.getValue());
        }

        return requestBuilder;
    }
}

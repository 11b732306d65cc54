/*
 * Gives Weex scripts one asynchronous HTTP call. request takes a JSON text with "url" and optional
 * "data", "header" and "method". It builds OkHttp headers and dispatches by method to one of four
 * senders. GET turns data into a query string through formatQuery, while POST, PUT and DELETE send
 * it as a JSON body. All four share one lazily built OkHttpClient. They reply through the script
 * callback with the response body text, or with a {suc:false, fail:100} map when the call fails.
 */
package com.dratalia.ebike.weex.Module;

import android.net.Uri;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXHttpModule extends WXModule {

    /**
     * Compared against the lowercased "method" value, so "POST" and "post" both match.
     */
    final String kHttpMethodGet = "get";
    final String kHttpMethodPost = "post";
    final String kHttpMethodPut = "put";
    final String kHttpMethodDelete = "delete";

    /**
     * Shared by every module instance and created by getClient on first use.
     */
    static private OkHttpClient client = null;

    /**
     * Builds "?k=v&..." from JSON object text. For example, {"a":1,"b":"x y"} gives "?a=1&b=x%20y",
     * with keys and values URL-encoded and pairs in JSONObject key order. Empty or unparsable input
     * gives "".
     */
    private String formatQuery(String query) {
        StringBuilder querySb = new StringBuilder("?");
        if (!TextUtils.isEmpty(query)) {
            try {
                JSONObject dataObject = new JSONObject(query);
                Iterator keyIter = dataObject.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    querySb.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(dataObject.get(key)))).append("&");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Drops the last character. That is the trailing "&" after the final pair, or the lone "?"
        // when nothing was added, which leaves "".
        return querySb.substring(0, querySb.length() - 1);
    }

    private OkHttpClient getClient() {
        // Double-checked under the class lock, so concurrent first calls build a single client.
        // Connect, read and write are each limited to 15 seconds.
        if (client == null) {
            synchronized (WXHttpModule.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    builder.writeTimeout(15, TimeUnit.SECONDS);
                    client = builder.build();
                }
            }
        }
        return client;
    }

    private void httpGetWithUrl(String url, Headers header, String query, final JSCallback callback) {
        if (query != null) {
            url += formatQuery(query);
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(header)
                .build();
        Call call = getClient().newCall(request);
        // enqueue runs the call off the calling thread, and both callbacks run on an OkHttp worker
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("suc", false);
                params.put("fail", 100);
                callback.invoke(params);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Called for every HTTP status, 4xx and 5xx included, so the script receives the
                // body text without the status code. string() reads the whole body into memory.
                callback.invoke(response.body().string());
            }
        });
    }

    private void httpPostWithUrl(String url, Headers header, String data, final JSCallback callback) {
        // The body is always sent as UTF-8 JSON. data is the "data" object serialized, or "" when
        // the request had none, which sends an empty body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
        Request request = new Request.Builder()
                .url(url)
                .headers(header)
                .post(requestBody)
                .build();
        Call call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("suc", false);
                params.put("fail", 100);
                callback.invoke(params);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.invoke(response.body().string());
            }
        });
    }

    /**
     * Same as the POST sender, but uses the PUT method.
     */
    private void httpPutWithUrl(String url, Headers header, String data, final JSCallback callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
        Request request = new Request.Builder()
                .url(url)
                .headers(header)
                .put(requestBody)
                .build();
        Call call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("suc", false);
                params.put("fail", 100);
                callback.invoke(params);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.invoke(response.body().string());
            }
        });
    }


    /**
     * Sends the JSON as a DELETE request body, which is empty when data is "".
     */
    private void httpDeleteWithUrl(String url, Headers header, String data, final JSCallback callback) {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
        Request request = new Request.Builder()
                .url(url)
                .headers(header)
                .delete(requestBody)
                .build();
        Call call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("suc", false);
                params.put("fail", 100);
                callback.invoke(params);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.invoke(response.body().string());
            }
        });
    }

    /**
     * Unparsable params or a missing "url" throw JSONException, which is printed, and the callback
     * never runs.
     */
    @JSMethod
    public void request(String params, final JSCallback callback) {
        try {
            JSONObject requestObject = new JSONObject(params);
            String data = "";
            String url;
            String method;
            // Starts empty, so a request without "header" adds no headers of its own.
            Headers header = new Headers.Builder().build();
            url = requestObject.getString("url");
            if (requestObject.has("data")) {
                // "data" must be a JSON object; a string or array here throws JSONException and
                // aborts the whole request.
                data = requestObject.getJSONObject("data").toString();
            }
            if (requestObject.has("header")) {
                Headers.Builder builder = new Headers.Builder();
                JSONObject jsonHeader = requestObject.getJSONObject("header");
                Iterator keyIter = jsonHeader.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    // getString converts non-string values, so {"X-Count": 3} sends the header
                    // value "3".
                    String value = jsonHeader.getString(key);
                    builder.add(key, value);
                }
                header = builder.build();
            }
            // A request with no "method" is sent as GET.
            if (!requestObject.has("method")) {
                httpGetWithUrl(url, header, data, callback);
            } else {
                method = requestObject.getString("method").toLowerCase();
                // Any other method makes no request and leaves the callback uncalled.
                if (kHttpMethodGet.equals(method)) {
                    httpGetWithUrl(url, header, data, callback);
                } else if (kHttpMethodPost.equals(method)) {
                    httpPostWithUrl(url, header, data, callback);
                } else if (kHttpMethodDelete.equals(method)) {
                    httpDeleteWithUrl(url, header, data, callback);
                } else if (kHttpMethodPut.equals(method)) {
                    httpPutWithUrl(url, header, data, callback);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
